/*
 * Callbacks the pause controller uses to read the execution mode, apply pause or resume, and
 * report state.
 */
package com.garnelix.service.aicvservice;

import androidx.annotation.NonNull;

import com.garnelix.service.models.aicv.AICVExecutionMode;

public interface AicvPauseControllerDelegate {
    @NonNull
    AICVExecutionMode getCurrentExecutionMode();

    void doPause();

    void doResume();

    void onPauseStateUpdated(boolean aicvPaused);
}
