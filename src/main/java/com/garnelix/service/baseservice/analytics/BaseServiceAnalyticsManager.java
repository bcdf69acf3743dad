/*
 * Turns service lifecycle points into analytics events. Each method builds an AnalyticsEvent of
 * one BaseServiceEventType and tags it with the service name fixed at construction. It adds a
 * duration and, for initialization and start, a success flag, then hands the event to
 * AnalyticsManager.sendMessage. The duration is sent under the key "durationMsec", so callers are
 * expected to pass milliseconds.
 */
package com.garnelix.service.baseservice.analytics;

import androidx.annotation.NonNull;

import com.garnelix.service.utils.analytics.AnalyticsEvent;
import com.garnelix.service.utils.analytics.AnalyticsManager;

public class BaseServiceAnalyticsManager {
    @NonNull
    private final AnalyticsManager mAnalyticsManager;
    @NonNull
    private final String mServiceName;

    public BaseServiceAnalyticsManager(@NonNull AnalyticsManager analyticsManager, @NonNull String serviceName) {
        mAnalyticsManager = analyticsManager;
        mServiceName = serviceName;
    }

    public void onServiceCreated(long duration) {
        mAnalyticsManager.sendMessage(
                new AnalyticsEvent.Builder(BaseServiceEventType.SERVICE_CREATED)
                        .addParam(BaseServiceEventParam.SERVICE_NAME, mServiceName)
                        .addParam(BaseServiceEventParam.TIME_PARAM, duration)
                        .build()
        );
    }

    /**
     * Unlike creation and stop, the outcome is recorded here, so a failed initialization is still
     * reported with its duration and result false.
     */
    public void onServiceInitialized(long duration, boolean result) {
        mAnalyticsManager.sendMessage(
                new AnalyticsEvent.Builder(BaseServiceEventType.SERVICE_INITIALIZED)
                        .addParam(BaseServiceEventParam.SERVICE_NAME, mServiceName)
                        .addParam(BaseServiceEventParam.TIME_PARAM, duration)
                        .addParam(BaseServiceEventParam.RESULT, result)
                        .build()
        );
    }

    public void onServiceStarted(long duration, boolean result) {
        mAnalyticsManager.sendMessage(
                new AnalyticsEvent.Builder(BaseServiceEventType.SERVICE_STARTED)
                        .addParam(BaseServiceEventParam.SERVICE_NAME, mServiceName)
                        .addParam(BaseServiceEventParam.TIME_PARAM, duration)
                        .addParam(BaseServiceEventParam.RESULT, result)
                        .build()
        );
    }

    public void onServiceStopped(long duration) {
        mAnalyticsManager.sendMessage(
                new AnalyticsEvent.Builder(BaseServiceEventType.SERVICE_STOPPED)
                        .addParam(BaseServiceEventParam.SERVICE_NAME, mServiceName)
                        .addParam(BaseServiceEventParam.TIME_PARAM, duration)
                        .build()
        );
    }

    /**
     * Carries no duration, only the service name, since destruction is reported as a single point
     * in time.
     */
    public void onServiceDestroyed() {
        mAnalyticsManager.sendMessage(
                new AnalyticsEvent.Builder(BaseServiceEventType.SERVICE_DESTROYED)
                        .addParam(BaseServiceEventParam.SERVICE_NAME, mServiceName)
                        .build()
        );
    }
}
