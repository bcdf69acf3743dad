package us.zoom.zr.vendoros.sensor;

/**
 * Sensor application interface.
 */
public interface ISensorManager {
    /**
     * Get sensor capability
     *
     * @return bit flag. ZRAPI_SENSOR_CAP_* define in SensorCapability class
     */
    int getCapability();

    /**
     * Get number of people in room
     */
    int howManyPeopleInRoom();

    /**
     * Get room temperature. Units in Celsius
     */
    double getTemperature();

    /**
     * Get carbon dioxide concentrations. Units in PPM.
     */
    double getCo2Concentration();

    /**
     * Get the overall sum of all VOCs present in the atmosphere.
     * Units in PPM.
     */
    double getVocConcentration();

    /**
     * Get humidity concentration. Units in %
     */
    double getHumidity();

    /**
     * Get ambient light intensity. Units in LUX.
     */
    double getAmbientLight();
}
