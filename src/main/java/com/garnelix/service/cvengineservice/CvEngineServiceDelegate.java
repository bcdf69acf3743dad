/*
 * Java side of the native "aicv" CV engine, which is loaded when the class initializes and reached
 * through the native methods declared here. It stores state for the engine to use: the mainstream
 * resolution, the cached-controls choice made at start, and the FrameGetterFactory passed to
 * nativeStart. Its package-private on... methods send engine events to all registered
 * ICVEngineServiceListener objects. Its create...Control methods build pan/tilt, zoom and
 * mainstream controls on the shared PtzfServiceManager. Test frames are injected by installing a
 * SimpleFrameGetter override on the factory once; later test frames only replace the frame it
 * holds.
 */
package com.garnelix.service.cvengineservice;

import android.util.Log;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garnelix.service.baseservice.ServiceListenersDelegate;
import com.garnelix.service.cvengineservice.controls.CachedPanTiltControl;
import com.garnelix.service.cvengineservice.controls.CachedZoomControl;
import com.garnelix.service.cvengineservice.controls.MainStreamControl;
import com.garnelix.service.cvengineservice.controls.PanTiltControl;
import com.garnelix.service.cvengineservice.controls.ZoomControl;
import com.garnelix.service.cvengineservice.framegetter.FrameGetterFactory;
import com.garnelix.service.cvengineservice.framegetter.SimpleFrameGetter;
import com.garnelix.service.cvengineservice.utils.UnitsUtils;
import com.garnelix.service.models.ptzf.PtzData;
import com.garnelix.service.models.ptzf.PtzfRange;
import com.garnelix.service.models.ptzf.PtzfType;
import com.garnelix.service.models.video.IpcFrame;
import com.garnelix.service.ptzfservice.PtzfServiceManager;
import com.garnelix.service.utils.log.Logger;
import com.garnelix.service.utils.log.LoggerManager;

import java.util.concurrent.atomic.AtomicReference;

public class CvEngineServiceDelegate implements MainStreamControl.MainstreamResolutionProvider {
    private static final String TAG = CVEngineService.MODULE_TAG + CvEngineServiceDelegate.class.getSimpleName();
    private static final Logger LOGGER = LoggerManager.getDefault().getLogger(TAG);
    private final ServiceListenersDelegate<ICVEngineServiceListener> mListenersDelegate = new ServiceListenersDelegate<>(TAG);
    /**
     * One factory for the delegate's whole life, passed to every nativeStart, so a frame-getter
     * override set on it also applies to later starts.
     */
    private final FrameGetterFactory mFrameGetterFactory = new FrameGetterFactory();
    /**
     * Null until the first test frame; this class never clears it again afterwards.
     */
    private AtomicReference<SimpleFrameGetter> mSimpleFrameGetterOverride = new AtomicReference<>();
    /**
     * Resolution defaults to 1920x1080 until setCurrentMainstreamResolution is called; the fields
     * are volatile because they are set through Binder calls and may be read on another thread.
     */
    private volatile int mMainstreamHeight = FULL_HD_HEIGHT;
    private volatile int mMainstreamWidth = FULL_HD_WIDTH;
    /**
     * Recorded by start and read by the create...Control methods to pick cached or direct
     * controls.
     */
    private volatile boolean mShouldUseCachedControls;
    @NonNull
    private final PtzfServiceManager mPtzfServiceManager;

    static {
        // Loads the native library once, when the class initializes; if loading fails, an
        // UnsatisfiedLinkError is thrown there.
        System.loadLibrary("aicv");
    }

    public CvEngineServiceDelegate(@NonNull PtzfServiceManager ptzfServiceManager) {
        mPtzfServiceManager = ptzfServiceManager;
    }

    native boolean init(@NonNull String libCacheDirectoryPath);

    private native int nativeStart(@NonNull FrameGetterFactory frameGetterFactory, int executionMode, int personCounterMode);

    native void stop();

    native boolean isStarted();

    native void setPersonCounterMode(int mode);

    native int getPersonCounterMode();

    native int getPersonCountAverage();

    native int getPersonCountInstant();

    native void notifyMainstreamStart();

    native void notifyMainstreamStop();
    native void notifyActivationRequested();
    native void notifyPause();

    native void setExecutionMode(int executionMode);

    native int getExecutionMode();

    native void setCosmeticCenter(float pan, float tilt);

    /**
     * This native overload takes pan and tilt in degrees plus a zoom ratio; the public overload
     * taking PtzData does the conversion.
     */
    native void setHomePosition(float pan, float tilt, float zoom);

    native boolean recordVf(@NonNull String filename, float fps, float durationSec, @IntRange(from = 0, to = 100) int qualityPercentage);

    public void registerListener(@Nullable ICVEngineServiceListener listener) {
        mListenersDelegate.registerListener(listener);
    }

    public void unregisterListener(@Nullable ICVEngineServiceListener listener) {
        mListenersDelegate.unregisterListener(listener);
    }

    public int start(boolean shouldUseCachedControls, int executionMode, int personCounterMode) {
        // The flag is stored before nativeStart, so any control created from this point on uses
        // the requested kind.
        mShouldUseCachedControls = shouldUseCachedControls;
        return nativeStart(mFrameGetterFactory, executionMode, personCounterMode);
    }

    // Returns the current mainstream resolution as {width, height}.
    @Override
    @NonNull
    public int[] getCurrentMainstreamResolution() {
        return new int[]{mMainstreamWidth, mMainstreamHeight};
    }

    /**
     * The arguments come in height, width order, while the getter above returns width first.
     */
    public void setCurrentMainstreamResolution(int height, int width) {
        mMainstreamWidth = width;
        mMainstreamHeight = height;
    }

    /**
     * Returns true only when this call installs the override while the engine is running. For
     * example, a first test frame during a run returns true, and a second one returns false and
     * just replaces the frame.
     */
    public boolean setVfFrameForTest(@Nullable IpcFrame frame) {
        if (frame == null) {
            Log.e(TAG, "setVfFrameForTest() frame = null");
            return false;
        }

        boolean shouldRestartCvEngine = false;

        SimpleFrameGetter currentFrameGetterOverride = mSimpleFrameGetterOverride.get();
        if (currentFrameGetterOverride == null) {
            if (isStarted()) {
                Log.w(TAG, "CV is running. Restarting CV engine is required to apply test frame");
                shouldRestartCvEngine = true;
            }
            // The override is created and registered with the factory only once; later calls reuse
            // it.
            mSimpleFrameGetterOverride.set(currentFrameGetterOverride = new SimpleFrameGetter());
            mFrameGetterFactory.setVfFrameGetterOverride(currentFrameGetterOverride);
        }

        // Always update the test frame, also when the override already exists
        currentFrameGetterOverride.setFrame(frame);

        return shouldRestartCvEngine;
    }

    void onPersonAverageCountChanged(int averagePeopleCount) {
        LOGGER.traceMethodCall("averagePeopleCount", averagePeopleCount);
        mListenersDelegate.notifyListeners(listener -> listener.onPersonAverageCounterUpdated(averagePeopleCount));
    }

    void onPersonInstantCountChanged(int instantPeopleCount) {
        LOGGER.traceMethodCall("instantPeopleCount", instantPeopleCount);
        mListenersDelegate.notifyListeners(listener -> listener.onPersonInstantCounterUpdated(instantPeopleCount));
    }

    void onMainStreamStateChanged(boolean isStarted) {
        LOGGER.traceMethodCall("isStarted", isStarted);
        mListenersDelegate.notifyListeners(listener -> listener.onMainStreamStateChanged(isStarted));
    }

    void onRuntimeError(@Nullable String message) {
        LOGGER.traceMethodCall("message", message);
        mListenersDelegate.notifyListeners(listener -> listener.onRuntimeError(message));
    }

    void onVfCaptureFailed() {
        LOGGER.traceMethodCall();
        mListenersDelegate.notifyListeners(listener -> listener.onVfCaptureFailed());
    }

    /**
     * Each call creates a new MainStreamControl, which reads its resolution from this delegate.
     */
    @NonNull
    MainStreamControl createMainStreamControl() {
        return new MainStreamControl(mPtzfServiceManager, this);
    }

    @NonNull
    PanTiltControl createPanTiltControl() {
        // Cached variants are returned only when start was last called with
        // shouldUseCachedControls set.
        if (mShouldUseCachedControls) {
            return new CachedPanTiltControl(mPtzfServiceManager);
        }
        return new PanTiltControl(mPtzfServiceManager);

    }

    @NonNull
    ZoomControl createZoomControl() {
        if (mShouldUseCachedControls) {
            return new CachedZoomControl(mPtzfServiceManager);
        }
        return new ZoomControl(mPtzfServiceManager);
    }

    /**
     * Unlike the other event methods, this one sends the result to listeners without a trace log.
     */
    void onVfRecordingCompleted(int result) {
        mListenersDelegate.notifyListeners(listener -> listener.onVfRecordingCompleted(result));
    }
    public void setHomePosition(@Nullable PtzData ptzData) {
        // A null position is ignored, and the engine's home position is left unchanged.
        if (ptzData == null) {
            return;
        }

        int minRawZoom;
        // The minimum raw zoom from PTZF is the divisor that turns raw zoom into a ratio. For
        // example, a raw zoom of 250 with a minimum of 100 gives 2.5.
        PtzfRange range = mPtzfServiceManager.getRange(PtzfType.Zoom);
        if (range != null) {
            minRawZoom = range.getMin();
        }
        else {
            Log.e(TAG, "setHomePosition() Received null range from PTZF service. Using 100 as minRawZoom");
            // When PTZF gives no range, 100 is used as the minimum, so the same raw zoom of 250
            // still becomes 2.5.
            minRawZoom = 100;
        }


        // Pan and tilt are converted to degrees by the same helper that start uses for the
        // cosmetic center.
        setHomePosition(UnitsUtils.toDegree(ptzData.getPan()),
                UnitsUtils.toDegree(ptzData.getTilt()),
                (float) ptzData.getZoom() / minRawZoom);
   }

    /**
     * Full HD size used as the initial mainstream resolution.
     */
    private final static int FULL_HD_HEIGHT = 1080;
    private final static int FULL_HD_WIDTH = 1920;
}
