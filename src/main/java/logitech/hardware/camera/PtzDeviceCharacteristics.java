package logitech.hardware.camera;

import android.util.Range;

/**
 * Describes the characteristics of the PTZ device.
 */

public class PtzDeviceCharacteristics {

    /**
     * Unique id of the Camera device connected.
     */
    public String deviceId;

    /**
     * Id of the camera associated with the PTZ device.
     */
    public String cameraId;

    /**
     * Degrees of freedom being controlled.
     * 4 degrees of freedom (Pan, Tilt, Roll and Zoom). Each bit-field
     * represents if the value is supported.
     * @see PtzDevice#getCapabilities
     *
     */
    public int features;

    /**
     * Degrees of movements being controlled.
     * 4 degrees of movements (Pan, Tilt, Roll and Zoom). Each bit-field
     * represents if the move is allowed.
     * We can have moves such as in one of MOVE_STOP, MOVE_ABSOLUTE, MOVE_RELATIVE,
     * MOVE_UNTIL_STOP.
     *
     * @see PtzDevice#getCapabilities
     */
    public int movementTypes;

    /** Maximum number of presets that can be stored, or 0 if unknown */

    public int maxPresets;

    /**
     * Range of pan values (returned in degrees), or null if not supported.
     */
    public Range<Float> panRange;

    /** Range of tilt values (returned in degrees), or null if not supported. */
    public Range<Float> tiltRange;

    /** Range of roll values (returned in degrees), or null if not supported. */
    public Range<Float> rollRange;

    /**
     * Range of equivalent focal length values (returned in mm), or null if not supported
     */
    public Range<Float> zoomRange;

    /**
     * Range of pan speed values (returned in degrees per second), or null if not supported
     */
    public Range<Float> panSpeedRange;

    /**
     * Range of tilt speed values (returned in degrees per second), or null if not supported
     */
    public Range<Float> tiltSpeedRange;

    /**
     * Range of roll speed values (returned in degrees per second), or null if not supported
     */
    public Range<Float> rollSpeedRange;

    /**
     * Range of zoom speed values (returned in millimeters per second), or null if not supported
     */
    public Range<Float> zoomSpeedRange;
}
