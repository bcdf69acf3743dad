/*
 * Converts between the degrees callers use and the integer units of the PTZF service for pan and
 * tilt. The constructor reads each axis's range once and keeps its limits in degrees and its
 * resolution. It throws if either range is missing. set converts the requested angles and snaps
 * each one with the axis resolution. It sends both together as one absolute position tagged with
 * the AICV input and returns the angles that were sent. Reads of the current position query the
 * service on every call.
 */
package com.garnelix.service.cvengineservice.controls;

import androidx.annotation.NonNull;

import com.garnelix.service.cvengineservice.utils.UnitsUtils;
import com.garnelix.service.models.ptzf.PtData;
import com.garnelix.service.models.ptzf.PtzfInput;
import com.garnelix.service.models.ptzf.PtzfRange;
import com.garnelix.service.models.ptzf.PtzfType;
import com.garnelix.service.ptzfservice.PtzfServiceManager;

public class PanTiltControl {
    private static final float DEFAULT_PAN_DEGREE = 0;
    private static final float DEFAULT_TILT_DEGREE = 0;

    @NonNull
    private final PtzfServiceManager mPtzfServiceManager;

    private int mPanResolution;
    private int mTiltResolution;
    private float mMaxPanDegree;
    private float mMinPanDegree;
    private float mMaxTiltDegree;
    private float mMinTiltDegree;

    public PanTiltControl(@NonNull PtzfServiceManager ptzfServiceManager) {
        mPtzfServiceManager = ptzfServiceManager;

        PtzfRange panRange = ptzfServiceManager.getRange(PtzfType.Pan);
        // A missing range aborts construction, so a control never exists without known pan limits.
        if (panRange == null) throw new NullPointerException("panRange = null");

        // The limits are converted to degrees once here; a later range change in the service is
        // not picked up.
        mMaxPanDegree = UnitsUtils.toDegree(panRange.getMax());
        mMinPanDegree = UnitsUtils.toDegree(panRange.getMin());
        mPanResolution = panRange.getResolution();

        PtzfRange tiltRange = ptzfServiceManager.getRange(PtzfType.Tilt);
        if (tiltRange == null) throw new NullPointerException("tiltRange = null");

        mMaxTiltDegree = UnitsUtils.toDegree(tiltRange.getMax());
        mMinTiltDegree = UnitsUtils.toDegree(tiltRange.getMin());
        mTiltResolution = tiltRange.getResolution();
    }

    /**
     * @return {new_pan_degree, new_tilt_degree}
     */
    float[] set(float pan, float tilt) {
        // Each angle is converted to the service unit and passed through getBestApproximation with
        // that axis's resolution, so the value sent can differ from the request.
        int arcSecondsPan = UnitsUtils.getBestApproximation(UnitsUtils.toArcSeconds(pan), mPanResolution);
        int arcSecondsTilt = UnitsUtils.getBestApproximation(UnitsUtils.toArcSeconds(tilt), mTiltResolution);

        PtData.Builder position = new PtData.Builder();
        position.setPan(arcSecondsPan);
        position.setTilt(arcSecondsTilt);

        // Pan and tilt go out in one PtData, so both axes are commanded together.
        mPtzfServiceManager.setAbsolutePt(PtzfInput.AICV, position.build());

        // Returns the sent integers converted back to degrees, so callers such as
        // CachedPanTiltControl see the position actually commanded.
        return new float[]{UnitsUtils.toDegree(arcSecondsPan), UnitsUtils.toDegree(arcSecondsTilt)};
    }

    @NonNull
    protected PtzfServiceManager getPtzfServiceManager() {
        return mPtzfServiceManager;
    }

    float getPan() {
        // Live service read on each call; CachedPanTiltControl overrides this to serve a cached
        // value.
        return UnitsUtils.toDegree(mPtzfServiceManager.getAbsolute(PtzfType.Pan));
    }

    float getTilt() {
        return UnitsUtils.toDegree(mPtzfServiceManager.getAbsolute(PtzfType.Tilt));
    }

    float getMaxPan() {
        return mMaxPanDegree;
    }

    float getMaxTilt() {
        return mMaxTiltDegree;
    }

    float getMinPan() {
        return mMinPanDegree;
    }

    float getMinTilt() {
        return mMinTiltDegree;
    }

    float getDefaultPan() {
        // The defaults are fixed at 0 degrees and do not depend on the axis range.
        return DEFAULT_PAN_DEGREE;
    }

    float getDefaultTilt() {
        return DEFAULT_TILT_DEGREE;
    }

    /**
     * No-op here; subclasses override it to unregister what they registered.
     */
    void onDestroy() {
    }
}
