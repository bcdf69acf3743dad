package com.garnelix.service.systemservice;

import com.garnelix.service.models.control.SystemServiceType;
import com.garnelix.service.systemservice.ISystemServiceResultListener;

interface ISystemService {
    boolean start(in SystemServiceType type);
    boolean stop(in SystemServiceType type);
    boolean serviceApiInit(in SystemServiceType type);
    boolean serviceApiStart(in SystemServiceType type);
    boolean serviceApiStop(in SystemServiceType type, boolean update);
    void startFw(ISystemServiceResultListener cb);
    void restartFw(ISystemServiceResultListener cb);
    void setInstrumentationMode(boolean enable);
    boolean isServiceRunning(in SystemServiceType type);
}
