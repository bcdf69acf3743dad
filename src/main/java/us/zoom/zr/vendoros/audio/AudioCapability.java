package us.zoom.zr.vendoros.audio;

/**
 * Audio capability constants
 * ZR API supports
 */
public interface AudioCapability {
  /**
   * Support mute/unmute
   */
  int ZRAPI_AUDIO_CAP_MIC_MUTE = 1;

  /**
   * Support volume adjust
   */
  int ZRAPI_AUDIO_CAP_MIC_VOLUME = 1 << 1;

  /**
   * Support hardware audio process
   */
  int ZRAPI_AUDIO_HARDWARE_AUDIO_PROCESS = 1 << 2;
}
