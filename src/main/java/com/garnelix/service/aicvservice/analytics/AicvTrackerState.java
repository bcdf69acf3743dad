package com.garnelix.service.aicvservice.analytics;

/**
 * Every method defaults to a no-op, so a state overrides only the events it tracks.
 */
public interface AicvTrackerState {
    default void onMainStreamStateChanged(boolean isStarted) {}

    default void onHomeButtonPressed() {}

    default void onPaused() {}
}
