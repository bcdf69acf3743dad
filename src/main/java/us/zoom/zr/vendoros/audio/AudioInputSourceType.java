package us.zoom.zr.vendoros.audio;

/**
 * Audio input source type.
 */
public interface AudioInputSourceType {
  /**
   * ZR API audio source type.
   * Android AudioDeviceInfo#TYPE_BUILTIN_MIC + TYPE_USB_DEVICE
   */
  int ZRAPI_AUDIO_INPUT_SOURCE_TYPE_MIC = 1;

  /**
   * ZR API audio source type
   * Android AudioDeviceInfo#TYPE_HDMI
   */
  int ZRAPI_AUDIO_INPUT_SOURCE_TYPE_HDMI = 1 << 1;


}
