package logitech.hardware.camera;

import android.content.Context;
import android.os.Handler;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

/**
 * Service manager to get access to PTZ devices and control their movement and position.<br>
 * This class provides opening, closing, observing of ptz devices.<br>
 * See {@link PtzDevice} instance to get status of devices, get/set position, speed, etc.<br>
 *
 * @see PtzDevice
 */
public class PtzManager {
    /**
     * Source-retention marker for int mode values. It is dropped at compile time.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface DeviceMode {}
    /**
     * PTZ device can be moved and its position can be changed
     */
    public static final int DEVICE_MODE_CONTROL = 1;

    /**
     * device can be only observed. position can't be changed in this mode
     */
    public static final int DEVICE_MODE_OBSERVE = 1 << 1;

    /**
     * open device in CONTROL mode: device can be moved and position changed.
     * @see #DEVICE_MODE_CONTROL
     * @param cameraId unique id of device
     * @param callback to receive the opened PtzDevice
     */
    public void open(String cameraId, StateCallback callback) {

    }


    /**
     * open device in the given mode.
     * @see #DEVICE_MODE_CONTROL
     * @see #DEVICE_MODE_OBSERVE
     * @param cameraId unique id of device
     * @param mode device mode
     * @param callback to receive the opened PtzDevice
     * @param handler handler to deliver callbacks on
     */
    public void open(String cameraId, @DeviceMode int mode, StateCallback callback,
                     Handler handler) {

    }

    /**
     * returns device(s) in room. (torso and base are same PtzDevice)
     */
    public List<String> getPtzCameras() {
        // Returns null, so callers must handle a null list.
        return null;
    }

    /**
     * return all PtzDevice supported characteristics
     */
    public PtzDeviceCharacteristics getCharacteristics() {
        // Returns null, so callers must handle null characteristics.
        return null;
    }

    /**
     * The error codes are 1, 3, 4 and 5. There is no code 2.
     */
    public abstract static class StateCallback {
        /**
         * general error
         */
        public static final int ERROR_PTZ_DEVICE = 4;
        /**
         * general error
         */
        public static final int ERROR_PTZ_SERVICE = 5;
        /**
         * device has entered DISABLED state
         */
        public static final int ERROR_PTZ_DEVICE_DISABLED = 3;
        /**
         * {@link PtzManager.StateCallback#onError} error due to ptz device is used by other client(s).
         */
        public static final int ERROR_PTZ_DEVICE_IN_USE = 1;

        /**
         * callback provides ptz device for controlling or for observation.
         * @see PtzDevice
         * @param camera opened device
         */
        public abstract void onOpened(PtzDevice camera);
        /**
         * Overriding onClosed is optional and the default does nothing. The other callbacks are
         * abstract.
         */
        public void onClosed(PtzDevice camera) {}
        public abstract void onDisconnected(PtzDevice camera);
        public abstract void onError(PtzDevice camera, @ErrorCode int error);

        @Retention(RetentionPolicy.SOURCE)
        public @interface ErrorCode {
        }

    }

    public void registerCameraListener() {
    }

    /**
     * The constructor is package-private. Outside code obtains an instance through getInstance.
     */
    PtzManager() {

    }


    /**
     * The manager is delivered through the callback, not a return value. The work is delegated to
     * PtzManagerImpl.
     */
    public static void getInstance(Context context, Callback<PtzManager> callback) {
        PtzManagerImpl.getInstance(context, callback);
    }
    public interface Callback<T> {
        void call(T t);
    }
}
