/*
 * Wraps PanTiltControl so pan and tilt reads are served from per-axis caches instead of querying
 * the PTZF service on every call. Each cache is given the parent's uncached getter as its source
 * and a 5-second lifetime. set stores the degrees the parent actually commanded, and a PTZF
 * listener registered in the constructor watches motor speed reports. When an axis goes from
 * moving to stopped, it calls update on that axis's cache. onDestroy must be called to unregister
 * the listener.
 */
package com.garnelix.service.cvengineservice.controls;

import android.util.Log;

import androidx.annotation.NonNull;

import com.garnelix.service.cvengineservice.utils.CachedValue;
import com.garnelix.service.models.ptzf.PtzfData;
import com.garnelix.service.ptzfservice.IPtzfServiceListener;
import com.garnelix.service.ptzfservice.PtzfServiceListenerStub;
import com.garnelix.service.ptzfservice.PtzfServiceManager;
import com.garnelix.service.utils.log.Logger;
import com.garnelix.service.utils.log.LoggerManager;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class CachedPanTiltControl extends PanTiltControl {
    private static final String TAG = "Logi_CVEngine_" + CachedPanTiltControl.class.getSimpleName();
    /**
     * 5 seconds, i.e. 5000 ms, used as the lifetime of both the pan and tilt caches.
     */
    private static final long CACHE_MAX_LIFETIME_MILLS = TimeUnit.SECONDS.toMillis(5);
    private static final Logger LOGGER = LoggerManager.getDefault().getLogger(TAG);

    @NonNull
    private final IPtzfServiceListener mPtzfServiceListener;
    @NonNull
    private final CachedValue<Float> mCachedPan;
    @NonNull
    private final CachedValue<Float> mCachedTilt;
    /**
     * Moving state from the previous speed report; used only to detect the moving-to-stopped
     * transition, not read by callers.
     */
    @NonNull
    private final AtomicBoolean mIsPanMotorMoving = new AtomicBoolean(false);
    @NonNull
    private final AtomicBoolean mIsTiltMotorMoving = new AtomicBoolean(false);

    public CachedPanTiltControl(@NonNull PtzfServiceManager ptzfServiceManager) {
        super(ptzfServiceManager);

        mPtzfServiceListener = new PtzfServiceListenerStub() {
            @Override
            public void onUpdate(PtzfData motion) {
                // A null report is logged and ignored, so the stored moving flags and the caches
                // stay unchanged.
                if (motion == null) {
                    Log.e(TAG, "PTZF service provided us with motion = null");
                    return;
                }

                onMotorsStatusUpdated(motion);
            }
        };

        // The lambdas call super.getPan and super.getTilt, the live service reads, because this
        // class's own getPan and getTilt would read the cache itself.
        mCachedPan = new CachedValue<>(() -> super.getPan(), CACHE_MAX_LIFETIME_MILLS);
        mCachedTilt = new CachedValue<>(() -> super.getTilt(), CACHE_MAX_LIFETIME_MILLS);

        // Registration happens last, after both caches are assigned, so a report arriving
        // immediately cannot reach onMotorsStatusUpdated with unset caches.
        ptzfServiceManager.registerListener(mPtzfServiceListener);
    }

    @Override
    float[] set(float pan, float tilt) {
        LOGGER.traceMethodCall("pan", pan, "tilt", tilt);

        // The parent rounds the request to the motor resolution, so the caches store the degrees
        // actually commanded, not the values requested.
        float[] result = super.set(pan, tilt);
        mCachedPan.set(result[0]);
        mCachedTilt.set(result[1]);

        return result;
    }

    @Override
    float getPan() {
        return mCachedPan.get();
    }

    @Override
    float getTilt() {
        return mCachedTilt.get();
    }

    /**
     * Synchronized so two reports cannot interleave between reading the previous moving flags and
     * storing the new ones.
     */
    private synchronized void onMotorsStatusUpdated(@NonNull PtzfData speed) {
        // Only a strictly positive speed counts as moving; zero or a negative value is treated as
        // stopped.
        boolean isPanMotorMoving = speed.getPan() > 0;
        boolean isTiltMotorMoving = speed.getTilt() > 0;

        // The cache is updated only on the edge: if the previous report had pan moving and this
        // one has speed 0, update runs; if both reports show 0, nothing happens.
        if (!isPanMotorMoving && mIsPanMotorMoving.get()) {
            mCachedPan.update();
        }

        if (!isTiltMotorMoving && mIsTiltMotorMoving.get()) {
            mCachedTilt.update();
        }

        // The flags are stored after the comparisons so the next report is compared against this
        // one.
        mIsPanMotorMoving.set(isPanMotorMoving);
        mIsTiltMotorMoving.set(isTiltMotorMoving);
    }

    @Override
    void onDestroy() {
        super.onDestroy();

        // Without this the service would keep calling the listener, and through it these caches,
        // after the control is destroyed.
        getPtzfServiceManager().unregisterListener(mPtzfServiceListener);
    }
}
