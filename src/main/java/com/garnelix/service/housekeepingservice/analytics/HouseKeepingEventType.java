/*
 * Housekeeping analytics event types, each mapped to the name returned by getEventName;
 * WAKE_UP_TRIGGERED is sent under the name SystemWakeUp.
 */
package com.garnelix.service.housekeepingservice.analytics;

import com.garnelix.service.utils.analytics.AnalyticsEventType;

public enum HouseKeepingEventType implements AnalyticsEventType {
    TAP_CONNECTION_CHANGED("TapConnectionChanged"),
    TAP_PIR_CHANGED_PER_DAY("TapPirChangedPerDay"),
    POWER_STATE_CHANGED("PowerStateChanged"),
    WAKE_UP_TRIGGERED("SystemWakeUp"),
    USB_DEVICES_CONNECTED("UsbDevicesConnected");

    private final String eventName;

    HouseKeepingEventType(String name) {
        eventName = name;
    }

    @Override
    public String getEventName() {
        return eventName;
    }
}
