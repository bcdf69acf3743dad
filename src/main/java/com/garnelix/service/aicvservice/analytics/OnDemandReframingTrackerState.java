/*
 * Counts manual reframes in MANUAL mode. Each home-button press while the mainstream is active
 * sends one manual reframe event. The state keeps only the mainstream-active flag and ignores
 * pauses.
 */
package com.garnelix.service.aicvservice.analytics;

import androidx.annotation.NonNull;

import com.garnelix.service.utils.analytics.AnalyticsEvent;
import com.garnelix.service.utils.analytics.AnalyticsManager;

import java.util.concurrent.atomic.AtomicBoolean;

public class OnDemandReframingTrackerState implements AicvTrackerState{
    @NonNull
    private final AnalyticsManager mManager;
    private final AtomicBoolean mIsMainstreamActive = new AtomicBoolean(false);

    public OnDemandReframingTrackerState(@NonNull final AnalyticsManager manager) {
        this.mManager = manager;
    }

    @Override
    public void onMainStreamStateChanged(boolean isStarted) {
        // A repeated start or stop just sets the same value again, because no event depends on a
        // transition here.
        mIsMainstreamActive.set(isStarted);
    }

    @Override
    public void onHomeButtonPressed() {
        // Presses made while no mainstream is running send nothing.
        if (!mIsMainstreamActive.get())
            return;

        mManager.sendMessage(new AnalyticsEvent.Builder(AicvEventType.AICV_MANUAL_REFRAME_EVENT).build());
    }

    @Override
    public void onPaused() {}
}
