package com.garnelix.service.config;

import com.garnelix.service.config.IDeviceListener;
import com.garnelix.syncdatamodel.model.device.Device;
import com.garnelix.syncdatamodel.model.device.DeviceAICVMode;
import com.garnelix.syncdatamodel.model.device.DeviceControlResponse;
import com.garnelix.syncdatamodel.model.device.DeviceRemoteMode;
import com.garnelix.syncdatamodel.model.device.UpdateSchedule;

interface IConfigurationService {
    boolean isReady();
    void registerDeviceChangedListener(IDeviceListener listener);
    void unregisterDeviceChangedListener(IDeviceListener listener);
    void updateFirmware(int reportingPeriodSeconds);
    Device getLastKnownDevice();
    void checkNewFirmware();
    void setForceDeviceMode(in com.garnelix.syncdatamodel.model.device.DeviceMode deviceMode);
    DeviceControlResponse rebootDevice(boolean isForced);
    DeviceControlResponse shutdownDevice(boolean isForced);
    DeviceControlResponse enableWiFi(boolean isForced);
    DeviceControlResponse disableWiFi(boolean isForced);
    DeviceRemoteMode bindMode(in DeviceRemoteMode mode, IBinder modeBinder);
    void unbindMode(IBinder modeBinder);
    boolean setPeriodicCheckPeriod(int minutes);
    int updateTo(String version, boolean ignoreMeeting, boolean ignoreUserActivity);
    int scheduleUpdate(in UpdateSchedule updateSchedule);
    boolean clearUpdateSchedule();
    boolean audioVolumeUp(boolean isKeyPressed);
    boolean audioVolumeDown(boolean isKeyPressed);
    boolean audioMute(boolean isKeyPressed);
    boolean audioCall(boolean isKeyPressed);
    void setAICVMode(in DeviceAICVMode mode);
    boolean enableBluetooth();
    boolean disableBluetooth();
}
