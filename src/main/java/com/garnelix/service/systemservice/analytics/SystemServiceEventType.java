/*
 * Lists the system-service analytics events, each bound to the name getEventName returns. That
 * name can differ from the constant: ALL_SERVICES_READY returns ServicesReady. Renaming a constant
 * leaves the returned name unchanged, while editing the string changes it.
 */
package com.garnelix.service.systemservice.analytics;

import com.garnelix.service.utils.analytics.AnalyticsEventType;

public enum SystemServiceEventType implements AnalyticsEventType {
    SYSTEM_SERVICE_CREATED("SystemServiceCreated"),
    SYSTEM_SERVICE_DESTROYED("SystemServiceDestroyed"),
    SYSTEM_FREEZE("SystemFreeze"),
    ALL_SERVICES_READY("ServicesReady"),
    START_ALL_SERVICES("StartAllServices"),
    INIT_ALL_SERVICES("InitAllServices"),
    SERVICE_CONNECTED("ServiceConnected"),
    SERVICE_DISCONNECTED("ServiceDisconnected"),
    SYSTEM_SERVICE_CRASHED("SystemServiceCrashed"),
    REBOOT_REQUIRED("RebootRequired");

    private final String eventName;

    SystemServiceEventType(String name) {
        eventName = name;
    }

    @Override
    public String getEventName() {
        return eventName;
    }
}
