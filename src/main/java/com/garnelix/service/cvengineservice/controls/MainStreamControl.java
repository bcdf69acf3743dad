/*
 * Answers two questions for the CV engine about the main video stream: what its current resolution
 * is and whether the camera is in motion. Resolution is delegated to an injected provider, and
 * motion is read from the PTZF service's current speed report.
 */
package com.garnelix.service.cvengineservice.controls;

import androidx.annotation.NonNull;

import com.garnelix.service.models.ptzf.PtzfData;
import com.garnelix.service.ptzfservice.PtzfServiceManager;

public class MainStreamControl {
    @NonNull
    private final PtzfServiceManager mPtzfServiceManager;
    @NonNull
    private final MainstreamResolutionProvider mResolutionProvider;

    public MainStreamControl(@NonNull PtzfServiceManager ptzfServiceManager,
                             @NonNull MainstreamResolutionProvider resolutionProvider) {
        mPtzfServiceManager = ptzfServiceManager;
        mResolutionProvider = resolutionProvider;
    }

    /**
     * The result comes from the provider on every call and is not stored here.
     */
    int[] getMainstreamResolution() {
        return mResolutionProvider.getCurrentMainstreamResolution();
    }

    boolean isCameraMoving() {
        PtzfData speed = mPtzfServiceManager.getMotion();
        // When the service has no motion data, the camera is reported as not moving.
        if (speed == null) {
            return false;
        }

        // Any nonzero pan, tilt or zoom speed, of either sign, counts as moving.
        return speed.getPan() != 0 || speed.getTilt() != 0 || speed.getZoom() != 0;
    }

    public interface MainstreamResolutionProvider {
        @NonNull
        int[] getCurrentMainstreamResolution();
    }
}
