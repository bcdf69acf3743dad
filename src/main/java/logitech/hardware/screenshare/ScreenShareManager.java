package logitech.hardware.screenshare;

/**
 * Both lookups return null here; callers must handle null rather than expect an empty array.
 */
public class ScreenShareManager {

    /**
     * Returns an array of screen share devices
     *
     * @return screen share devices
     */
    public ScreenShareDevice[] getScreenShareDevices() {
        return null;
    }

    /**
     * Returns screen share device
     *
     * @param deviceId screen share device id
     *
     * @return screen share device
     */
    public ScreenShareDevice getScreenShareDevice(int deviceId) {
        return null;
    }

}
