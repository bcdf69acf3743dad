/*
 * Expresses zoom as a scale factor relative to the minimum raw zoom of the PTZF service, so the
 * minimum raw position is factor 1. The constructor reads the zoom range once and fails if it is
 * missing. set scales the factor to a raw value, snaps it with the range resolution, sends it as
 * an absolute zoom tagged with the AICV input and returns the factor actually sent.
 */
package com.garnelix.service.cvengineservice.controls;

import androidx.annotation.NonNull;

import com.garnelix.service.cvengineservice.utils.UnitsUtils;
import com.garnelix.service.models.ptzf.PtzfInput;
import com.garnelix.service.models.ptzf.PtzfRange;
import com.garnelix.service.models.ptzf.PtzfType;
import com.garnelix.service.ptzfservice.PtzfServiceManager;

public class ZoomControl {
    private static final float MIN_ZOOM_SCALE_FACTOR = 1;
    private static final float DEFAULT_ZOOM_SCALE_FACTOR = 1;

    @NonNull
    private final PtzfServiceManager mPtzfServiceManager;

    private int mZoomResolution;
    /**
     * Raw value (not float, but integer ptzf)
     */
    private int mMinRawZoom;
    private float mMaxZoomScaleFactor;

    public ZoomControl(@NonNull PtzfServiceManager ptzfServiceManager) {
        mPtzfServiceManager = ptzfServiceManager;

        PtzfRange zoomRange = ptzfServiceManager.getRange(PtzfType.Zoom);
        if (zoomRange == null) throw new NullPointerException("zoomRange = null");

        mMinRawZoom = zoomRange.getMin();
        // With e.g. raw min 100 and max 500, the maximum factor is 500 / 100 = 5.0.
        mMaxZoomScaleFactor = (float) zoomRange.getMax() / mMinRawZoom;
        mZoomResolution = zoomRange.getResolution();
    }

    @NonNull
    protected PtzfServiceManager getPtzfServiceManager() {
        return mPtzfServiceManager;
    }

    float set(float zoomFactor) {
        // With e.g. raw min 100, a factor of 2.0 gives 200 before getBestApproximation applies the
        // resolution.
        int rawZoom = UnitsUtils.getBestApproximation(mMinRawZoom * zoomFactor, mZoomResolution);
        mPtzfServiceManager.setAbsolute(PtzfInput.AICV, PtzfType.Zoom, rawZoom);

        // The sent raw value is converted back to a factor, so the caller learns the zoom actually
        // commanded.
        return ((float) rawZoom) / mMinRawZoom;
    }

    float get() {
        // Live service read on each call, divided by the raw minimum.
        return ((float) mPtzfServiceManager.getAbsolute(PtzfType.Zoom)) / mMinRawZoom;
    }

    float getMaxZoom() {
        return mMaxZoomScaleFactor;
    }

    float getMinZoom() {
        // The minimum and default are both fixed at factor 1, the raw minimum, regardless of the
        // range.
        return MIN_ZOOM_SCALE_FACTOR;
    }

    float getDefaultZoom() {
        return DEFAULT_ZOOM_SCALE_FACTOR;
    }

    void onDestroy() {
    }
}
