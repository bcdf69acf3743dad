package com.garnelix.service.hdmiservice;

import com.garnelix.service.hdmiservice.IHDMIListener;
import com.garnelix.service.models.hdmi.HDMIStatus;

interface IHDMIService {
    List<HDMIStatus> getHdmiOutStatus();
    List<HDMIStatus> getHdmiInStatus();
    void registerListener(IHDMIListener listener);
    void unregisterListener(IHDMIListener listener);
    void sendCecOn(int index);
    void sendCecOff(int index);
    void setCecOffSecTimer(int sec);
    int getCecOffSecTimer();
    boolean isHdmiInEnabled();
    boolean setHdmiIn(boolean enable);
    void setCEC(boolean enabled);
    boolean isCECEnabled();
}
