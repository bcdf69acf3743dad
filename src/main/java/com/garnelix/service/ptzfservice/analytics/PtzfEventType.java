/*
 * Names the PTZF analytics event types, each paired with the string getEventName returns.
 * PtzfAnalyticsManager builds each of its events from exactly one of these constants.
 */
package com.garnelix.service.ptzfservice.analytics;

import com.garnelix.service.utils.analytics.AnalyticsEventType;

public enum PtzfEventType implements AnalyticsEventType {
    PTZF_RANGE_OBTAINED("PtzfRangeObtained"),
    PTZF_RANGE_OBTAIN_FAILED("PtzfRangeObtainFailed"),
    PTZF_INCORRECT_VALUE_OBTAINED("PtzfIncorrectValueObtained"),
    PT_DIAGNOSTIC_INFO_CHANGED("PtDiagnosticInfoChanged"),
    ZF_DIAGNOSTIC_INFO_CHANGED("ZfDiagnosticInfoChanged"),
    PT_DIAGNOSTIC_FAILED("PtDiagnosticFailed"),
    ZF_DIAGNOSTIC_FAILED("ZfDiagnosticFailed"),
    PTZF_HAL_MANAGER_RECONNECTED("PtzfHalManagerReconnected"),
    /**
     * Sent once per twenty motions, not once per motion.
     */
    PTZF_MOTION_HAPPENED("PtzfMotionHappened");

    private final String eventName;

    PtzfEventType(String eventName) {
        this.eventName = eventName;
    }

    @Override
    public String getEventName() {
        return eventName;
    }
}
