package logitech.hardware.audio;

import android.media.AudioDeviceInfo;

import java.util.List;

/**
 * Describes the info of the amplifier. Amplifiers divide the mic signal up into stereo output
 * channels and handle power amplification of the audio signals. Information about the speakers
 * connected to the amp can be used for audio delay and fine adjustment of the stereo channel
 * balance.
 */

public class AmplifierAccessoryDevice extends AudioAccessoryDeviceImpl
{
    /**
     * Gets Android AudioDeviceInfo object for this amp.
     * This should correspond to an audio device showing up in
     * {@link android.media.AudioManager#getDevices(int)} android.media.AudioManager.getDevices}
     *
     * @return {@link android.media.AudioDeviceInfo}
     */
    public AudioDeviceInfo getInfo() {
        // Returns null here, so callers must check before using the device info.
        return null;
    }

    /**
     * Gets the speakers connected to this amp.
     *
     * @return List of connected speakers
     */
    public List<SpeakerDevice> getSpeakers() {
        // Returns null rather than an empty list; check for null before iterating.
        return null;
    }

}
