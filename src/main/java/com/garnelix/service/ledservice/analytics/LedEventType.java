/*
 * The two LED analytics event types, set and unset; getEventName returns the name string each
 * constant's constructor stores.
 */
package com.garnelix.service.ledservice.analytics;

import com.garnelix.service.utils.analytics.AnalyticsEventType;

public enum LedEventType implements AnalyticsEventType {
    LED_LIGHT_SET("LedLightSet"),
    LED_LIGHT_UNSET("LedLightUnset");

    private final String eventName;

    LedEventType(String name) {
        eventName = name;
    }

    @Override
    public String getEventName() {
        return eventName;
    }
}
