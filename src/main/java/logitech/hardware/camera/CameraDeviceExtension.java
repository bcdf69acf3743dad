package logitech.hardware.camera;

import android.util.Log;

/**
 * Base class for all camera extensions. This class provides access to information about AutoFrame,
 * SmartHuddle, and Presets. Used in the Logi Camera interface.
 *
 */
public class CameraDeviceExtension {

    /**
     * Default number of people in the room.
     */
    protected static final int DEFAULT_ROOM_OCCUPANCY = 0;
    /** Camera device id value specifying primary camera **/
    private static final int CAMERA_TYPE_PRIMARY = 0;

    /** Camera device id value specifying screenShare camera **/
    private static final int CAMERA_TYPE_SCREENSHARE = 0;

    /** Camera device id value specifying sighting camera **/
    private static final int CAMERA_TYPE_SIGHTING = 0;

    /** Camera device id value specifying wide lens **/
    private static final int CAMERA_TYPE_WIDE = 0;

    /**
     * A debug tag for this class.
     */
    private static final String TAG = "CameraDeviceExtension";


    /**
     * Creates the base extension with default behaviour.
     * @see CameraDeviceExtensionImpl
     */
    public CameraDeviceExtension() {
        // Only logs; the base class holds no state and opens no connection.
        Log.d(TAG, "CameraDeviceExtension");
    }

    /**
     * Enables or Disable AutoFrame
     *
     * @param on True/False for on/off respectively
     * @return Result which is success or not
     */
    public boolean setAutoFramingOn(boolean on) {
        // default implementation
        return false;
    }

    /**
     * Gets AutoFrame state, Basically whether the AutoFrame is on or off.
     * @return boolean value
     */
    public boolean isAutoFramingEnabled() {
        // default implementation
        return false;
    }

    /**
     * Gets the Faces or Objects counted by one of the enabled counters.
     *
     * @return Number of Faces or Objects counted by one of the enabled counters.
     */
    public int getPeopleCount() {
        // The base always reports 0 people, and subclasses override this to query a real counter.
        Log.d(TAG, "howManyPeopleInRoom");
        // default implementation
        return 0;
    }

    /**
     * Destroy any instances when reference of class is being released.
     */
    public void unBind() {
        // default implementation
        Log.d(TAG, "unBind");
    }
}
