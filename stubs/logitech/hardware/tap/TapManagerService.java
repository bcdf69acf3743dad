/*
 * Stand-in for the platform's Tap controller service, registered in ServiceManager as
 * "tapmanagerservice" by another program on the device. The attached Taps are the displays whose
 * name contains "FLARE" (as the housekeeping service detects them); the display orientation and the
 * brightness are kept as they are set and read back.
 */
package logitech.hardware.tap;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.view.Display;
import android.view.Surface;

import java.util.ArrayList;
import java.util.List;

public class TapManagerService extends ITapManagerService.Stub {
    private static final String TAP_NAME = "FLARE";
    private static final String TAP_ID_PREFIX = "tap-";

    private final Context mContext;
    private int mDisplayOrientation = Surface.ROTATION_0;
    private int mBrightness = 100;

    public TapManagerService(Context context) {
        mContext = context;
    }

    @Override
    public synchronized List<TapDevice> getTapDevices() {
        final List<TapDevice> devices = new ArrayList<>();
        for (Display display : mContext.getSystemService(DisplayManager.class).getDisplays()) {
            if (display.getName().contains(TAP_NAME)) {
                devices.add(new TapDevice(TAP_ID_PREFIX + display.getDisplayId(), null, null,
                        display.getState() == Display.STATE_ON, display.getDisplayId(),
                        mDisplayOrientation, null));
            }
        }
        return devices;
    }

    @Override
    public TapDevice getTapDevice(String id) {
        for (TapDevice device : getTapDevices()) {
            if (device.getId().equals(id)) {
                return device;
            }
        }
        return null;
    }

    @Override
    public boolean isTapConnected() {
        return !getTapDevices().isEmpty();
    }

    @Override
    public boolean isTapDisplayReady() {
        for (TapDevice device : getTapDevices()) {
            if (device.isTapDisplayReady()) {
                return true;
            }
        }
        return false;
    }

    /** One of the Surface.ROTATION_* values. */
    @Override
    public synchronized boolean setTapDisplayOrientation(int displayOrientation) {
        if (displayOrientation < Surface.ROTATION_0 || displayOrientation > Surface.ROTATION_270) {
            return false;
        }
        mDisplayOrientation = displayOrientation;
        return true;
    }

    @Override
    public synchronized int getTapBrightness() {
        return mBrightness;
    }

    /** 0..100. */
    @Override
    public synchronized boolean setTapBrightness(int brightness) {
        if (brightness < 0 || brightness > 100) {
            return false;
        }
        mBrightness = brightness;
        return true;
    }
}
