/*
 * Exposes a UVC camera's state, format, resolution and frame rate as a bound Android service, and
 * forwards the camera's change events to registered remote listeners. doCreate publishes the
 * binders and builds the UVCCameraDelegate, which must exist before doStart or doStop runs because
 * both call into it. Binder calls on mBinder pass through the service watchdog and then go to
 * private getters, which map the delegate's camera enums to the service's model enums. The
 * UVCCameraListener inner class takes delegate callbacks, reports them to analytics and fans them
 * out to listeners. AICVCommunicator lets the delegate read and set the AICV execution mode by
 * binding to that service for each call.
 */
package com.garnelix.service.uvcservice;

import android.content.Intent;
import android.os.IBinder;
import android.os.ServiceManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralbeto.uvc.ptzfcommunicator.IAICVCommunicator;
import com.ralbeto.uvc.uvccameradelegate.IUVCCameraListener;
import com.ralbeto.uvc.uvccameradelegate.UVCCameraDelegate;
import com.ralbeto.uvc.uvccameradelegate.UVCCameraFormat;
import com.ralbeto.uvc.uvccameradelegate.UVCCameraResolution;
import com.ralbeto.uvc.uvccameradelegate.UVCCameraState;
import com.garnelix.service.aicvservice.AICVServiceManager;
import com.garnelix.service.baseservice.BaseService;
import com.garnelix.service.baseservice.BaseServiceManager;
import com.garnelix.service.baseservice.IBaseService;
import com.garnelix.service.baseservice.ServiceListenersDelegate;
import com.garnelix.service.models.aicv.AICVExecutionMode;
import com.garnelix.service.models.uvc.UVCFormat;
import com.garnelix.service.models.uvc.UVCResolution;
import com.garnelix.service.models.uvc.UVCState;
import com.garnelix.service.utils.log.Logger;
import com.garnelix.service.utils.log.LoggerManager;
import com.garnelix.service.uvcservice.analytics.UVCAnalyticsManager;

public class UVCService extends BaseService {
    private static final String TAG = "Logi_UVCS";
    public static final String MODULE_TAG = "Logi_UVCS_";

    private static final Logger LOGGER = LoggerManager.getDefault().getLogger(TAG);
    /**
     * Holds the remote listeners registered through the binder, and every camera event reaches
     * clients through its notifyListeners.
     */
    private final ServiceListenersDelegate<IUVCServiceListener> mListenersDelegate = new ServiceListenersDelegate<>(TAG);

    /**
     * Built with the service so that the same instance can be handed to the delegate in doCreate.
     */
    private final AICVCommunicator mAICVCommunicator = new AICVCommunicator();
    /**
     * Stays null until doCreate runs, and the getters below report Stopped, null or 0 while it is
     * null.
     */
    private UVCCameraDelegate mUVCCameraDelegate;
    private UVCCameraListener mUVCCameraListener = new UVCCameraListener();
    private UVCAnalyticsManager mUVCAnalyticsManager;

    @Override
    protected synchronized boolean doStart() {
        LOGGER.traceMethodCall();
        return mUVCCameraDelegate.init();
    }

    @Override
    protected boolean doInit() {
        return true;
    }

    @Override
    protected synchronized void doStop(boolean isFwUpdate) {
        LOGGER.traceMethodCall("isFwUpdate", isFwUpdate);
        mUVCCameraDelegate.uninit();
    }

    @Override
    public void doCreate() {
        LOGGER.traceMethodCall();
        ServiceManager.addService(IUVCService.class.getName(), mBinder);
        ServiceManager.addService(BaseServiceManager.getBaseServiceName(IUVCService.class, IBaseService.class), mBaseBinder);
        // The delegate receives mAICVCommunicator, so its execution-mode queries and changes go
        // through the bind-call-unbind logic of the inner class below.
        mUVCCameraDelegate = new UVCCameraDelegate(this, new PTZFCommunicator(), mAICVCommunicator);
        mUVCCameraDelegate.registerListener(mUVCCameraListener);
        mUVCAnalyticsManager = new UVCAnalyticsManager(getAnalyticsManager());
    }

    /**
     * Each stub method only logs and forwards to the private outer method of the same name, so the
     * state gating and null handling live in one place.
     */
    private final IUVCService.Stub mBinder =
            new IUVCService.Stub() {

                @Override
                public UVCState getUVCState() {
                    LOGGER.traceMethodCall();
                    return UVCService.this.getUVCState();
                }

                @Override
                public UVCFormat getUVCFormat() {
                    LOGGER.traceMethodCall();
                    return UVCService.this.getUVCFormat();
                }

                @Override
                public UVCResolution getUVCResolution() {
                    LOGGER.traceMethodCall();
                    return UVCService.this.getUVCResolution();
                }

                @Override
                public int getUVCFPS() {
                    LOGGER.traceMethodCall();
                    return UVCService.this.getUVCFPS();
                }

                @Override
                public void registerListener(IUVCServiceListener listener) {
                    LOGGER.traceMethodCall("listener", listener);
                    UVCService.this.registerListener(listener);
                }

                @Override
                public void unregisterListener(IUVCServiceListener listener) {
                    LOGGER.traceMethodCall("listener", listener);
                    UVCService.this.unregisterListener(listener);
                }

                @Override
                public boolean onTransact(
                        int code, @NonNull android.os.Parcel data,
                        @Nullable android.os.Parcel reply, int flags)
                        throws android.os.RemoteException {
                    // Every incoming transaction, including unknown codes, runs through the
                    // watchdog's runGuardedTransaction, tagged with this stub's class, and the
                    // default Stub dispatch runs inside the lambda.
                    return getServiceWatchdog().runGuardedTransaction(
                            getClass(), code, () -> super.onTransact(code, data, reply, flags));
                }
            };

    public IBinder onBind(Intent intent) {
        LOGGER.traceMethodCall();
        // An intent whose action equals the IBaseService class name gets the base binder, and any
        // other action, including a null one, gets the feature binder.
        return IBaseService.class.getName().equals(intent.getAction()) ? mBaseBinder : mBinder;
    }

    /**
     * Before doCreate has created the delegate, this reports Stopped instead of failing.
     */
    private UVCState getUVCState() {
        if (mUVCCameraDelegate == null){ return UVCState.Stopped; }

        return convertUVCCameraState2UVCState(mUVCCameraDelegate.getState());
    }

    private UVCFormat getUVCFormat() {
        // The format is reported only while streaming, so in the Started state this returns null
        // even if the delegate holds a format.
        if (getUVCState() != UVCState.StreamStarted){ return null; }
        if (mUVCCameraDelegate == null){ return null; }

        UVCCameraFormat uvcCamFormat = mUVCCameraDelegate.getFormat();
        if (uvcCamFormat == null){ return null; }

        return convertUVCCameraFormat2UVCFormat(uvcCamFormat);
    }

    /**
     * Uses the same streaming gate as the format, then copies the delegate's width and height into
     * the service's own model object.
     */
    private UVCResolution getUVCResolution() {
        if (getUVCState() != UVCState.StreamStarted){ return null; }
        if (mUVCCameraDelegate == null){ return null; }

        UVCCameraResolution resolution = mUVCCameraDelegate.getResolution();
        if (resolution == null){ return null; }

        return new UVCResolution(resolution.getWidth(), resolution.getHeight());
    }

    private int getUVCFPS() {
        // A result of 0 means the camera is not streaming or no delegate exists yet.
        if (getUVCState() != UVCState.StreamStarted){ return 0; }
        if (mUVCCameraDelegate == null){ return 0; }

        return mUVCCameraDelegate.getFPS();
    }

    private void registerListener(IUVCServiceListener listener) {
        // When canInvokeFeatureApi refuses, the call is dropped without any error reaching the
        // remote caller.
        if (!canInvokeFeatureApi(true, TAG)) {
            return;
        }
        mListenersDelegate.registerListener(listener);
    }

    private void unregisterListener(IUVCServiceListener listener) {
        if (!canInvokeFeatureApi(true, TAG)) {
            return;
        }
        mListenersDelegate.unregisterListener(listener);
    }

    /**
     * Maps the states one to one. Any state without a case is logged and reported as Stopped, so
     * clients see an inactive camera.
     */
    private UVCState convertUVCCameraState2UVCState(UVCCameraState uvcCamState)
    {
        switch (uvcCamState)
        {
            case Initialized:
                return UVCState.Initialized;
            case Started:
                return UVCState.Started;
            case Stopped:
                return UVCState.Stopped;
            case StreamStarted:
                return UVCState.StreamStarted;
            case StreamStopped:
                return UVCState.StreamStopped;
            default: // Unhandled case
                Log.e(TAG, "Unhandled UVC Cam state=" + uvcCamState.name());
                return UVCState.Stopped;
        }
    }

    /**
     * Maps the formats one to one. Any format without a case is logged and reported as MJPEG.
     */
    private UVCFormat convertUVCCameraFormat2UVCFormat(UVCCameraFormat uvcCamFormat)
    {
        switch (uvcCamFormat)
        {
            case YUY2:
                return UVCFormat.YUY2;
            case YUY420:
                return UVCFormat.YUY420;
            case MJPEG:
                return UVCFormat.MJPEG;
            default: // Unhandled case
                Log.e(TAG, "Unhandled UVC Cam format=" + uvcCamFormat.name());
                return UVCFormat.MJPEG;
        }
    }

    /**
     * Each callback runs three steps in order: log, pass the raw camera value to analytics, then
     * notify every listener. State and format are converted to the model enums once per listener.
     */
    private class UVCCameraListener implements IUVCCameraListener{
        public void onUVCCameraStateUpdate(UVCCameraState uvcCamState)
        {
            Log.i(TAG, "onUVCCameraStateUpdate: " + uvcCamState.name());
            mUVCAnalyticsManager.onUvcStatusChanged(uvcCamState);
            mListenersDelegate.notifyListeners(listener -> listener.onUVCStateUpdate(convertUVCCameraState2UVCState(uvcCamState)));
        }

        public void onUVCCameraFormatChanged(UVCCameraFormat uvcCamFormat)
        {
            Log.i(TAG, "onUVCCameraFormatChanged: " + uvcCamFormat.name());
            mUVCAnalyticsManager.onUvcCameraFormatChanged(uvcCamFormat);
            mListenersDelegate.notifyListeners(listener -> listener.onUVCFormatChanged(convertUVCCameraFormat2UVCFormat(uvcCamFormat)));
        }

        public void onUVCCameraResolutionChanged(int w, int h)
        {
            Log.i(TAG, "onUVCCameraResolutionChanged: w=" + w + ", h=" + h);
            mUVCAnalyticsManager.onUvcCameraResolutionChanged(w, h);
            // Width and height reach listeners unchanged, with no conversion.
            mListenersDelegate.notifyListeners(listener -> listener.onUVCResolutionChanged(w, h));
        }

        public void onUVCCameraFPSChanged(int fps)
        {
            Log.i(TAG, "onUVCCameraFPSChanged: " + fps);
            mUVCAnalyticsManager.onUvcCameraFpsChanged(fps);
            mListenersDelegate.notifyListeners(listener -> listener.onUVCFPSChanged(fps));
        }
    };

    /**
     * Bridges the delegate to the AICV service. It holds no binding between calls, because each
     * method binds, makes one call and unbinds.
     */
    private class AICVCommunicator implements IAICVCommunicator {
        private final AICVServiceManager mAicvServiceManager = new AICVServiceManager();

        public AICVCommunicator() {}

        /**
         * Returns false when the bind fails or when the mode has no mapping. Unbind runs after
         * every successful bind. For example, MANUAL binds, sets MANUAL on the AICV service,
         * unbinds and returns true.
         */
        public boolean setExecutionMode(ExecutionMode commExeMode)
        {
            if (!mAicvServiceManager.bind())
            {
                return false;
            }

            boolean ret = false;

            AICVExecutionMode aicvExeMode = convertCommExeModeToAICVExeMode(commExeMode);
            if (aicvExeMode != null) {
                mAicvServiceManager.setExecutionMode(aicvExeMode);
                ret = true;
            }

            mAicvServiceManager.unbind();
            return ret;
        }

        /**
         * Returns null if the bind fails. A null reply from the AICV service is logged and treated
         * as DISABLED, so a successful bind yields DISABLED rather than null in that case.
         */
        public ExecutionMode getExecutionMode()
        {
            if (!mAicvServiceManager.bind())
            {
                return null;
            }

            AICVExecutionMode aicvExeMode = mAicvServiceManager.getExecutionMode();
            if (aicvExeMode == null)
            {
                Log.e(TAG, "getExecutionMode() returned null");
                aicvExeMode = AICVExecutionMode.DISABLED;
            }

            ExecutionMode exeMode = convertAICVExeModeToCommExeMode(aicvExeMode);

            mAicvServiceManager.unbind();
            return exeMode;
        }

        public boolean isFeatureAvailable()
        {
            // TODO: check if AICV is disabled
            return true;
        }

        /**
         * The null returned for an unmapped mode is what makes setExecutionMode skip the call and
         * return false.
         */
        private AICVExecutionMode convertCommExeModeToAICVExeMode(ExecutionMode commExeMode)
        {
            switch(commExeMode)
            {
                case DISABLED:
                    return AICVExecutionMode.DISABLED;
                case MANUAL:
                    return AICVExecutionMode.MANUAL;
                case RESTRICTED_AUTO:
                    return AICVExecutionMode.RESTRICTED_AUTO;
                case ROOM_WATCH:
                    return AICVExecutionMode.ROOM_WATCH;

                default: // Unhandled cases
                    Log.e(TAG, "Unhandled CommExecutionMode=" + commExeMode);
                    return null;
            }
        }

        /**
         * The null from the default case goes straight back to getExecutionMode's caller.
         */
        private ExecutionMode convertAICVExeModeToCommExeMode(AICVExecutionMode aicvExeMode)
        {
            switch(aicvExeMode)
            {
                case DISABLED:
                    return ExecutionMode.DISABLED;
                case MANUAL:
                    return ExecutionMode.MANUAL;
                case RESTRICTED_AUTO:
                    return ExecutionMode.RESTRICTED_AUTO;
                case ROOM_WATCH:
                    return ExecutionMode.ROOM_WATCH;

                default: // Unhandled cases
                    Log.e(TAG, "Unhandled AICVExecutionMode=" + aicvExeMode);
                    return null;
            }
        }
    }
}
