package com.garnelix.service.aicvservice;

import android.os.IBinder;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Events that pause or resume AICV. Every method has a no-op default, so an implementor overrides
 * only what it handles; requestResume then reports no resume.
 */
public interface AicvPauseController {
    /**
     * Should be called when the mainstream is started
     */
    default void onMainstreamStarted() {
    }

    /**
     * Update pause state and store pause token
     * @param token should be linked to death
     */
    default void requestPause(@NonNull IBinder token) {
    }

    /**
     * Remove pause token and change pause state to resume
     * @param token token which was used to pause AICV
     * @return true if AICV was resumed
     */
    default boolean requestResume(@Nullable IBinder token) {
        return false;
    }

    /**
     * Should be called when the home button is pressed
     */
    default void onHomeButtonPressed() {
    }

    /**
     * Should be called when PTZ position is changed
     */
    default void onPtzPositionChanged() {
    }
}
