package logitech.hardware.screenshare;

import android.util.Size;

/**
 * Screen share information including connectivity status, camera and audio device ids and source details.
 *
 */

public class ScreenShareDevice {
    public ScreenShareDevice() {}

    public boolean isConnected() {
        return false;
    }

    /**
     * Returns an empty string rather than null.
     */
    public String getCameraId() { return ""; }

    public String getAudioDeviceId() { return ""; }

    public boolean isAudioDeviceIsConnected() {
        return false;
    }

    /**
     * Returns a new 0x0 Size on each call, never null.
     */
    public Size getSourceResolution() {
        return new Size(0, 0);
    }

    public int getSourceRefreshRate() {
        return 0;
    }

    /**
     * Returns null, so callers must handle a missing EDID object.
     */
    public Object getSinkEdidInfo() {
        return null;
    }

    public void setSinkEdid(Object edidInfo) {}

    /**
     * Broadcast Action: Notifies about changes to screen share device state
     * @see #EXTRA_DEVICE_ID
     * @see #EXTRA_EVENT_TYPE
     */
    public static final String ACTION_SCREEN_SHARE_EVENT = "logitech.hardware.screenshare.???";
    public static final int SOURCE_ATTACHED = 0;
    public static final int SOURCE_REMOVED = 1;
    public static final int SOURCE_RESOLUTION_CHANGED = 2;
    public static final int SOURCE_BLANKED = 3;
    public static final String EXTRA_DEVICE_ID = "device_id";
    public static final String EXTRA_EVENT_TYPE = "type";
}
