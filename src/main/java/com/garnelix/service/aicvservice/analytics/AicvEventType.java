/*
 * Lists the AICV analytics event types, each with the name getEventName returns.
 * AicvAnalyticsManagerImpl sends most of them. The manual reframe, continuous reframe duration and
 * mainstream started or stopped events come from the tracker classes instead.
 */
package com.garnelix.service.aicvservice.analytics;

import androidx.annotation.NonNull;

import com.garnelix.service.utils.analytics.AnalyticsEventType;

public enum AicvEventType implements AnalyticsEventType {
    AICV_EXECUTION_MODE_CHANGED ("AicvExecutionModeChanged"),
    AICV_PERSON_COUNTER_MODE_CHANGED ("AicvPersonCounterModeChanged"),
    AICV_AVERAGE_PEOPLE_COUNT_CHANGED ("AicvAveragePeopleCountChanged"),
    AICV_CV_SERVICE_CRASHED ("AicvCvServiceCrashed"),
    AICV_VF_UNAVAILABLE ("AicvVfUnavailable"),
    AICV_FAILED_TO_GET_FRAME_FROM_VF ("AicvFailedToGetFrameFromVf"),
    /**
     * Only OnDemandReframingTrackerState sends this, on a home-button press while the mainstream
     * is active.
     */
    AICV_MANUAL_REFRAME_EVENT ("AicvManualReframeEvent"),
    AICV_CONTINUOUS_REFRAME_DURATION ("AicvContinuousReframeDuration"),
    AICV_MAINSTREAM_STARTED ("AicvMainstreamStarted"),
    AICV_MAINSTREAM_STOPPED ("AicvMainstreamStopped");

    @NonNull
    private final String mEventName;

    AicvEventType(@NonNull final String eventName) {
        mEventName = eventName;
    }
    @NonNull
    @Override
    public String getEventName() {
        return mEventName;
    }
}
