/*
 * Coordinates the AICV feature: it stores the execution mode, person-counter mode, pause state and
 * mainstream state, forwards them to a separately bound CV engine service, and relays engine
 * callbacks to registered listeners and analytics. start() replaces the placeholder configuration,
 * pause controller, resolution provider and analytics objects with working ones, then binds the
 * engine service and starts the engine. stop() puts the placeholders back and, when the engine may
 * run, stops it and unbinds. Engine runtime errors and service crashes go to an error handler,
 * which calls back into this class to start, stop or restart the engine service. Most engine calls
 * are skipped when canRunEngine() says no.
 */
package com.garnelix.service.aicvservice;

import android.content.Context;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garnelix.service.aicvservice.analytics.AicvAnalyticsManager;
import com.garnelix.service.aicvservice.analytics.AicvAnalyticsManagerImpl;
import com.garnelix.service.aicvservice.errorhandling.AicvErrorHandler;
import com.garnelix.service.baseservice.ServiceListenersDelegate;
import com.garnelix.service.configuration.ServiceConfiguration;
import com.garnelix.service.cvengineservice.CVEngineService;
import com.garnelix.service.cvengineservice.CVEngineServiceManager;
import com.garnelix.service.cvengineservice.ICVEngineServiceListener;
import com.garnelix.service.models.aicv.AICVExecutionMode;
import com.garnelix.service.models.aicv.AICVPersonCounterMode;
import com.garnelix.service.models.aicv.CVStartResult;
import com.garnelix.service.models.mode.DeviceMode;
import com.garnelix.service.models.ptzf.PtzfInput;
import com.garnelix.service.models.remote.PresetType;
import com.garnelix.service.models.video.IpcFrame;
import com.garnelix.service.modeservice.ModeServiceManager;
import com.garnelix.service.remoteservice.RemoteServiceManager;
import com.garnelix.service.utils.analytics.AnalyticsManager;
import com.garnelix.service.uvcservice.UVCServiceManager;

import java.util.concurrent.atomic.AtomicBoolean;

public class AicvServiceDelegate implements ResolutionUpdateListener, AicvPauseControllerDelegate {

    private static final String TAG = "Logi_AICV_" + AicvServiceDelegate.class.getSimpleName();

    /**
     * Property names in the service configuration of AICVServiceManager; the two recovery names
     * are integer counters raised on each recovery, and the other two are booleans read by
     * shouldUseCachedControls() and canRunEngine().
     */
    private static final String PROP_SOFT_RECOVERY_COUNT = "recovery.soft.count";
    private static final String PROP_HARD_RECOVERY_COUNT = "recovery.hard.count";
    private static final String PROP_DISABLE_PTZ_CACHE = "disable-ptz-cache";
    private static final String PROP_DISABLE_ENGINE = "disable-engine";

    @NonNull
    private final Context mContext;
    @NonNull
    private final ModeServiceManager mModeServiceManager;
    @NonNull
    private final UVCServiceManager mUvcServiceManager;
    @NonNull
    private final RemoteServiceManager mRemoteServiceManager;
    @NonNull
    private final AnalyticsManager mAnalyticsManager;

    /**
     * The manager calls onCvServiceCrash when the engine service dies; restartCvService() mutes
     * that callback while it kills the process itself.
     */
    private final CVEngineServiceManager mCvEngineServiceManager = new CVEngineServiceManager(this::onCvServiceCrash);

    private final ServiceListenersDelegate<IAICVServiceListener> mListenersDelegate =
            new ServiceListenersDelegate<>(TAG);
    /**
     * True only while restartCvService() kills and unbinds the engine process, so that this
     * deliberate death is not handed to the error handler as a crash.
     */
    private final AtomicBoolean mIgnoreServiceCrash = new AtomicBoolean(false);

    /**
     * ViewFinder should be available for most cases, but it might be unavailable.
     * For such cases AICV service must show complete disabled state.
     * Commands such as setPersonCounterMode(), setExecutionMode() are ignored and getter methods (e.g
     * getExecutionMode()) return disabled.
     */
    private static final AtomicBoolean mIsViewFinderAvailable = new AtomicBoolean(true);

    /**
     * Before start() and after stop(), these four fields hold anonymous objects that use only the
     * interfaces' default methods, so the fields are never null and calls outside the started
     * window reach those defaults; volatile lets other threads see each swap.
     */
    @NonNull
    private volatile AicvServiceConfiguration mAicvConfiguration = new AicvServiceConfiguration() {
    };

    @NonNull
    private volatile MainstreamResolutionProvider mMainstreamResolutionProvider = new MainstreamResolutionProvider() {
    };

    @NonNull
    private volatile AicvPauseController mPauseController = new AicvPauseController() {
    };

    @NonNull
    private volatile AicvAnalyticsManager mAicvAnalyticsManager = new AicvAnalyticsManager() {
    };

    /**
     * Binder stub that startCvEngine() registers with the engine manager; each callback only
     * forwards to the matching private method below, on whichever thread delivers it.
     */
    private final ICVEngineServiceListener mCvEngineListener = new ICVEngineServiceListener.Stub() {

        @Override
        public void onPersonAverageCounterUpdated(int averagePeopleCount) {
            AicvServiceDelegate.this.onPersonAverageCountChanged(averagePeopleCount);
        }

        @Override
        public void onPersonInstantCounterUpdated(int instantPeopleCount) {
            AicvServiceDelegate.this.onPersonInstantCountChanged(instantPeopleCount);
        }

        @Override
        public void onMainStreamStateChanged(boolean isStarted) {
            AicvServiceDelegate.this.onMainstreamStateChanged(isStarted);
        }

        @Override
        public void onRuntimeError(String message) {
            AicvServiceDelegate.this.onRuntimeError(message);
        }

        @Override
        public void onVfCaptureFailed() {
            AicvServiceDelegate.this.onVfCaptureFailed();
        }

        @Override
        public void onVfRecordingCompleted(int status) {
            AicvServiceDelegate.this.onVfRecordingCompleted(status);
        }
    };

    /**
     * Gives the error handler its recovery actions: startEngine reruns the full start sequence and
     * updates view-finder availability through handleCvStart(), stopEngine unregisters the
     * listener and stops, and restartEngineService kills and rebinds the service process.
     */
    private final AicvErrorHandler.Delegate mAicvErrorHandlerDelegate = new AicvErrorHandler.Delegate() {

        @Override
        public boolean startEngine() {
            return handleCvStart(startCvEngine());
        }

        @Override
        public void stopEngine() {
            stopCvEngine();
        }

        @Override
        public boolean restartEngineService() {
            return AicvServiceDelegate.this.restartCvService();
        }
    };
    /**
     * Keeps one counter per recovery kind as a plain int property of the AICV configuration, where
     * AICVServiceProperties declares it.
     */
    private final AicvErrorHandler.Listener mErrorHandlerListener = new AicvErrorHandler.Listener() {
        @Override
        public void onStartSoftRecovery() {
            incrementRecoveryCount(PROP_SOFT_RECOVERY_COUNT);
        }

        @Override
        public void onStartHardRecovery() {
            incrementRecoveryCount(PROP_HARD_RECOVERY_COUNT);
        }

        // A missing property counts as 0, so the first soft recovery stores 1 and the next stores
        // 2.
        private void incrementRecoveryCount(String name) {
            ServiceConfiguration configuration = AICVServiceManager.getServiceConfiguration();
            configuration.setPropertyInt(name, configuration.getPropertyInt(name, 0) + 1);
        }
    };

    /**
     * Declared after its delegate and listener because instance field initializers run in
     * declaration order; placed above them, it would receive null for both.
     */
    private final AicvErrorHandler mAicvErrorHandler =
            new AicvErrorHandler(mAicvErrorHandlerDelegate, mErrorHandlerListener);

    /**
     * Told on the main thread that the view finder stream is missing; when null, that notification
     * is dropped.
     */
    @Nullable
    private Delegate mDelegate;

    public AicvServiceDelegate(@NonNull Context context,
                               @NonNull ModeServiceManager modeServiceManager,
                               @NonNull UVCServiceManager uvcServiceManager,
                               @NonNull RemoteServiceManager remoteServiceManager,
                               @NonNull AnalyticsManager analyticsManager) {
        this(context, modeServiceManager, uvcServiceManager, remoteServiceManager, analyticsManager, null);
    }

    public AicvServiceDelegate(@NonNull Context context,
                               @NonNull ModeServiceManager modeServiceManager,
                               @NonNull UVCServiceManager uvcServiceManager,
                               @NonNull RemoteServiceManager remoteServiceManager,
                               @NonNull AnalyticsManager analyticsManager,
                               @Nullable Delegate delegate) {
        mContext = context;
        mModeServiceManager = modeServiceManager;
        mUvcServiceManager = uvcServiceManager;
        mRemoteServiceManager = remoteServiceManager;
        mAnalyticsManager = analyticsManager;
        mDelegate = delegate;
    }

    /**
     * Always succeeds; all setup happens in start().
     */
    public boolean init() {
        return true;
    }

    public boolean start() {
        // Order matters here: the configuration must exist before the analytics manager that takes
        // it. The resolution provider registers with the UVC service and may call
        // onResolutionUpdated() back while it is being constructed.
        mAicvConfiguration = new AicvServiceConfigurationImpl(AICVServiceManager.getServiceConfiguration(), mModeServiceManager.getDeviceMode());
        mPauseController = new AicvPauseControllerImpl(this);
        mMainstreamResolutionProvider = new MainstreamResolutionProviderImpl(mUvcServiceManager, mModeServiceManager.getDeviceMode(), this);
        mAicvAnalyticsManager = new AicvAnalyticsManagerImpl(mAnalyticsManager, mAicvConfiguration);

        // When the engine may not run, start still reports success and the service works with
        // engine calls skipped; a failed bind returns false and the engine is not started.
        if (!canRunEngine()) {
            return true;
        }
        if (!bindCvService()) {
            return false;
        }

        return handleCvStart(startCvEngine());
    }

    public void stop() {
        mAicvAnalyticsManager = new AicvAnalyticsManager() {
        };
        mAicvConfiguration = new AicvServiceConfiguration() {
        };
        mPauseController = new AicvPauseController() {
        };
        // Destroyed before being replaced so that its UVC listener is unregistered; the
        // placeholders go back before the engine stops, so later callbacks reach no-op objects.
        mMainstreamResolutionProvider.destroy();
        mMainstreamResolutionProvider = new MainstreamResolutionProvider() {
        };
        if (canRunEngine()) {
            stopCvEngine();
            unbindCvService();
        }
    }

    /**
     * Starts the engine with the stored modes passed as enum ordinals, then replays state a fresh
     * engine lacks: home position, a running mainstream, a pause, and the mainstream resolution.
     * The listener is registered before start so that callbacks sent during startup already have a
     * receiver. On any result other than OK, including OK_NO_VF_STREAM, the replay is skipped, the
     * listener stays registered and the result is returned as is.
     */
    private CVStartResult startCvEngine() {
        int executionModeIndex = mAicvConfiguration.getCurrentExecutionModeOrDefault().ordinal();
        int personCounterModeIndex = mAicvConfiguration.getCurrentPersonCounterModeOrDefault().ordinal();
        mCvEngineServiceManager.registerListener(mCvEngineListener);

        CVStartResult startResult = mCvEngineServiceManager.start(shouldUseCachedControls(), executionModeIndex,
                personCounterModeIndex);
        if (startResult != CVStartResult.OK) {
            return startResult;
        }
        mCvEngineServiceManager.setHomePosition(mRemoteServiceManager.getHomePosition());

        if (mAicvConfiguration.isMainstreamStarted()) {
            mCvEngineServiceManager.notifyMainstreamStart();
        }

        if (mAicvConfiguration.isPaused()) {
            mCvEngineServiceManager.notifyPause();
        }

        Resolution mainstreamResolution = mMainstreamResolutionProvider.getResolution();
        // Height goes first, matching the (height, width) order of Resolution.
        mCvEngineServiceManager.setCurrentMainstreamResolution(mainstreamResolution.getHeight(),
                mainstreamResolution.getWidth());
        return CVStartResult.OK;
    }

    /**
     * OK_NO_VF_STREAM counts as success but marks the view finder unavailable; the flag is static,
     * so every instance sees it. Any other result sets the flag back to true and succeeds only for
     * OK, so even a failed start clears an earlier unavailable state.
     */
    private boolean handleCvStart(@NonNull CVStartResult startResult) {
        if (startResult == CVStartResult.OK_NO_VF_STREAM) {
            mIsViewFinderAvailable.set(false);
            onVfUnavailable();
            return true;
        }
        mIsViewFinderAvailable.set(true);
        return startResult == CVStartResult.OK;
    }

    /**
     * The delegate is reached through a task posted to the main thread, and the null check runs
     * when that task executes; analytics is told at once on the calling thread.
     */
    private void onVfUnavailable() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (mDelegate != null) {
                mDelegate.onVfUnavailable();
            }
        });
        mAicvAnalyticsManager.onVfUnavailable();
    }

    /**
     * Unregisters first, so this class stops receiving engine callbacks before the engine is
     * stopped.
     */
    private void stopCvEngine() {
        mCvEngineServiceManager.unregisterListener(mCvEngineListener);
        mCvEngineServiceManager.stop();
    }

    private boolean bindCvService() {
        return mCvEngineServiceManager.bind(mContext, CVEngineService.class);
    }

    public void unbindCvService() {
        mCvEngineServiceManager.unbind(mContext);
    }

    public void registerListener(@Nullable IAICVServiceListener listener) {
        mListenersDelegate.registerListener(listener);
    }

    public void unregisterListener(@Nullable IAICVServiceListener listener) {
        mListenersDelegate.unregisterListener(listener);
    }

    public void setPersonCounterMode(@Nullable AICVPersonCounterMode personCounterMode) {
        if (personCounterMode == null) {
            return;
        }
        if (!mIsViewFinderAvailable.get()) {
            Log.w(TAG, "ignoring setPersonCounterMode() since VF is unavailable");
            return;
        }
        // The mode is stored and listeners are notified even when the engine may not run; only the
        // engine call is skipped, and startCvEngine() passes the stored mode on a later start.
        mAicvConfiguration.setPersonCounterMode(personCounterMode);

        mListenersDelegate.notifyListeners(listener -> listener.onPersonCounterModeChanged(personCounterMode));

        if (canRunEngine()) {
            // The engine receives the enum ordinal, and onDeviceModeChanged() maps it back with
            // fromIndex, so reordering AICVPersonCounterMode changes the values the engine sees.
            mCvEngineServiceManager.setPersonCounterMode(personCounterMode.ordinal());
        }
        mAicvAnalyticsManager.onPersonCounterModeChanged(personCounterMode);
    }

    @NonNull
    public AICVPersonCounterMode getPersonCounterMode() {
        if (!mIsViewFinderAvailable.get()) {
            Log.w(TAG, "setPersonCounterMode() returning DISABLED since VF is unavailable");
            return AICVPersonCounterMode.DISABLED;
        }
        return mAicvConfiguration.getCurrentPersonCounterModeOrDefault();
    }

    /**
     * Returns 0 without querying the engine when it may not run; getPersonCountInstant() does the
     * same.
     */
    public int getPersonCountAverage() {
        if (!canRunEngine()) {
            return 0;
        }
        return mCvEngineServiceManager.getPersonCountAverage();
    }

    public int getPersonCountInstant() {
        if (!canRunEngine()) {
            return 0;
        }
        return mCvEngineServiceManager.getPersonCountInstant();
    }

    public void onHomeButtonPressed() {
        mAicvAnalyticsManager.onHomeButtonPressed();
        mPauseController.onHomeButtonPressed();
    }

    public void notifyMainstreamStart() {
        // Stored even without an engine, so that startCvEngine() can replay a running mainstream
        // on a later start.
        mAicvConfiguration.setMainstreamStarted(true);
        mPauseController.onMainstreamStarted();
        if (canRunEngine()) {
            mCvEngineServiceManager.notifyMainstreamStart();
        }
    }

    public void notifyMainstreamStop() {
        // Cleared even without an engine, so a later start does not replay a stopped mainstream.
        mAicvConfiguration.setMainstreamStarted(false);
        if (canRunEngine()) {
            mCvEngineServiceManager.notifyMainstreamStop();
        }
    }

    public void setExecutionMode(@Nullable AICVExecutionMode executionMode) {
        if (executionMode == null) {
            return;
        }
        if (!mIsViewFinderAvailable.get()) {
            Log.w(TAG, "ignoring setExecutionMode() since VF is unavailable");
            return;
        }
        mAicvConfiguration.setExecutionMode(executionMode);

        mListenersDelegate.notifyListeners(listener -> listener.onExecutionModeChanged(executionMode));

        if (canRunEngine()) {
            mCvEngineServiceManager.setExecutionMode(executionMode.ordinal());
        }
        mAicvAnalyticsManager.onExecutionModeChanged(executionMode);
    }

    @NonNull
    public AICVExecutionMode getExecutionMode() {
        if (!mIsViewFinderAvailable.get()) {
            Log.w(TAG, "getExecutionMode() returning DISABLED since VF is unavailable");
            return AICVExecutionMode.DISABLED;
        }
        return mAicvConfiguration.getCurrentExecutionModeOrDefault();
    }

    /**
     * Pause requests are keyed by a binder token that the pause controller tracks; a null token is
     * dropped with an error log.
     */
    public void pause(@Nullable IBinder tag) {
        if (tag == null) {
            Log.e(TAG, "pause() tag = null, ignoring the call..");
            return;
        }
        mPauseController.requestPause(tag);
    }

    public boolean resume(@Nullable IBinder tag) {
        return mPauseController.requestResume(tag);
    }

    public boolean isPaused() {
        return mAicvConfiguration.isPaused();
    }

    @Override
    public void doPause() {
        // Called by the pause controller that start() creates with this instance; the flag is
        // stored first, so a later engine start replays the pause.
        mAicvConfiguration.setPaused(true);
        if (canRunEngine()) {
            mCvEngineServiceManager.notifyPause();
        }
    }

    @Override
    public void doResume() {
        mAicvConfiguration.setPaused(false);
        if (canRunEngine()) {
            // Resuming reaches the engine as an activation request; there is no separate resume
            // call.
            mCvEngineServiceManager.notifyActivationRequested();
        }
    }

    public void setVfFrameForTest(@Nullable IpcFrame vfFrame) {
        if (vfFrame == null) {
            Log.w(TAG, "setVfFrameForTest() frame = null");
            return;
        }
        // The manager reports whether the engine must restart to use the fake frame; a full stop
        // and start then follows, which reapplies the stored state and recomputes view-finder
        // availability.
        boolean shouldRestartCvEngine = mCvEngineServiceManager.setVfFrameForTest(vfFrame);
        if (shouldRestartCvEngine) {
            Log.w(TAG, "setVfFrameForTest() restarting CV engine to apply fake frame for VF camera.");
            stopCvEngine();
            handleCvStart(startCvEngine());
        }
    }

    @Override
    public void onPauseStateUpdated(boolean paused) {
        // Keeps the stored flag in step with the controller without sending anything to the
        // engine, unlike doPause() and doResume().
        mAicvConfiguration.setPaused(paused);
    }

    @NonNull
    @Override
    public AICVExecutionMode getCurrentExecutionMode() {
        // Reports the stored mode even when the view finder is unavailable, unlike
        // getExecutionMode(), which then returns DISABLED.
        return mAicvConfiguration.getCurrentExecutionModeOrDefault();
    }

    private void onPersonAverageCountChanged(int averagePeopleCount) {
        mListenersDelegate.notifyListeners(listener -> listener.onPersonAverageCounterUpdated(averagePeopleCount));
        // Only the average count goes to analytics; the instant count goes to listeners alone.
        mAicvAnalyticsManager.onPersonCounterAverageCountChanged(averagePeopleCount);
    }

    private void onPersonInstantCountChanged(int instantPeopleCount) {
        mListenersDelegate.notifyListeners(listener -> listener.onPersonInstantCounterUpdated(instantPeopleCount));
    }

    private void onVfRecordingCompleted(int status) {
        mListenersDelegate.notifyListeners(listener -> listener.onVfRecordingCompleted(status));
    }

    private void onMainstreamStateChanged(boolean isStarted) {
        // The engine's view of the mainstream overwrites the flag that notifyMainstreamStart() and
        // notifyMainstreamStop() also set.
        mAicvConfiguration.setMainstreamStarted(isStarted);
        mAicvAnalyticsManager.onMainstreamStateChanged(isStarted);
    }

    private void onRuntimeError(@Nullable String errorReason) {
        mAicvErrorHandler.handleRuntimeError(errorReason);
    }

    private void onVfCaptureFailed() {
        mAicvAnalyticsManager.onVfCaptureFailed();
    }

    private void onCvServiceCrash() {
        // Skipped while restartCvService() is killing the process, so a deliberate restart does
        // not start another recovery.
        if (mIgnoreServiceCrash.get()) {
            return;
        }
        mAicvErrorHandler.handleCvServiceCrash();
        mAicvAnalyticsManager.onCvServiceCrash();
    }

    public void onPtzPositionUpdate(@Nullable PtzfInput source) {
        if (source == null) {
            return;
        }
        // Moves from the AICV or Internal sources are ignored; only PTZ changes from other sources
        // reach the pause controller and analytics.
        if (source.equals(PtzfInput.AICV) || source.equals(PtzfInput.Internal)) {
            return;
        }
        mPauseController.onPtzPositionChanged();
        mAicvAnalyticsManager.onPtzValueChanged();
    }

    public void onDeviceModeChanged(@Nullable DeviceMode deviceMode) {
        if (deviceMode == null) {
            return;
        }
        // The configuration and the resolution provider learn the new mode even when the view
        // finder is unavailable or the engine may not run.
        mAicvConfiguration.onDeviceModeChanged(deviceMode);
        mMainstreamResolutionProvider.onDeviceModeChanged(deviceMode);

        if (!mIsViewFinderAvailable.get()) {
            return;
        }
        if (!canRunEngine()) {
            return;
        }

        // Reads the engine's current modes back through fromIndex and compares them with the
        // configured modes for the new device mode; any difference goes through the public
        // setters, which also notify listeners and analytics.
        AICVExecutionMode configuredExecutionMode = mAicvConfiguration.getCurrentExecutionModeOrDefault();
        AICVExecutionMode currentExecutionMode = AICVExecutionMode.fromIndex(mCvEngineServiceManager.getExecutionMode());
        if (!configuredExecutionMode.equals(currentExecutionMode)) {
            Log.i(TAG, "onDeviceModeChanged() applying execution mode " + configuredExecutionMode +
                    " for new deviceMode " + deviceMode);
            setExecutionMode(configuredExecutionMode);
        }

        AICVPersonCounterMode configuredPersonCounterMode = mAicvConfiguration.getCurrentPersonCounterModeOrDefault();
        AICVPersonCounterMode currentPersonCounterMode =
                AICVPersonCounterMode.fromIndex(mCvEngineServiceManager.getPersonCounterMode());
        if (!configuredPersonCounterMode.equals(currentPersonCounterMode)) {
            Log.i(TAG, "onDeviceModeChanged() applying person counter mode " + configuredPersonCounterMode +
                    " for new deviceMode " + deviceMode);
            setPersonCounterMode(configuredPersonCounterMode);
        }
    }

    public void onPresetSaved(@Nullable PresetType presetType) {
        if (presetType == null) {
            return;
        }
        // Only saving the Home preset matters; the engine then receives the freshly read home
        // position.
        if (!presetType.equals(PresetType.Home)) {
            return;
        }
        if (canRunEngine()) {
            mCvEngineServiceManager.setHomePosition(mRemoteServiceManager.getHomePosition());
        }
    }

    @Override
    public void onResolutionUpdated(@NonNull Resolution resolution) {
        // Called by the resolution provider on UVC or device-mode changes; the engine gets height
        // first.
        if (canRunEngine()) {
            mCvEngineServiceManager.setCurrentMainstreamResolution(resolution.getHeight(), resolution.getWidth());
        }
    }

    /**
     * Kills the engine process and unbinds while crash handling is muted, then rebinds; the result
     * tells the error handler whether the bind succeeded. The engine itself is not started here.
     */
    private boolean restartCvService() {
        mIgnoreServiceCrash.set(true);

        mCvEngineServiceManager.killProcess();
        unbindCvService();

        mIgnoreServiceCrash.set(false);

        return bindCvService();
    }

    private static boolean shouldUseCachedControls() {
        // PTZ caching is on unless the boolean property is set.
        return !AICVServiceManager.getServiceConfiguration().getPropertyBoolean(PROP_DISABLE_PTZ_CACHE);
    }

    private static boolean canRunEngine() {
        // Read on every call, so a property change applies to the next engine-related call; the
        // two device checks turn the engine off whatever the property says.
        boolean disabledByProperty = AICVServiceManager.getServiceConfiguration().getPropertyBoolean(PROP_DISABLE_ENGINE);
        return !disabledByProperty && !ServiceConfiguration.isQcEVB() && !ServiceConfiguration.isNxpDevKit();
    }

    public boolean recordVf(@Nullable String vfFilePath,
                            float fps,
                            float duration,
                            @IntRange(from=0,to=100) int qualityPercent) {
        // The 0 to 100 range on quality is only an annotation; a null or empty path returns false
        // before the engine is called.
        if (TextUtils.isEmpty(vfFilePath)) {
            Log.e(TAG, "recordVf() filepath = " + vfFilePath + ", ignoring the call..");
            return false;
        }
        return mCvEngineServiceManager.recordVf(vfFilePath, fps, duration, qualityPercent);
    }

    /**
     * Lets the owner learn on the main thread that the view finder stream is missing.
     */
    interface Delegate {
        void onVfUnavailable();
    }
}
