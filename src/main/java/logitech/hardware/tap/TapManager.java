/*
 * Client-side front end for a TAP service that is looked up by name through ServiceManager. Each
 * public call fetches the binder afresh, wraps it with the AIDL Stub, forwards one request and
 * returns the answer. If the service is not registered or the call throws RemoteException, it logs
 * and returns a fallback of null, false or 0 instead of throwing. No state is kept between calls,
 * so they need no set order.
 */
package logitech.hardware.tap;

import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

import java.util.List;

public class TapManager {

    private static final String TAG = "TapManager";

    /**
     * Registry name used by getTapManagerService; it must match the name the service registers
     * under, or every call returns its fallback.
     */
    private static final String TAP_MANAGER_SERVICE = "tapmanagerservice";

    public static final String ACTION_TAP_DEVICE_CHANGED = "com.garnelix.vc.hardware.action.ACTION_DEVICE_CHANGED";

    public static final String EXTRA_TAP_DEVICE_ID =  "device";
    public static final String ACTION_EVENT_TAP_DISCONNECTED = "com.garnelix.vc.hardware.action.TAP_DISCONNECTED";
    public static final String ACTION_EVENT_TAP_CONNECTED = "com.garnelix.vc.hardware.action.TAP_CONNECTED";

    /**
     * Key for the tap display orientation
     */
    public static final String PROP_TAP_DISPLAY_ORIENTATION = "tap_display_orientation";


    /**
     * Returns list of connected tap devices
     *
     * @return tap device
     */
    public List<TapDevice> getTapDevices() {

        Log.d(TAG, "getTapDevices called : ");

        // Null stays the result both when the service is absent and when the call fails, so
        // callers must null-check before iterating.
        List<TapDevice> tapDeviceList = null;
        ITapManagerService tapManagerService = getTapManagerService();

        // When the name is not registered, getService gives null and asInterface of null gives
        // null, so this check skips the call.
        if (tapManagerService != null) {
            try {
                tapDeviceList = tapManagerService.getTapDevices();
            } catch (RemoteException remoteException) {
                // Only a message is logged; the exception itself is dropped and the method falls
                // through to its null default.
                Log.e(TAG, "Error occured while connecting to remote API");
            }
        }

        return tapDeviceList;
    }

    /**
     * Returns the tap device
     *
     * @return tap device
     */
    public TapDevice getTapDevice(String id) {

        Log.d(TAG, "getTapDevice(id) called : ");

        // A null return cannot tell a missing service or failed call apart from whatever the
        // service itself returns for this id.
        TapDevice tapDevice = null;
        ITapManagerService tapManagerService = getTapManagerService();

        if (tapManagerService != null) {
            try {
                tapDevice = tapManagerService.getTapDevice(id);
            } catch (RemoteException remoteException) {
                Log.e(TAG, "Error occured while connecting to remote API");
            }
        }

        return tapDevice;
    }

    /**
     * Returns whether any tap devices are connected
     *
     * @return true if any tap device is connected otherwise false
     */
    public boolean isTapDeviceConnected() {

        Log.d(TAG, "isTapDeviceConnected added : ");

        // False also covers an unreachable service, so false does not prove that no TAP is
        // attached.
        boolean isConnected = false;
        ITapManagerService tapManagerService = getTapManagerService();

        if (tapManagerService != null) {
            try {
                isConnected = tapManagerService.isTapConnected();
            } catch (RemoteException remoteException) {
                Log.e(TAG, "Error occured while connecting to remote API");
            }
        }

        return isConnected;
    }

    /**
     * Returns whether the TAP display is ready.
     *
     * @return true if the TAP display is ready otherwise false
     *
     */
    public boolean isTapDisplayReady() {

        Log.d(TAG, "isTapDisplayReady added : ");

        // As with connection state, false here can also mean the service was not reached.
        boolean isTapDisplayReady = false;
        ITapManagerService tapManagerService = getTapManagerService();

        if (tapManagerService != null) {
            try {
                isTapDisplayReady = tapManagerService.isTapDisplayReady();
            } catch (RemoteException remoteException) {
                Log.e(TAG, "Error occured while connecting to remote API");
            }
        }

        return isTapDisplayReady;
    }

    /**
     * Sets the orientation of the TAP's display
     *
     * @param displayOrientation the display orientation
     */
    public boolean setTapDisplayOrientation(int displayOrientation) {

        Log.d(TAG, "setTapDisplayOrientation() : orientation = " + displayOrientation);

        // False covers a rejected orientation, a missing service and a failed call alike.
        boolean status = false;
        ITapManagerService tapManagerService = getTapManagerService();

        if (tapManagerService != null) {
            try {
                status = tapManagerService.setTapDisplayOrientation(displayOrientation);
            } catch (RemoteException remoteException) {
                Log.e(TAG, "setTapDisplayOrientation() : Error occured while connecting to remote API");
            }
        }

        return status;
    }

    /**
     * Get current TAP screen brightness
     *
     * @return TAP screen brightness
     */
    public int getTapBrightness() {

        Log.d(TAG, "getTapBrightness called : ");

        // Zero is the fallback, so a real brightness of 0 looks the same as a failed lookup.
        int tapSreenBrightness = 0;
        ITapManagerService tapManagerService = getTapManagerService();

        if (tapManagerService != null) {
            try {
                tapSreenBrightness = tapManagerService.getTapBrightness();
            } catch (RemoteException remoteException) {
                Log.e(TAG, "Error occured while connecting to remote API");
            }
        }

        return tapSreenBrightness;
    }

    /**
     * Set the TAP brightness
     *
     * @param brightness the brightness to apply
     *
     * @return true: Brightness accepted, false: Brightness not accepted
     */
    public boolean setTapBrightness(int brightness) {

        Log.d(TAG, "setTapBrightness called with brightness : " + brightness);

        // False means either that the service refused the value or that it was never reached.
        boolean status = false;
        ITapManagerService tapManagerService = getTapManagerService();

        if (tapManagerService != null) {
            try {
                status = tapManagerService.setTapBrightness(brightness);
            } catch (RemoteException remoteException) {
                Log.e(TAG, "Error occured while connecting to remote API");
            }
        }

        return status;
    }

    private ITapManagerService getTapManagerService() {
        // Looks the service up on every call with no caching, so a re-registered service is picked
        // up on the next call, at the cost of one lookup each time.
        return ITapManagerService.Stub.asInterface(ServiceManager.getService(TAP_MANAGER_SERVICE));
    }
}
