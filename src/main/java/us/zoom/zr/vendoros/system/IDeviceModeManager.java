package us.zoom.zr.vendoros.system;

/**
 * Device mode is a feature of some vendor OS where the system can enter a special mode.
 * */
public interface IDeviceModeManager {
    // Auto-Enter Device Mode
    boolean isAutoEnterDeviceModeEnabled();
    /**
     * Switches the setting that isAutoEnterDeviceModeEnabled reports.
     */
    void setAutoEnterDeviceModeEnabled(boolean enabled);
    boolean startDeviceMode();
    boolean endDeviceMode();
    int getDeviceModeStatus();
}
