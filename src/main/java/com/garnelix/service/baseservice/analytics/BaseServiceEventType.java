/*
 * Names the five service lifecycle events; getEventName returns the string the event is reported
 * as, for example "ServiceCreated" for SERVICE_CREATED.
 */
package com.garnelix.service.baseservice.analytics;

import com.garnelix.service.utils.analytics.AnalyticsEventType;

public enum BaseServiceEventType implements AnalyticsEventType{
    SERVICE_CREATED("ServiceCreated"),
    SERVICE_INITIALIZED("ServiceInitialized"),
    SERVICE_STARTED("ServiceStarted"),
    SERVICE_STOPPED("ServiceStopped"),
    SERVICE_DESTROYED("ServiceDestroyed");

    private final String eventName;

    BaseServiceEventType(String name) {
        eventName = name;
    }

    @Override
    public String getEventName() {
        return eventName;
    }
}
