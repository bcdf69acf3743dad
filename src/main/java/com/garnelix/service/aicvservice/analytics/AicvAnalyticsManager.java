package com.garnelix.service.aicvservice.analytics;

import androidx.annotation.NonNull;

import com.garnelix.service.models.aicv.AICVExecutionMode;
import com.garnelix.service.models.aicv.AICVPersonCounterMode;

/**
 * Interface for sending analytics events from the Aicv service.
 */
public interface AicvAnalyticsManager {
    /**
     * Analytic event notification for managing the VF unavailable state
     */
    default void onVfUnavailable() {}

    /**
     * Analytic event notification for managing a change of the Person Counter Mode.
     *
     * @param mode {@link com.garnelix.service.models.aicv.AICVPersonCounterMode}
     */
    default void onPersonCounterModeChanged(@NonNull final AICVPersonCounterMode mode){}

    /**
     * Analytic event notification for managing a change of the Execution mode.
     *
     * @param executionMode {@link AICVExecutionMode}
     */
    default void onExecutionModeChanged(@NonNull final AICVExecutionMode executionMode){}

    /**
     * Analytic event notification for managing a change of the Person Counter average count.
     *
     * @param averagePeopleCount The average number of people.
     */
    default void onPersonCounterAverageCountChanged(final int averagePeopleCount){}

    /**
     * Analytic event notification for managing the capture state.
     */
    default void onVfCaptureFailed(){}

    /**
     * Analytic event notification for managing the Cv Service connected state.
     */
    default void onCvServiceCrash(){}

    /**
     * Analytic event notification for managing the mainstream state
     * @param isStarted whether the mainstream has started
     */
    default void onMainstreamStateChanged(boolean isStarted){}

    /**
     * Analytic event notification for managing the home key
     */
    default void onHomeButtonPressed(){}

    /**
     * Analytic event notification for managing the PTZ status
     */
    default void onPtzValueChanged(){}
}
