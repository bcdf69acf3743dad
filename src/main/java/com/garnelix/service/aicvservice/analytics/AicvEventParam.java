/*
 * Names the parameter keys attached to AICV analytics events, and each constant holds the key
 * string that getParam returns.
 */
package com.garnelix.service.aicvservice.analytics;

import androidx.annotation.NonNull;

import com.garnelix.service.utils.analytics.AnalyticsEventParam;

public enum AicvEventParam implements AnalyticsEventParam {
    EXECUTION_MODE("executionMode"),
    PERSON_COUNTER_MODE("personCounterMode"),
    AVERAGE_PERSON_COUNT("averagePersonCount"),
    FRAME_CAPTURE_FAILURE_COUNT_SINCE_BOOT("frameCaptureFailureCountSinceBoot"),
    CV_SERVICE_CRASH_COUNT_SINCE_BOOT("cvServiceCrashCountSinceBoot"),
    /**
     * These three keys are sent together when a continuous reframing session ends. The percentage
     * is an integer, truncated from the ratio of RS time to mainstream time.
     */
    RS_ON_DURATION_MSEC("rsOnDurationMsec"),
    RS_ON_DURATION_PERCENTAGE("rsOnDurationPercentage"),
    MAINSTREAM_ON_DURATION_MSEC("mainstreamOnDurationMsec");

    @NonNull
    private final String mParam;

    AicvEventParam(@NonNull final String param) {
        mParam = param;
    }

    @NonNull
    @Override
    public String getParam() {
        return mParam;
    }
}
