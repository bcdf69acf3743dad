package us.zoom.zr.vendoros.audio;

import android.media.AudioDeviceInfo;

/**
 * Audio hardware manager interface
 */
public interface IAudioManager {
  /***
   * Get audio capability
   * @return bit flag. ZRAPI_AUDIO_CAP_* are defined in AudioCapability
   */
  int getCapability();

  /**
   * Mute/Unmute microphone
   * @param mute mute or not
   * @return success or not
   */
  boolean muteMicrophone(boolean mute);

  /**
   * Microphone mute status
   * @return mute or not
   */
  boolean isMicrophoneMuted();

  /***
   * Set microphone volume. Only if
   * getCapability() has ZRAPI_AUDIO_CAP_MIC_VOLUME bit flag set
   * @param volume volume value. Unit: decibel
   * @return set operation is success or not
   */
  boolean setMicrophoneVolume(int volume);

  /**
   * Get microphone volume
   * @return volume value. Unit: decibel. Return 0 if
   * getCapability() not has ZRAPI_AUDIO_CAP_MIC_VOLUME bit flag set
   */
  int getMicrophoneVolume();

  /**
   * Get audio input source type
   * @return AudioInputSourceType type
   */
  int getAudioInputSourceType(AudioDeviceInfo device);
  /**
   * Disable/enable hardware audio process for build-in audio device
   * @param disable disable or not
   * @return success or not
   */
  boolean disableHardwareAudioProcess(boolean disable);

  /**
   * Hardware audio process disable status
   * @return disable or not. true if ZRAPI_AUDIO_HARDWARE_AUDIO_PROCESS bit flag is not set.
   */
  boolean isHardwareAudioProcessDisabled();
}
