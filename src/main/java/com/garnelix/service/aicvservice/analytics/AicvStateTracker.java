/*
 * Holds one AicvTrackerState, picked by the current execution mode, and forwards mainstream,
 * home-button and PTZ notifications to it under the object lock. On each execution mode change the
 * state is replaced with a fresh one. The fresh state is seeded from the service configuration so
 * it starts in step with the mainstream and pause status. Mainstream changes also send a started
 * or stopped event in every mode.
 */
package com.garnelix.service.aicvservice.analytics;

import androidx.annotation.NonNull;

import com.garnelix.service.aicvservice.AicvServiceConfiguration;
import com.garnelix.service.models.aicv.AICVExecutionMode;
import com.garnelix.service.utils.analytics.AnalyticsEvent;
import com.garnelix.service.utils.analytics.AnalyticsEventType;
import com.garnelix.service.utils.analytics.AnalyticsManager;

public class AicvStateTracker {
    @NonNull
    private final AnalyticsManager mManager;
    @NonNull
    private final AicvServiceConfiguration mServiceConfiguration;
    @NonNull
    private final ElapsedTimestampProvider mElapsedTimestampProvider;
    @NonNull
    private volatile AicvTrackerState mCurrentTrackerState = new AicvTrackerState() {};

    public AicvStateTracker(@NonNull final AnalyticsManager manager,
                            @NonNull final AicvServiceConfiguration serviceConfiguration,
                            @NonNull final ElapsedTimestampProvider elapsedTimestampProvider) {
        mManager = manager;
        mServiceConfiguration = serviceConfiguration;
        mElapsedTimestampProvider = elapsedTimestampProvider;
        createAndInitTrackerState();
    }

    /**
     * The old state is dropped without being told to stop. For example, switching from ROOM_WATCH
     * to MANUAL during a stream sends no continuous reframe duration for the time already
     * measured.
     */
    private synchronized void createAndInitTrackerState() {
        mCurrentTrackerState = createTrackerState(mManager, mElapsedTimestampProvider,
                mServiceConfiguration.getCurrentExecutionModeOrDefault());
        // The mainstream start is replayed before the pause. A stream that is already paused
        // therefore records no RS time until the next home-button press.
        if (mServiceConfiguration.isMainstreamStarted())
            mCurrentTrackerState.onMainStreamStateChanged(true);
        if (mServiceConfiguration.isPaused())
            mCurrentTrackerState.onPaused();
    }

    public synchronized void onMainStreamStateChanged(boolean isStarted) {
        mCurrentTrackerState.onMainStreamStateChanged(isStarted);
        // The event goes out after the state has handled the change, whatever the execution mode.
        AnalyticsEventType eventType = isStarted ? AicvEventType.AICV_MAINSTREAM_STARTED
                : AicvEventType.AICV_MAINSTREAM_STOPPED;
        mManager.sendMessage(new AnalyticsEvent.Builder(eventType).build());
    }

    public synchronized void onHomeButtonPressed() {
        mCurrentTrackerState.onHomeButtonPressed();
    }

    public synchronized void onPtzValueChanged() {
        mCurrentTrackerState.onPaused();
    }

    private AicvTrackerState createTrackerState(@NonNull final AnalyticsManager manager,
                                                @NonNull final ElapsedTimestampProvider elapsedTimestampProvider,
                                                @NonNull final AICVExecutionMode executionMode) {
        // ROOM_WATCH and RESTRICTED_AUTO share the continuous tracker, and MANUAL gets the
        // on-demand one. Every other mode gets a state that ignores all callbacks.
        switch (executionMode) {
            case ROOM_WATCH, RESTRICTED_AUTO ->
                    { return new ContinuousReframingTrackerState(manager, elapsedTimestampProvider); }
            case MANUAL -> { return new OnDemandReframingTrackerState(manager); }
            default -> { return new AicvTrackerState() {}; }
        }
    }

    /**
     * This method takes no lock itself; the lock is taken inside createAndInitTrackerState.
     */
    public void onExecutionModeChanged() {
        createAndInitTrackerState();
    }
}
