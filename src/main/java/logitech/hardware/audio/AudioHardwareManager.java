package logitech.hardware.audio;

import java.util.List;

/**
 * Enables access to audio hardware connected to Video Conferencing System (VCS).
 * Details about mics, speakers, and addtional accessories are provided.
 */

public class AudioHardwareManager {
    /**
     * Broadcast intent is sent when new audio device is attached.
     * The extra field {@link #EXTRA_DEVICE} contains the attached device as
     * {@link android.media.AudioDeviceInfo}
     */
    public static final String ACTION_DEVICE_ATTACHED =
            "com.garnelix.vc.hardware.action.ACTION_DEVICE_ATTACHED";

    /**
     * Broadcast intent is sent when audio device is detached.
     * The extra field {@link #EXTRA_DEVICE} contains the detached device as
     * {@link android.media.AudioDeviceInfo}
     */
    public static final String ACTION_DEVICE_DETACHED =
            "com.garnelix.vc.hardware.action.ACTION_DEVICE_DETACHED";

    /**
     * Broadcast intent is sent when status of one of the audio devices gets changes.
     */
    public static final String ACTION_DEVICE_STATUS_CHANGED =
            "com.garnelix.vc.hardware.action.ACTION_DEVICE_CHANGED";

    /**
     * This extra field contains an updated device (id is the same as in detached or attached).
     */
    public static final String EXTRA_DEVICE =
            "com.garnelix.vc.hardware.action.ACTION_DEVICE_CHANGED";

    /**
     * Gets all audio controllers.
     *
     * @return The list of audio controllers
     */
    public List<AudioController> getAudioControllers() {
        // Returns null rather than an empty list, so a null check is needed before iterating.
        return null;
    }

    /**
     * Gets audio controller with given device id.
     *
     * @return The audio controller
     */

    public AudioController getAudioController(String id) {
        // Returns null for any id, including an unknown or null one.
        return null;
    }
}
