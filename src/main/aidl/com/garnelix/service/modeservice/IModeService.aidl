package com.garnelix.service.modeservice;

import com.garnelix.service.modeservice.IModeListener;

interface IModeService {
    void setForceDeviceMode(in com.garnelix.service.models.mode.DeviceMode deviceMode, boolean persistent);
    com.garnelix.service.models.mode.DeviceMode getForceDeviceMode();
    com.garnelix.service.models.mode.DeviceMode getDeviceMode();
    void registerListener(IModeListener listener);
    void unregisterListener(IModeListener listener);
    boolean isUsbConnected();
}
