/*
 * Names the parameters of mode analytics events; each constant carries the key string that
 * getParam hands to the analytics layer when an event is built.
 */
package com.garnelix.service.modeservice.analytics;

import androidx.annotation.NonNull;

import com.garnelix.service.utils.analytics.AnalyticsEventParam;

public enum ModeEventParam implements AnalyticsEventParam {
    CONNECTED("connected"),                                 // boolean
    CURRENT_MODE("currentMode"),                            // string
    /**
     * The value comes from ServiceConfiguration.getCounter in ModeAnalyticsManager, so its type
     * follows that method's return type.
     */
    CURRENT_SWITCH_COUNTER("currentSwitchCounter"),
    FORCED_MODE("forcedMode"),                              // string
    PREVIOUS_MODE("previousMode"),                          // string
    PREVIOUS_MODE_DURATION_SEC("previousModeDurationSec"),  // long
    REASON("reason");                                       // string

    /**
     * Fixed per constant at enum creation and never changed.
     */
    private final String mParam;

    ModeEventParam(String param) {
        this.mParam = param;
    }

    @Override
    @NonNull
    public String getParam() {
        return mParam;
    }
}
