/*
 * Declares the operations a vendor OS implementation provides: identity and firmware queries,
 * pairing and activation codes, restart and shutdown, sleep, screen power and brightness, system
 * settings, log collection and the device work mode. The interface holds no state, so each
 * implementation decides how these calls behave.
 */
package us.zoom.zr.vendoros.system;

import android.content.Context;

/**
 * This interface exposes some general/miscellaneous vendor OS features that don't quite fit in
 * other categories.
 * */
public interface ISystemManager {
    int getCapability();

    String getDeviceId();

    String getFirmwareVersion();

    void deliverPairingCode(String code);

    String getPairingCode();

    String getActivationCode();

    boolean restartSystem();

    boolean shutdownSystem();

    void accessZoomCloudForCommand(String cmd);

    boolean setSleepOn(boolean on);

    boolean isInSleep();

    boolean setSleepTimeOut(int timeOut);

    int getSleepTimeOut();

    boolean setScreenOn(int screenId, boolean on);

    boolean isScreenOn(int screenId);

    void launchSystemSettings(Context context);

    void prepareSystemLogs(String destDirPath, long seqNumber);

    float getScreenBrightness();

    boolean setScreenBrightness(float percent);

    /**
     * Work modes are plain int constants with the distinct values 0, 1 and 2.
     */
    public static final int ZRCWorkMode_Unselected = 0;
    public static final int ZRCWorkMode_Controller = 1;
    public static final int ZRCWorkMode_SchedulingDisplay = 2;

    int getWorkMode();

    void reportWorkMode(int workMode);
}
