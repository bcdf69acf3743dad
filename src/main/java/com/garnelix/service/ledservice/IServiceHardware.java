package com.garnelix.service.ledservice;

/**
 * Interface to worry only about the turning on and off the LEDs.
 */
public interface IServiceHardware {

    /**
     * API to implement LED flashing.
     *
     * @param HSBColor          the HSB color to display.
     * @param flashingDuration  the duration to display.
     * @param isBreathing       the value to animate LED lights.
     */
    void setFlashing(int HSBColor, int flashingDuration, boolean isBreathing);

    /**
     * API to turn off the LEDs.
     */
    void turnOff();
}
