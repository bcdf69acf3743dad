/*
 * Keys for firmware-update event parameters; each constant holds the string name that getParam
 * returns for use in analytics events.
 */
package com.garnelix.service.fwupdate.analytics;

import androidx.annotation.NonNull;

import com.garnelix.service.utils.analytics.AnalyticsEventParam;

public enum FWUpdateAnalyticsEventParam implements AnalyticsEventParam {

    SUBSYSTEM("subsystem"),
    FORCED("forced"),
    IGNORE_MEETING("ignoreMeeting"),
    IGNORE_USER_ACTIVITY("ignoreUserActivity"),
    VALUE("value"),
    RESULT("result"),
    REASON("reason")
    ;

    /**
     * The key's name, fixed for each constant.
     */
    private final String mParam;

    FWUpdateAnalyticsEventParam(@NonNull final String param) {
        mParam = param;
    }

    @NonNull
    @Override
    public String getParam() {
        return mParam;
    }
}
