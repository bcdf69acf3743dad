package us.zoom.zr.vendoros.sensor;

/**
 * Sensor capability constants
 * ZR API supports
 */
public interface SensorCapability {
    /**
     * Support human presence detector.
     */
    int ZRAPI_SENSOR_CAP_PRESENCE = 1;

    /**
     * Support room temperature sensor.
     */
    int ZRAPI_SENSOR_CAP_TEMPERATURE = 1 << 1;

    /**
     * Support carbon dioxide concentrations sensor.
     */
    int ZRAPI_SENSOR_CAP_CO2_CONCENTRATION = 1 << 2;

    /**
     * Support VOCs sensor.
     */
    int ZRAPI_SENSOR_CAP_VOC_CONCENTRATION = 1 << 3;

    /**
     * Support humidity sensor.
     */
    int ZRAPI_SENSOR_CAP_HUMIDITY = 1 << 4;

    /**
     * Support ambient light sensor.
     */
    int ZRAPI_SENSOR_CAP_AMBIENT_LIGHT = 1 << 5;
}
