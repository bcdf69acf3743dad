package logitech.hardware.camera;

/**
 * Describes the event for the PTZ device.
 */

public class PtzDeviceEvent {

    /**
     * Pan value in degrees
     */
    public float pan;

    /**
     * Tilt value in degrees
     */
    public float tilt;

    /**
     * Zoom value in millimeters of 35mm equivalent focal length
     */
    public float zoom;

    /**
     * Pan speed in degrees per second
     */
    public float panSpeed;

    /**
     * Tilt speed in degrees per second
     */
    public float tiltSpeed;

    /**
     * Zoom speed in millimeters per second
     */
    public float zoomSpeed;

    /**
     *  Event time stamp
     */
    public long timestamp;

    /**
     * Copies the position and speed data from one PtzDeviceEvent to another.
     *
     * @param src Source event
     * @param dst Destination event
     */
    public static void copy(PtzDeviceEvent src, PtzDeviceEvent dst) {
        // If either side is null the call is a silent no-op and dst is left unchanged.
        if (src == null || dst == null) {
            return;
        }
        // The timestamp is not copied, so dst keeps its own timestamp next to the copied position
        // and speed values.
        dst.pan = src.pan;
        dst.tilt = src.tilt;
        dst.zoom = src.zoom;
        dst.panSpeed = src.panSpeed;
        dst.tiltSpeed = src.tiltSpeed;
        dst.zoomSpeed = src.zoomSpeed;
    }
}
