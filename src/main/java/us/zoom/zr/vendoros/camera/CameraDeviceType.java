package us.zoom.zr.vendoros.camera;

/**
 * Distinct bits starting at 1, so no type has the value 0.
 */
public interface CameraDeviceType {
  /** Unknown default device type */
  int ZRAPI_DEVICE_TYPE_DEFAULT = 1;
  /** Camera device */
  int ZRAPI_DEVICE_TYPE_CAMERA = 1 << 1;
  /** HDMI input device */
  int ZRAPI_DEVICE_TYPE_HDMI_INPUT = 1 << 2;
}
