/*
 * Configuration contract for the AICV service. Every setter defaults to a no-op, and every getter
 * defaults to a disabled, not-started, unpaused state, so an implementation overrides only what it
 * supports.
 */
package com.garnelix.service.aicvservice;

import androidx.annotation.NonNull;

import com.garnelix.service.models.aicv.AICVExecutionMode;
import com.garnelix.service.models.aicv.AICVPersonCounterMode;
import com.garnelix.service.models.mode.DeviceMode;

public interface AicvServiceConfiguration {
    default void onDeviceModeChanged(@NonNull final DeviceMode newMode) {
    }

    default void setExecutionMode(@NonNull final AICVExecutionMode mode) {
    }

    default void setPersonCounterMode(@NonNull final AICVPersonCounterMode mode) {
    }

    default void setPaused(boolean paused) {
    }

    default void setMainstreamStarted(boolean started) {
    }

    @NonNull
    default AICVExecutionMode getCurrentExecutionModeOrDefault() {
        // AicvServiceConfigurationImpl falls back to ROOM_WATCH instead when nothing is stored.
        return AICVExecutionMode.DISABLED;
    }

    @NonNull
    default AICVPersonCounterMode getCurrentPersonCounterModeOrDefault() {
        return AICVPersonCounterMode.DISABLED;
    }

    default boolean isMainstreamStarted() {
        return false;
    }

    default boolean isPaused() {
        return false;
    }
}
