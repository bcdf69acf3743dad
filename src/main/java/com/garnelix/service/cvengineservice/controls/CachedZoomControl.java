/*
 * Wraps ZoomControl so zoom reads are served from a cache instead of querying the PTZF service on
 * every call. The cache is given the parent's uncached get as its source and a 5-second lifetime.
 * set stores the scale factor the parent actually commanded. A PTZF listener registered in the
 * constructor calls update on the cache when the zoom motor goes from moving to stopped. onDestroy
 * unregisters that listener.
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

public class CachedZoomControl extends ZoomControl {
    private static final String TAG = "Logi_CVEngine_" + CachedZoomControl.class.getSimpleName();
    /**
     * 5 seconds, i.e. 5000 ms, used as the zoom cache's lifetime.
     */
    private static final long CACHE_MAX_LIFETIME_MILLS = TimeUnit.SECONDS.toMillis(5);
    private static final Logger LOGGER = LoggerManager.getDefault().getLogger(TAG);

    @NonNull
    private final IPtzfServiceListener mPtzfServiceListener;
    @NonNull
    private final CachedValue<Float> mCachedZoom;
    @NonNull
    private final AtomicBoolean mIsZoomMotorMoving = new AtomicBoolean(false);

    public CachedZoomControl(@NonNull PtzfServiceManager ptzfServiceManager) {
        super(ptzfServiceManager);

        mPtzfServiceListener = new PtzfServiceListenerStub() {
            @Override
            public void onUpdate(PtzfData motion) {
                // A null report is logged and ignored, leaving the moving flag and the cache
                // untouched.
                if (motion == null) {
                    Log.e(TAG, "PTZF service provided us with motion = null");
                    return;
                }

                onMotorsStatusUpdated(motion);
            }
        };

        // super.get is the live service read; this class's own get would read the cache itself.
        mCachedZoom = new CachedValue<>(() -> super.get(), CACHE_MAX_LIFETIME_MILLS);

        // Registered only after the cache exists, so an immediate report cannot reach an unset
        // cache.
        ptzfServiceManager.registerListener(mPtzfServiceListener);
    }

    @Override
    float set(float zoomFactor) {
        LOGGER.traceMethodCall("zoomFactor", zoomFactor);

        // The parent rounds the raw zoom to the motor resolution, so the cached and returned value
        // is the factor actually commanded, not the one requested.
        return mCachedZoom.set(super.set(zoomFactor));
    }

    @Override
    float get() {
        return mCachedZoom.get();
    }

    /**
     * Synchronized so concurrent reports cannot interleave between reading the previous flag and
     * storing the new one.
     */
    private synchronized void onMotorsStatusUpdated(@NonNull PtzfData speed) {
        boolean isZoomMotorMoving = speed.getZoom() > 0;

        // Updates only on the edge from moving to stopped; two stopped reports in a row do
        // nothing.
        if (!isZoomMotorMoving && mIsZoomMotorMoving.get()) {
            mCachedZoom.update();
        }

        mIsZoomMotorMoving.set(isZoomMotorMoving);
    }

    @Override
    void onDestroy() {
        super.onDestroy();

        // Stops service callbacks reaching this control after it is destroyed.
        getPtzfServiceManager().unregisterListener(mPtzfServiceListener);
    }
}
