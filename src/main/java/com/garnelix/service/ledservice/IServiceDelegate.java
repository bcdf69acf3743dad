/*
 * Declares start and stop plus the light operations that mirror ILEDService, with start taking an
 * initial light id.
 */
package com.garnelix.service.ledservice;

import com.garnelix.service.models.led.LedLightId;

/**
 * Interface for the LED service.
 */
public interface IServiceDelegate {
    void start(LedLightId ledLightId);
    void stop();
    void setLight(LedLightId ledLightId);
    void setCustomLight(int color, int duration, boolean breathing);
    void unsetLight(LedLightId ledLightId);
}
