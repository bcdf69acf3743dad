package logitech.hardware.audio;

/**
 * Describes the extended Audio interface for Logitech Android Devices.
 */
@Deprecated
public class AudioManagerExtension {
    /** Audio device value specifying a HDMI input **/
    public static final int AUDIO_DEVICE_HDMI_INPUT = 0;

    /** Audio device value specifying mic built into the VC product **/
    public static final int AUDIO_DEVICE_MICROPHONE = 0;

    /** Audio device value specifying Ultrasonic Hardware **/
    public static final int AUDIO_DEVICE_ULTRASONIC = 0;

    /**
     * The flag for echo cancellation main mode
     */
    public static final int AUDIO_DEVICE_FLAG_ECHO_CANCELLATION = 1;

    /**
     * Sets the microphone gain for a specified audio device.
     */
    public void setMicrophoneGain(int audioDeviceId, int gain) {
        // Returns without storing anything, so a later getMicrophoneGain still reports 0.
        return;
    }

    /**
     * Gets the microphone gain for a specified audio device.
     *
     * @return Return the current microphone gain level
     */
    public int getMicrophoneGain(int audioDeviceId) {
        // Always 0, whatever gain was set.
        return 0;
    }

    /**
     * Gets the audio device type for a specified audio device.
     */
    public int getAudioDeviceType(int audioDeviceid) {
        // Always 0, whatever device id is passed.
        return 0;
    }

    /**
     * Sets the audio processing mode for a specified audio device
     *
     * <p>This method provides access to audio processing settings.</p>
     */
    public void setAudioProcessingMode(int audioDeviceId, int flags) {
        // The flags are not kept, so getAudioProcessingMode does not reflect them.
        return;
    }

    /**
     * Gets audio processing mode for a specified audio device
     */
    public int getAudioProcessingMode(int audioDeviceId) {
        // Always 0, so even AUDIO_DEVICE_FLAG_ECHO_CANCELLATION (1) is never reported as set.
        return 0;
    }
}
