// Stand-in interface of the meeting-room app's vendor service ("zoomvendorservice"), another
// program on the device; only the members the plug-in (com.garnelix.platform.zoom.internal) calls.
package com.garnelix.platform.zoom.internal;

interface IZoomVendorAppService {
    String getFirmwareVersion();
    void deliverPairingCode(String code);
    String getPairingCode();
    String getActivationCode();
    boolean restartSystem();
    boolean shutdownSystem();
    boolean setSleepOn(boolean on);
    boolean isInSleep();
    boolean setSleepTimeOut(int timeOut);
    int getSleepTimeOut();
    boolean setScreenOn(int displayId, boolean on);
    boolean isScreenOn(int displayId);
    void prepareSystemLogs(String destPath, long maxSize);
    int getNumberOfPresets(String cameraId);
    void setPreset(String cameraId, int index, in float[] ptz);
    float[] getPreset(String cameraId, int index);
    boolean isAutoEnterDeviceModeEnabled();
    void setAutoEnterDeviceModeEnabled(boolean enabled);
    boolean startDeviceMode();
    boolean endDeviceMode();
    int getDeviceModeStatus();
}
