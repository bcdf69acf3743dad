/*
 * Default behaviour for a mainstream resolution source: device-mode changes and destroy do
 * nothing, and the resolution reported is zero.
 */
package com.garnelix.service.aicvservice;

import androidx.annotation.NonNull;

import com.garnelix.service.models.mode.DeviceMode;

public interface MainstreamResolutionProvider {

    default void onDeviceModeChanged(@NonNull DeviceMode deviceMode) {
        // default no op
    }

    @NonNull
    default Resolution getResolution() {
        return Resolution.ZERO_RESOLUTION;
    }

    default void destroy() {
        // default no op
    }
}
