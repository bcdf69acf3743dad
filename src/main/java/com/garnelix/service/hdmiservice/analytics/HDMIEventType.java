/*
 * Defines the HDMI and display analytics event types, each carrying the name returned by
 * getEventName. HDMIAnalyticsManager uses exactly one constant per public method, so a new event
 * needs both a constant here and a sender there.
 */
package com.garnelix.service.hdmiservice.analytics;

import com.garnelix.service.utils.analytics.AnalyticsEventType;

public enum HDMIEventType implements AnalyticsEventType {
    UPDATE_HDMI_IN_STATUS("HDMIInStatus"),
    UPDATE_HDMI_OUT_STATUS("HDMIOutStatus"),
    HDMI_IN_START_SHARING("HDMIInStartSharing"),
    HDMI_IN_STOP_SHARING("HDMIInStopSharing"),
    SEND_CEC_ON("SendCecOn"),
    SEND_CEC_OFF("SendCecOff"),
    SET_CEC_OFF_TIMER("SetCecOffTimer"),
    DISPLAY_RESOLUTION_ADDED("DisplayAddedResolution"),
    DISPLAY_RESOLUTION_CHANGED("DisplayChangedResolution"),
    DISPLAY_INFO_ADDED("DisplayAddedInfo"),
    DISPLAY_INFO_CHANGED("DisplayChangedInfo");

    HDMIEventType(String name) {
        this.eventName = name;
    }

    private final String eventName;

    @Override
    public String getEventName() {
        return eventName;
    }
}
