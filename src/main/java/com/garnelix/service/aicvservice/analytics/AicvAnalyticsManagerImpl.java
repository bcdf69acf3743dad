/*
 * Turns AICV service notifications into analytics events sent through the AnalyticsManager. Mode
 * changes, average counts, VF failures and CV crashes are built and sent here directly.
 * Mainstream, home-button and PTZ notifications go to an AicvStateTracker, which measures
 * reframing time per execution mode. An execution mode change first rebuilds that tracker and then
 * sends its own event.
 */
package com.garnelix.service.aicvservice.analytics;

import androidx.annotation.NonNull;

import com.garnelix.service.aicvservice.AicvServiceConfiguration;
import com.garnelix.service.models.aicv.AICVExecutionMode;
import com.garnelix.service.models.aicv.AICVPersonCounterMode;
import com.garnelix.service.utils.analytics.AnalyticsEvent;
import com.garnelix.service.utils.analytics.AnalyticsManager;

import java.util.concurrent.atomic.AtomicInteger;

public class AicvAnalyticsManagerImpl implements AicvAnalyticsManager {

    /**
     * These counters are static, so every instance in the process adds to the same two counts.
     * Because the code uses incrementAndGet, the first report carries 1, the second 2, and so on.
     */
    private final static AtomicInteger mFrameCaptureFailedCount = new AtomicInteger(0);
    private final static AtomicInteger mCvCrashCountSinceBoot = new AtomicInteger(0);

    @NonNull
    private final AnalyticsManager mAnalyticsManager;
    @NonNull
    private AicvStateTracker mAicvTracker;

    public AicvAnalyticsManagerImpl(@NonNull final AnalyticsManager analyticsManager,
                                    @NonNull final AicvServiceConfiguration serviceConfiguration) {
        mAnalyticsManager = analyticsManager;
        // The anonymous provider keeps the default now(), so all tracker timing uses elapsed
        // realtime in milliseconds.
        mAicvTracker = new AicvStateTracker(analyticsManager, serviceConfiguration, new ElapsedTimestampProvider() {});
    }

    @Override
    public void onVfUnavailable() {
        mAnalyticsManager.sendMessage(new AnalyticsEvent.Builder(AicvEventType.AICV_VF_UNAVAILABLE)
                .build());
    }

    @Override
    public void onPersonCounterModeChanged(@NonNull final AICVPersonCounterMode mode) {
        mAnalyticsManager.sendMessage(
                new AnalyticsEvent.Builder(AicvEventType.AICV_PERSON_COUNTER_MODE_CHANGED)
                .addParam(AicvEventParam.PERSON_COUNTER_MODE, mode.name())
                .build());
    }

    @Override
    public void onExecutionModeChanged(@NonNull AICVExecutionMode executionMode) {
        // The tracker reads the new mode from the service configuration, not from executionMode.
        // The configuration must therefore already hold the new mode when this is called.
        mAicvTracker.onExecutionModeChanged();
        mAnalyticsManager.sendMessage(
                new AnalyticsEvent.Builder(AicvEventType.AICV_EXECUTION_MODE_CHANGED)
                        .addParam(AicvEventParam.EXECUTION_MODE, executionMode.name())
                        .build());
    }

    @Override
    public void onPersonCounterAverageCountChanged(int averagePeopleCount) {
        mAnalyticsManager.sendMessage(
                new AnalyticsEvent.Builder(AicvEventType.AICV_AVERAGE_PEOPLE_COUNT_CHANGED)
                        .addParam(AicvEventParam.AVERAGE_PERSON_COUNT, averagePeopleCount)
                        .build());
    }

    @Override
    public void onVfCaptureFailed() {
        mAnalyticsManager.sendMessage(
                new AnalyticsEvent.Builder(AicvEventType.AICV_FAILED_TO_GET_FRAME_FROM_VF)
                        .addParam(AicvEventParam.FRAME_CAPTURE_FAILURE_COUNT_SINCE_BOOT,
                                mFrameCaptureFailedCount.incrementAndGet())
                        .build());
    }

    @Override
    public void onCvServiceCrash() {
        mAnalyticsManager.sendMessage(new AnalyticsEvent.Builder(AicvEventType.AICV_CV_SERVICE_CRASHED)
                .addParam(AicvEventParam.CV_SERVICE_CRASH_COUNT_SINCE_BOOT,
                        mCvCrashCountSinceBoot.incrementAndGet())
                .build());
    }

    @Override
    public void onMainstreamStateChanged(boolean isStarted) {
        // No event is built here, because the tracker sends the mainstream started or stopped
        // event itself.
        mAicvTracker.onMainStreamStateChanged(isStarted);
    }

    @Override
    public void onHomeButtonPressed() {
        mAicvTracker.onHomeButtonPressed();
    }

    @Override
    public void onPtzValueChanged() {
        // A PTZ change reaches the tracker state as onPaused, which pauses the continuous
        // reframing clock.
        mAicvTracker.onPtzValueChanged();
    }
}
