package us.zoom.zr.vendoros.camera;

/**
 * ZR API pan-tilt camera move direction.
 */
public interface CameraMoveDirection {
  /**
   * navigation UP
   */
  int ZRAPI_CAMERA_DIRECTION_UP = 1;

  /**
   * navigation DOWN
   */
  int ZRAPI_CAMERA_DIRECTION_DOWN = 1 << 1;

  /**
   * navigation LEFT
   */
  int ZRAPI_CAMERA_DIRECTION_LEFT = 1 << 2;

  /**
   * navigation RIGHT
   */
  int ZRAPI_CAMERA_DIRECTION_RIGHT = 1 << 3;

  /**
   * navigation ZOOM IN
   */
  int ZRAPI_CAMERA_DIRECTION_ZOOM_IN = 1 << 4;

  /**
   * navigation ZOOM OUT
   */
  int ZRAPI_CAMERA_DIRECTION_ZOOM_OUT = 1 << 5;
}
