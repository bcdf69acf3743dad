package us.zoom.zr.vendoros.camera;

/***
 * Camera capability interface.
 */
public interface CameraCapability {
  /**
   * Support relative PTZ
   */
  int ZRAPI_CAMERA_CAP_RELATIVE_PTZ = 1;
  /**
   * Support absolute PTZ
   */
  int ZRAPI_CAMERA_CAP_ABSOLUTE_PTZ = 1 << 1;
  /**
   * Support preset
   */
  int ZRAPI_CAMERA_CAP_PRESET = 1 << 2;
  /**
   * Support auto framing
   */
  int ZRAPI_CAMERA_CAP_AUTO_FRAMING = 1 << 3;
  /**
   * Support color range fetching
   */
  int ZRAPI_CAMERA_CAP_COLOR_RANGE = 1 << 4;
}
