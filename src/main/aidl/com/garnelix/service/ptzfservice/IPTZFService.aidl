package com.garnelix.service.ptzfservice;

import com.garnelix.service.models.ptzf.PtData;
import com.garnelix.service.models.ptzf.PtzData;
import com.garnelix.service.models.ptzf.PtzfData;
import com.garnelix.service.models.ptzf.PtzfInput;
import com.garnelix.service.models.ptzf.PtzfRange;
import com.garnelix.service.models.ptzf.PtzfType;
import com.garnelix.service.ptzfservice.IPtzfServiceListener;

interface IPTZFService {
    void registerListener(IPtzfServiceListener listener);
    void unregisterListener(IPtzfServiceListener listener);
    PtzfRange getRange(in PtzfType ptzfType);
    int getAbsolute(in PtzfType ptzfType);
    PtzfData getMotion();
    void setAbsolute(in PtzfInput ptzfInput, in PtzfType ptzfType, int value);
    void setAbsolutePt(in PtzfInput ptzfInput, in PtData position);
    void setAbsolutePtz(in PtzfInput ptzfInput, in PtzData position);
    void moveRelative(in PtzfInput ptzfInput, in PtzfType ptzfType, int value);
    void moveRelativePtz(in PtzfInput ptzfInput, in PtzData directions);
    void stopMoveOfType(in PtzfType ptzfType);
    void stopMovePtz();
    boolean goCosmeticCenter();
    PtData getCosmeticCenter();
}
