package us.zoom.zr.vendoros.camera;

/**
 * Camera video manager interface.
 */
public interface ICameraManager {
  /**
   * Get camera capability
   * @param videoDeviceId video device id in string format. For android device the id is hardware camera cameraId.
   * @return bit flag. ZRAPI_CAMERA_CAP_RELATIVE_PTZ or ZRAPI_CAMERA_CAP_ABSOLUTE_PTZ
   */
  int getCapability(String videoDeviceId);

  /**
   * Start to move camera continuously at the direction
   * @param videoDeviceId video device id in string format
   * @param direction navigation moving direction
   */
  void startMoving(String videoDeviceId, int direction);

  /**
   * Stop camera moving
   * @param videoDeviceId video device id in string format
   */
  void stopMoving(String videoDeviceId);

  /**
   * Move camera for a short duration
   * @param videoDeviceId video device id in string format
   * @param direction navigation moving direction
   */
  void move(String videoDeviceId, int direction);

  /**
   * Number of preset
   * @param videoDeviceId video device id in string format
   * @return preset count
   */
  int getNumberOfPresets(String videoDeviceId);
  /**
   * set camera position preset
   * @param videoDeviceId video device id in string format
   * @param presetId preset id
   * @return set operation is success or not
   */
  boolean setPreset(String videoDeviceId, int presetId);
  /**
   * Goto preset position
   * @param videoDeviceId video device id in string format
   * @param presetId range[1, n], n is the value of number of preset
   *                 return by API getNumberOfPresets. 0 means return to the
   *                 position when camera on.
   * @return preset position changed or not
   */
  boolean goPreset(String videoDeviceId, int presetId);

  /**
   * Turn on/off camera auto framing
   * @param videoDeviceId video device id in string format
   * @param turnOn turn on/off
   * @return Set operation is success or not
   */
  boolean setAutoFramingOn(String videoDeviceId, boolean turnOn);

  /**
   * Auto framing status
   * @param videoDeviceId video device id in string format
   * @return auto framing on or not
   */
  boolean isAutoFramingOn(String videoDeviceId);

  /**
   * get camera image data format
   * @param videoDeviceId video device id in string format
   * @return ImageDataFormat
   */
  int getCameraImageDataFormat(String videoDeviceId);

  /**
   * get camera device type
   * @param videoDeviceId video device id in string format
   * @return CameraDeviceType
   */
  int getCameraDeviceType(String videoDeviceId);

  /**
   * get camera shutter open status
   * @param videoDeviceId video device id in string format
   * @return true: camera shutter are open
   */
  boolean getCameraShutterOpenStatus(String videoDeviceId);

  /**
   * get color range type
   * @param videoDeviceId video device id in string format
   * @return limited color range(Y[16, 235]) or full color range(Y[0, 255])
   */
  int getCameraColorRangeType(String videoDeviceId);
}
