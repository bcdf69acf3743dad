package com.garnelix.service.uvcservice;

import com.garnelix.service.models.uvc.UVCFormat;
import com.garnelix.service.models.uvc.UVCResolution;
import com.garnelix.service.models.uvc.UVCState;
import com.garnelix.service.uvcservice.IUVCServiceListener;

interface IUVCService {
    UVCState getUVCState();
    UVCFormat getUVCFormat();
    UVCResolution getUVCResolution();
    int getUVCFPS();
    void registerListener(IUVCServiceListener listener);
    void unregisterListener(IUVCServiceListener listener);
}
