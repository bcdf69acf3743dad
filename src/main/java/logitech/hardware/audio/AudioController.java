package logitech.hardware.audio;

import android.media.AudioDeviceInfo;

import java.util.List;

/**
 * Controller of audio hardware. Provides access to speaker and audio accessories. These include Mic
 * Pods, Amps, Speakers etc.
 */

public class AudioController {
    /**
     * Gets Android AudioDeviceInfo object for this controller.
     * This should correspond to an audio device showing up in
     * {@link android.media.AudioManager#getDevices(int)} android.media.AudioManager.getDevices}
     *
     * @return {@link android.media.AudioDeviceInfo}
     */
    public AudioDeviceInfo getDeviceInfo() {
        // Returns null here; callers must check before reading device details.
        return null;
    }

    /**
     * Gets the list of Amps connected to this controller.
     *
     * @return List of connected Amps
     */
    public List<AmplifierAccessoryDevice> getAmps() {
        // Returns null, not an empty list, so iterate only after a null check.
        return null;
    }

    /**
     * Gets the list of Mic Pods attached to this controller.
     *
     * @return List of connected Mic Pods
     */
    public List<MicPodAccessoryDevice> getMicPods() {
        // Returns null, not an empty list.
        return null;
    }

    /**
     * Gets the speakers connected to the VCS attached to this controller. This encompasses
     * internal (built in to VCS) and external speakers. Speakers known to be connected to Amps
     * attached to this controller will not be included.
     *
     * @return List of Speakers associated with the VCS
     */
    public List<SpeakerDevice> getSpeakers() {
        // Returns null; amp speakers are never listed here and are read from each amp instead.
        return null;
    }
}
