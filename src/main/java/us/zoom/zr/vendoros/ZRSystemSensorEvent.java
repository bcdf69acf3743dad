package us.zoom.zr.vendoros;

/**
 * ZR system sensor event value: "sensor_value".
 */
public interface ZRSystemSensorEvent {
  /**
   * Sequential codes, not bit flags; compare values with equality, not masking.
   */
  int SENSOR_EVENT_CO2_CONCENTRATION = 0x0;
  int SENSOR_EVENT_VOC_CONCENTRATION = 0x1;
  int SENSOR_EVENT_HUMIDITY = 0x2;
}
