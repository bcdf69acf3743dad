/*
 * Runs an Android service that exposes person-counter, execution-mode, pause/resume and
 * viewfinder-recording calls over a binder and hands the actual work to an AicvServiceDelegate.
 * Each binder method logs its arguments and forwards to a private method of the service. Most of
 * those methods are synchronized, check canInvokeFeatureApi, and then call the delegate. doCreate
 * publishes the binders and builds the delegate. doStart binds four service managers, registers
 * listener stubs on three of them and starts the delegate, and doStop undoes these steps. PTZ,
 * device-mode, preset and home-button events from those managers reach the delegate through
 * synchronized methods, so they are serialized with the lifecycle methods and most binder calls.
 */
package com.garnelix.service.aicvservice;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garnelix.service.baseservice.BaseService;
import com.garnelix.service.baseservice.BaseServiceManager;
import com.garnelix.service.baseservice.IBaseService;
import com.garnelix.service.models.aicv.AICVExecutionMode;
import com.garnelix.service.models.aicv.AICVPersonCounterMode;
import com.garnelix.service.models.mode.DeviceMode;
import com.garnelix.service.models.ptzf.PtzfInput;
import com.garnelix.service.models.remote.PresetType;
import com.garnelix.service.models.video.IpcFrame;
import com.garnelix.service.modeservice.ModeServiceListenerStub;
import com.garnelix.service.modeservice.ModeServiceManager;
import com.garnelix.service.ptzfservice.IPtzfServiceListener;
import com.garnelix.service.ptzfservice.PtzfServiceListenerStub;
import com.garnelix.service.ptzfservice.PtzfServiceManager;
import com.garnelix.service.remoteservice.IRemoteListener;
import com.garnelix.service.remoteservice.RemoteListenerStub;
import com.garnelix.service.remoteservice.RemoteServiceManager;
import com.garnelix.service.ui.toast.AicvVfUnavailableToast;
import com.garnelix.service.utils.ServiceUtils;
import com.garnelix.service.utils.log.Logger;
import com.garnelix.service.utils.log.LoggerManager;
import com.garnelix.service.uvcservice.UVCServiceManager;

public class AICVService extends BaseService {

    private static final String TAG = "Logi_AICV";
    public static final String MODULE_TAG = TAG + "_";
    private static final Logger LOGGER = LoggerManager.getDefault().getLogger(TAG);

    /**
     * All four managers are bound in doStart and unbound in doStop. The UVC manager gets no
     * listener here and is only handed to the delegate.
     */
    private final PtzfServiceManager mPtzfServiceManager = new PtzfServiceManager();
    private final ModeServiceManager mModeServiceManager = new ModeServiceManager();
    private final UVCServiceManager mUvcServiceManager = new UVCServiceManager();
    private final RemoteServiceManager mRemoteServiceManager = new RemoteServiceManager();

    /**
     * Assigned only in doCreate. doInit, doStart and every forwarding method dereference it, so
     * they need doCreate to have run first.
     */
    private AicvServiceDelegate mDelegate;

    /**
     * Moves PTZ position updates onto the synchronized onPtzPositionUpdate, so the delegate never
     * sees one while another synchronized call is running.
     */
    private final IPtzfServiceListener mPtzfServiceListener =
            new PtzfServiceListenerStub() {
                @Override
                public void onPtzPositionUpdate(@Nullable PtzfInput ptzfPositionInput) {
                    AICVService.this.onPtzPositionUpdate(ptzfPositionInput);
                }
            };

    private final ModeServiceListenerStub mModeServiceListener =
            new ModeServiceListenerStub() {
                @Override
                public void onModeChanged(@Nullable DeviceMode deviceMode) {
                    AICVService.this.onDeviceModeChanged(deviceMode);
                }
            };

    /**
     * Relays two remote events, preset saved and home button pressed, through the synchronized
     * handlers below.
     */
    private final IRemoteListener mRemoteServiceListener =
            new RemoteListenerStub() {
                @Override
                public void onPresetSaved(PresetType presetType) {
                    AICVService.this.onPresetSaved(presetType);
                }

                @Override
                public void onHomeButtonPressed() {
                    AICVService.this.onHomeButtonPressed();
                }
            };

    /**
     * Feature binder. Each method traces its arguments and then calls the matching private method
     * of the outer service.
     */
    private final IAICVService.Stub mBinder =
            new IAICVService.Stub() {

                @Override
                public void registerListener(IAICVServiceListener listener) {
                    LOGGER.traceMethodCall("listener", listener);
                    AICVService.this.registerListener(listener);
                }

                @Override
                public void unregisterListener(IAICVServiceListener listener) {
                    LOGGER.traceMethodCall("listener", listener);
                    AICVService.this.unregisterListener(listener);
                }

                @Override
                public void setPersonCounterMode(AICVPersonCounterMode mode) {
                    LOGGER.traceMethodCall("mode", mode);
                    AICVService.this.setPersonCounterMode(mode);
                }

                @Override
                public AICVPersonCounterMode getPersonCounterMode() {
                    LOGGER.traceMethodCall();
                    return AICVService.this.getPersonCounterMode();
                }

                @Override
                public int getPersonCountAverage() {
                    LOGGER.traceMethodCall();
                    return AICVService.this.getPersonCountAverage();
                }

                @Override
                public int getPersonCountInstant() {
                    LOGGER.traceMethodCall();
                    return AICVService.this.getPersonCountInstant();
                }

                @Override
                public void notifyMainstreamStart() {
                    LOGGER.traceMethodCall();
                    AICVService.this.notifyMainstreamStart();
                }

                @Override
                public void notifyMainstreamStop() {
                    LOGGER.traceMethodCall();
                    AICVService.this.notifyMainstreamStop();
                }

                @Override
                public void setExecutionMode(AICVExecutionMode mode) {
                    LOGGER.traceMethodCall("mode", mode);
                    AICVService.this.setExecutionMode(mode);
                }

                @Override
                public AICVExecutionMode getExecutionMode() {
                    LOGGER.traceMethodCall();
                    return AICVService.this.getExecutionMode();
                }

                @Override
                public void pause(@Nullable IBinder token) {
                    LOGGER.traceMethodCall("token", token);
                    AICVService.this.pause(token);
                }

                @Override
                public boolean resume(@Nullable IBinder token) {
                    LOGGER.traceMethodCall("token", token);
                    return AICVService.this.resume(token);
                }

                // Uses the same resume path with a null token, so the delegate decides what a
                // tokenless resume means.
                @Override
                public boolean resumeWithoutToken() {
                    LOGGER.traceMethodCall();
                    return AICVService.this.resume(null);
                }

                @Override
                public boolean isPaused() {
                    LOGGER.traceMethodCall();
                    return AICVService.this.isPaused();
                }

                @Override
                public void setVfFrameForTest(@Nullable IpcFrame frame) {
                    LOGGER.traceMethodCall("frame", frame);
                    AICVService.this.setVfFrameForTest(frame);
                }

                @Override
                public boolean recordVf(
                        @Nullable String filepath, float fps, float duration, int qualityPercentage) {
                    LOGGER.traceMethodCall(
                            "filepath",
                            filepath,
                            "fps",
                            fps,
                            "duration",
                            duration,
                            "qualityPercentage",
                            qualityPercentage);
                    return AICVService.this.recordVf(
                            filepath, fps, duration, qualityPercentage);
                }

                // Every incoming transaction, whatever its code, runs inside the watchdog guard,
                // keyed by this stub's class and the transaction code. The default dispatch inside
                // the lambda is what invokes the methods above, so all of them execute under the
                // guard.
                @Override
                public boolean onTransact(
                        int code, @NonNull Parcel data, @Nullable Parcel reply, int flags)
                        throws RemoteException {
                    return getServiceWatchdog()
                            .runGuardedTransaction(
                                    getClass(),
                                    code,
                                    () -> {
                                        return super.onTransact(
                                                code, data, reply, flags);
                                    });
                }
            };

    @Override
    public void doCreate() {
        LOGGER.traceMethodCall();
        // Registers the feature binder under the interface's fully qualified name. The base binder
        // is registered under a second name derived from both interfaces, so clients can look up
        // either one.
        ServiceManager.addService(IAICVService.class.getName(), mBinder);
        ServiceManager.addService(
                BaseServiceManager.getBaseServiceName(
                        IAICVService.class, IBaseService.class),
                mBaseBinder);

        // The delegate receives the mode, UVC and remote managers but not the PTZF manager; PTZ
        // positions arrive only through mPtzfServiceListener.
        mDelegate =
                new AicvServiceDelegate(
                        this,
                        mModeServiceManager,
                        mUvcServiceManager,
                        mRemoteServiceManager,
                        getAnalyticsManager(),
                        new AicvServiceDelegate.Delegate() {

                            // When the viewfinder is unavailable, shows a toast in this service's
                            // context and then asks for a bug report.
                            @Override
                            public void onVfUnavailable() {
                                AicvVfUnavailableToast.show(AICVService.this);
                                requestBugReport();
                            }
                        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        LOGGER.traceMethodCall();

        // An intent whose action is the base-service interface name gets the base binder. Any
        // other action, including a null one (String.equals(null) is false), gets the feature
        // binder.
        return IBaseService.class.getName().equals(intent.getAction())
                ? mBaseBinder
                : mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // With START_NOT_STICKY, Android does not recreate the service after killing it unless a
        // new start request is pending.
        return Service.START_NOT_STICKY;
    }

    @Override
    protected synchronized boolean doInit() {
        LOGGER.traceMethodCall();
        return mDelegate.init();
    }

    @Override
    protected synchronized boolean doStart() {
        LOGGER.traceMethodCall();
        // The && chain short-circuits. If any bind fails, no listeners are registered, the
        // delegate is not started, and false is returned.
        return bindServices() && registerListeners() && mDelegate.start();
    }

    private boolean bindServices() {
        // Binds in the order PTZF, remote, mode, UVC and stops at the first manager whose bind
        // returns false.
        return mPtzfServiceManager.bind() &&
                mRemoteServiceManager.bind() &&
                mModeServiceManager.bind() &&
                mUvcServiceManager.bind();
    }

    private void unbindServices() {
        mPtzfServiceManager.unbind();
        mRemoteServiceManager.unbind();
        mModeServiceManager.unbind();
        mUvcServiceManager.unbind();
    }

    /**
     * Always returns true so that it fits into the boolean chain in doStart.
     */
    private boolean registerListeners() {
        mPtzfServiceManager.registerListener(mPtzfServiceListener);
        mModeServiceManager.registerListener(mModeServiceListener);
        mRemoteServiceManager.registerListener(mRemoteServiceListener);
        return true;
    }

    private void unregisterListeners() {
        // Each unregister is attempted only on a manager that reports isReady(), since doStop can
        // run after doStart stopped part way through.
        if (mModeServiceManager.isReady()) {
            mModeServiceManager.unregisterListener(mModeServiceListener);
        }
        if (mRemoteServiceManager.isReady()) {
            mRemoteServiceManager.unregisterListener(mRemoteServiceListener);
        }
        if (mPtzfServiceManager.isReady()) {
            mPtzfServiceManager.unregisterListener(mPtzfServiceListener);
        }
    }

    @Override
    protected synchronized void doStop(boolean isFwUpdate) {
        LOGGER.traceMethodCall("isFwUpdate", isFwUpdate);

        // Steps run in the reverse order of doStart: delegate first, then listeners, then
        // bindings. isFwUpdate is only logged here.
        mDelegate.stop();
        unregisterListeners();
        unbindServices();
    }

    private void registerListener(IAICVServiceListener listener) {
        // Passing true lets listener registration go through even before the service has started.
        if (!canInvokeFeatureApi(true, TAG)) {
            return;
        }

        mDelegate.registerListener(listener);
    }

    private void unregisterListener(IAICVServiceListener listener) {
        if (!canInvokeFeatureApi(true, TAG)) {
            return;
        }

        mDelegate.unregisterListener(listener);
    }

    private synchronized void setPersonCounterMode(AICVPersonCounterMode mode) {
        // Passing false means this call and the other feature calls are dropped unless isStarted()
        // is true.
        if (!canInvokeFeatureApi(false, TAG)) {
            return;
        }

        mDelegate.setPersonCounterMode(mode);
    }

    @NonNull
    private synchronized AICVPersonCounterMode getPersonCounterMode() {
        if (!canInvokeFeatureApi(false, TAG)) {
            // Before start this returns DISABLED without asking the delegate. Likewise the count
            // methods return 0, and resume and isPaused return false.
            return AICVPersonCounterMode.DISABLED;
        }

        return mDelegate.getPersonCounterMode();
    }

    private synchronized int getPersonCountAverage() {
        if (!canInvokeFeatureApi(false, TAG)) {
            return 0;
        }

        return mDelegate.getPersonCountAverage();
    }

    private synchronized int getPersonCountInstant() {
        if (!canInvokeFeatureApi(false, TAG)) {
            return 0;
        }

        return mDelegate.getPersonCountInstant();
    }

    private synchronized void notifyMainstreamStart() {
        if (!canInvokeFeatureApi(false, TAG)) {
            return;
        }

        mDelegate.notifyMainstreamStart();
    }

    private synchronized void notifyMainstreamStop() {
        if (!canInvokeFeatureApi(false, TAG)) {
            return;
        }

        mDelegate.notifyMainstreamStop();
    }

    private synchronized void setExecutionMode(@Nullable AICVExecutionMode executionMode) {
        if (!canInvokeFeatureApi(false, TAG)) {
            return;
        }

        mDelegate.setExecutionMode(executionMode);
    }

    @NonNull
    private synchronized AICVExecutionMode getExecutionMode() {
        if (!canInvokeFeatureApi(false, TAG)) {
            return AICVExecutionMode.DISABLED;
        }

        return mDelegate.getExecutionMode();
    }

    private synchronized void pause(@Nullable IBinder token) {
        if (!canInvokeFeatureApi(false, TAG)) {
            return;
        }

        mDelegate.pause(token);
    }

    /**
     * Both the token and tokenless binder paths end here, so both are subject to the same started
     * check.
     */
    private synchronized boolean resume(@Nullable IBinder token) {
        if (!canInvokeFeatureApi(false, TAG)) {
            return false;
        }

        return mDelegate.resume(token);
    }

    private synchronized boolean isPaused() {
        if (!canInvokeFeatureApi(false, TAG)) {
            return false;
        }

        return mDelegate.isPaused();
    }

    private synchronized void setVfFrameForTest(@Nullable IpcFrame vfFrame) {
        if (!canInvokeFeatureApi(false, TAG)) {
            return;
        }

        mDelegate.setVfFrameForTest(vfFrame);
    }

    /**
     * The listener callbacks below skip canInvokeFeatureApi and always reach the delegate.
     */
    private synchronized void onPtzPositionUpdate(@Nullable PtzfInput ptzfPositionInput) {
        mDelegate.onPtzPositionUpdate(ptzfPositionInput);
    }

    private synchronized void onDeviceModeChanged(@Nullable DeviceMode deviceMode) {
        mDelegate.onDeviceModeChanged(deviceMode);
    }

    private synchronized void onPresetSaved(@Nullable PresetType presetType) {
        mDelegate.onPresetSaved(presetType);
    }

    private synchronized void onHomeButtonPressed() {
        mDelegate.onHomeButtonPressed();
    }

    /**
     * Unlike the other feature calls, recordVf skips the started check and goes straight to the
     * delegate.
     */
    private synchronized boolean recordVf(
            @Nullable String filepath, float fps, float duration, int qualityPercentage) {
        return mDelegate.recordVf(filepath, fps, duration, qualityPercentage);
    }

    private void requestBugReport() {
        ServiceUtils.requestBugReport(this);
    }

    @Override
    protected boolean canInvokeFeatureApi(boolean isCallbackRegistration, String tag) {
        // Registration calls always pass; every other call passes only when started. For example,
        // setPersonCounterMode before start gives false, a warning naming the calling method is
        // logged, and the caller returns early.
        boolean canInvoke = isCallbackRegistration || isStarted();

        if (!canInvoke) {
            String message = "Cannot invoke "
                    + ServiceUtils.getCallersCallMethodName()
                    + "() since isStarted() = false";
            Log.w(tag, message);
        }

        return canInvoke;
    }
}
