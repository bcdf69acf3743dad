/*
 * Maps each analytics parameter to the key string sent with events through getParam, so changing a
 * constant's string changes that key in every event that uses it.
 */
package com.garnelix.service.hdmiservice.analytics;

import com.garnelix.service.utils.analytics.AnalyticsEventParam;

public enum HDMIEventParam implements AnalyticsEventParam {
    HDMI_INFO("hdmiInformation"),
    HDMI_OUT_INDEX("hdmiOut"),
    SHARING_DURATION("durationSec"),
    CEC_OFF_TIMER_DURATION("offTimerDuration"),
    DISPLAY_ID("displayId"),
    DISPLAY_RESOLUTION("displayResolution"),
    DISPLAY_INFO("displayInfo");

    private final String param;

    HDMIEventParam(String param) {
        this.param = param;
    }

    @Override
    public String getParam() {
        return param;
    }
}
