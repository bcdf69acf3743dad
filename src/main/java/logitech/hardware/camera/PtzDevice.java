package logitech.hardware.camera;

import android.os.Handler;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Describes a pan/tile/zoom (PTZ) device, which the system can use to drive an actuated
 * camera, a PTZ - enabled wall, a microphone positioner etc. Defines a static set of PTZ
 * capabilities that this device provides.
 */

public class PtzDevice implements AutoCloseable {

    /**
     *  Interface for a PTZ device event listener.
     */
    public interface Listener {
        /**
         * Callback to signify PTZ device motion started.
         *
         * @param device the platform PTZ device
         */
        void onMotionStarted(PtzDevice device);

        /**
         * Callback to signify PTZ device event.
         *
         * @param device the platform PTZ device
         * @param event  the PTZ event
         */
        void onMotionEvent(PtzDevice device, PtzDeviceEvent event);

        /**
         * Callback to signify PTZ device idle.
         *
         * @param device the platform PTZ device
         */
        void onIdle(PtzDevice device);

        /**
         * Callback when PTZ device error occurred.
         *
         * @param device the platform PTZ device
         * @param error  the PTZ error code
         */
        void onError(PtzDevice device, int error);
    }

    /**
     * Control flag indicating that the device should not move. This can be used to move a
     * subset of the device controls while leaving the others unchanged. NOTE: although some
     * motors may have a braking function, this is not guaranteed. So this command should
     * not be assumed to monitor and counteract any other sources of motion of the device.
     */
    public static final int MOVE_STOP = 0;

    /**
     * Control flag to move to an absolute position.
     */
    public static final int MOVE_ABSOLUTE = 1;

    /**
     * Control flag to move by a finite amount from the current position.
     */
    public static final int MOVE_RELATIVE = 2;

    /**
     * Control flag to move until stopped or a limit is reached.
     */
    public static final int MOVE_UNTIL_STOP = 3;

    /** @hide */
    @Retention(RetentionPolicy.SOURCE)
    public @interface MovementType {}

    /**
     * Control flag to operate the pan axis.
     */
    public static final int CONTROL_PAN = 1 << 1;

    /**
     * Control flag to operate the tilt axis.
     */
    public static final int CONTROL_TILT = 1 << 2;

    /**
     * Control flag to operate the rotation (roll) axis.
     */
    public static final int CONTROL_ROTATE = 1 << 3;

    /**
     * Control flag to operate the zoom (equivalent focal length) axis.
     */
    public static final int CONTROL_ZOOM = 1 << 4;

    /** @hide */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ControlFlag {}

    /**
     * Define a nominal speed for PTZ motion.
     */
    public static final float SPEED_DEFAULT = -1.0f;

    /**
     * Direction parameter for leftwards motion.
     */
    public static final float DIRECTION_LEFT = -1.0f;

    /**
     * Direction parameter for rightwards motion.
     */
    public static final float DIRECTION_RIGHT = 1.0f;

    /**
     * Direction parameter for upwards motion.
     */
    public static final float DIRECTION_UP = 1.0f;

    /**
     * Direction parameter for downwards motion.
     */
    public static final float DIRECTION_DOWN = -1.0f;

    /**
     * Direction parameter to zoom in, towards a telephoto (maximum) setting.
     */
    public static final float DIRECTION_IN = 1.0f;

    /**
     * Direction parameter to zoom out, towards a wide (minimum) setting.
     */
    public static final float DIRECTION_OUT = -1.0f;

    /**
     * The package-private constructor means code outside this package cannot create devices
     * directly.
     */
    PtzDevice() {}

    /**
     * Returns a string that identifies the device.
     *
     * @return Returns a string representation of the device.
     */
    public String getId() {
        // Returns null here, so the id must be null-checked before use as a key or in comparisons.
        return null;
    }

    /**
     * Return the range of values supported by this PTZ device connected.
     *
     * @return A object defining the characteristics.
     */
    public PtzDeviceCharacteristics getCapabilities () {
        // Returns null rather than a characteristics object, so callers must check before reading
        // ranges or the features and movementTypes bit fields.
        return null;
    }

    /**
     * Register a component listener to receive PTZ device events.
     *
     * @param listener A listener object implementing Component.Listener.
     * @param handler  The handler to use for listener callbacks.
     */
    public void registerListener(PtzDevice.Listener listener, Handler handler) {}

    /**
     * Unregister a component listener.
     *
     * @param listener The listener to unregister.
     */
    public void unregisterListener(PtzDevice.Listener listener) {}

    /**
     * Move the camera in the pan axis.
     *
     * @param movementType The type of motion command to send (absolute, relative, etc.)
     * @param value The target pan position, in degrees (for absolute operations)
     *              or the relative amount of pan motion (negative value for leftwards motion,
     *              postive value for rightwards motion; for relative operations)
     *              and ignored otherwise
     * @param speed The speed of motion in degrees per second, or SPEED_DEFAULT
     *              for the device default
     */
    public void pan(@PtzDevice.MovementType int movementType, float value, float speed) {}

    /**
     * Move the camera in the tilt axis.
     *
     * @param movementType The type of motion command to send (absolute, relative, etc.)
     * @param value The target tilt position, in degrees (for absolute operations)
     *              or the relative amount of tilt motion (negative value for downwards
     *              motion, positive value for upwards motion; for relative operations)
     *              and ignored otherwise
     * @param speed The speed of motion in degrees per second, or SPEED_DEFAULT
     *              for the device default
     */
    public void tilt(@PtzDevice.MovementType int movementType, float value, float speed) {}

    /**
     * Change the lens zoom level.
     *
     * @param movementType The type of motion command to send (absolute, relative, etc.)
     * @param focalLength The target zoom level, in units of 35mm equivalent focal length in mm
     *                    (for absolute operations) or the relative amount of zoom change
     *                    (negative value for expanded angle of view, positive value for narrowed
     *                    angle of view; for relative operations) and ignored otherwise
     */
    public void zoom(@PtzDevice.MovementType int movementType, float focalLength) {}

    /**
     * Set the actuators to a fixed position of pan, tilt and zoom.
     *
     * @param movementType The type of motion command to send (absolute, relative, etc.)
     * @param pan The target pan position, in degrees
     * @param tilt The target tilt position, in degrees
     * @param zoom The target zoom position
     */
    public void setPosition(@PtzDevice.MovementType int movementType, float pan,
                            float tilt, float zoom) {}

    /**
     * Get the last PTZ event reported by the device.
     *
     * @param outEvent A PTZ event.
     */
    public void getLast(PtzDeviceEvent outEvent) {}

    /**
     * Stop all PTZ motors regardless of which command started them.
     */
    public void stopMoving() {}

    /**
     * Reset the pan, tilt and zoom to the home position.
     * This operation may involve several control moves.
     */
    public void resetPosition() {}

    /**
     * Get the current pan position.
     *
     * @return Return the current pan position.
     */
    public float getPanPosition() {
        // The position and speed getters all return 0. That cannot be told apart from a real
        // reading of 0 degrees or 0 degrees per second.
        return 0f;
    }

    /**
     * Get the current pan speed.
     *
     * @return Return the current pan speed.
     */
    public float getPanSpeed() {
        // Always 0, including while a move is in progress.
        return 0f;
    }

    /**
     * Get the current tilt position.
     *
     * @return Return the current tilt position.
     */
    public float getTiltPosition() {
        // Always 0, whatever tilt was last commanded.
        return 0f;
    }

    /**
     * Get the current tilt speed.
     *
     * @return Return the current tilt speed.
     */
    public float getTiltSpeed() {
        // Always 0.
        return 0f;
    }

    /**
     * Get the current zoom level.
     *
     * @return Return the current zoom level.
     */
    public float getZoomPosition() {
        // Always 0, which lies outside any positive focal-length range in millimeters.
        return 0f;
    }

    /**
     * Release the device.
     */
    @Override
    public void close() {}

    /**
     * Class to store PTZ Sensor data on event.
     */
    static class DeviceState {
        /**
         * Holds only pan; tilt and zoom are carried by PtzDeviceEvent.
         */
        float pan;
    }
}
