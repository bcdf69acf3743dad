/*
 * Names the mode analytics events; each constant holds the event name string returned by
 * getEventName, and ModeAnalyticsManager sends one of these per callback.
 */
package com.garnelix.service.modeservice.analytics;

import androidx.annotation.NonNull;

import com.garnelix.service.utils.analytics.AnalyticsEventType;

public enum ModeEventType implements AnalyticsEventType {
    FORCED_MODE_CHANGED("ForcedModeChanged"),
    MODE_CHANGED("ModeChanged"),
    MODE_STARTED("ModeStarted"),
    MODE_SWITCH_BLOCKED("ModeSwitchBlocked"),
    USB_TYPE_C_CONNECTED("UsbTypeCConnected");

    private final String mEventName;

    ModeEventType(String eventName) {
        this.mEventName = eventName;
    }

    @Override
    @NonNull
    public String getEventName() {
        return mEventName;
    }
}
