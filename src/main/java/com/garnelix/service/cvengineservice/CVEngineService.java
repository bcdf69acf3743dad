/*
 * Hosts an Android service that exposes the CV engine over Binder through one ICVEngineService
 * stub, which passes almost every call to a CvEngineServiceDelegate. The stub is registered with
 * ServiceManager under the interface's class name in onCreate and is also returned from onBind, so
 * clients can reach it either way. start binds the shared PtzfServiceManager before starting the
 * engine, and stop unbinds it after stopping the engine, so the PTZF link lasts only between those
 * two calls. Every stub method except the two listener methods is synchronized on the stub, which
 * serializes engine calls arriving on Binder threads.
 */
package com.garnelix.service.cvengineservice;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.ServiceManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;

import com.garnelix.service.cvengineservice.utils.UnitsUtils;
import com.garnelix.service.models.aicv.CVStartResult;
import com.garnelix.service.models.ptzf.PtData;
import com.garnelix.service.models.ptzf.PtzData;
import com.garnelix.service.models.video.IpcFrame;
import com.garnelix.service.ptzfservice.PtzfServiceManager;
import com.garnelix.service.utils.log.Logger;
import com.garnelix.service.utils.log.LoggerManager;

public class CVEngineService extends Service {
    private static final String TAG = "Logi_CVEngine";

    /**
     * Public prefix that the other classes in this package put in front of their own log tags, so
     * their output can be grouped.
     */
    public static final String MODULE_TAG = TAG + "_";
    private static final Logger LOGGER = LoggerManager.getDefault().getLogger(TAG);
    /**
     * The delegate gets this same manager instance to build its controls, so binding it in start
     * is what makes those controls usable.
     */
    private final PtzfServiceManager mPtzfServiceManager = new PtzfServiceManager();
    private final CvEngineServiceDelegate mDelegate = new CvEngineServiceDelegate(mPtzfServiceManager);

    private final ICVEngineService.Stub mBinder = new ICVEngineService.Stub() {
        @Override
        public synchronized CVStartResult start(boolean shouldUseCachedControls, int executionMode, int personCounterMode) {
            LOGGER.traceMethodCall("shouldUseCachedControls", shouldUseCachedControls, "executionMode", executionMode, "personCounterMode", personCounterMode);

            // If the PTZF service cannot be bound, the engine is never started and the client gets
            // FAILED.
            if (!mPtzfServiceManager.bind()) {
                return CVStartResult.FAILED;
            }

            // The delegate's native int result is mapped to the parcelable result type here.
            final CVStartResult result = CVStartResult.from(mDelegate.start(shouldUseCachedControls, executionMode, personCounterMode));

            // The cosmetic center is read only after the engine has started and is converted to
            // degrees before it is passed on; when PTZF returns null, this step is skipped and the
            // start result is still returned.
            final PtData data = mPtzfServiceManager.getCosmeticCenter();
            if (data != null) {
                mDelegate.setCosmeticCenter(UnitsUtils.toDegree(data.getPan()), UnitsUtils.toDegree(data.getTilt()));
            }
            return result;
        }

        @Override
        public synchronized void stop() {
            LOGGER.traceMethodCall();

            // The engine is stopped first so it no longer uses the PTZF manager when the manager
            // is unbound on the next line.
            mDelegate.stop();
            mPtzfServiceManager.unbind();
        }

        @Override
        public void registerListener(ICVEngineServiceListener listener) {
            LOGGER.traceMethodCall("listener", listener);

            mDelegate.registerListener(listener);
        }

        @Override
        public void unregisterListener(ICVEngineServiceListener listener) {
            LOGGER.traceMethodCall("listener", listener);

            mDelegate.unregisterListener(listener);
        }

        @Override
        public synchronized void setPersonCounterMode(int mode) {
            LOGGER.traceMethodCall("mode", mode);

            mDelegate.setPersonCounterMode(mode);
        }

        @Override
        public synchronized int getPersonCounterMode() {
            LOGGER.traceMethodCall();

            return mDelegate.getPersonCounterMode();
        }


        @Override
        public synchronized int getPersonCountAverage() {
            LOGGER.traceMethodCall();

            return mDelegate.getPersonCountAverage();
        }

        @Override
        public synchronized int getPersonCountInstant() {
            LOGGER.traceMethodCall();

            return mDelegate.getPersonCountInstant();
        }

        @Override
        public synchronized void notifyMainstreamStart() {
            LOGGER.traceMethodCall();

            mDelegate.notifyMainstreamStart();
        }

        @Override
        public synchronized void notifyMainstreamStop() {
            LOGGER.traceMethodCall();

            mDelegate.notifyMainstreamStop();
        }

        @Override
        public synchronized void notifyActivationRequested() {
            LOGGER.traceMethodCall();

            mDelegate.notifyActivationRequested();
        }

        @Override
        public synchronized void notifyPause() {
            LOGGER.traceMethodCall();

            mDelegate.notifyPause();
        }

        @Override
        public synchronized void setExecutionMode(int executionMode) {
            LOGGER.traceMethodCall("executionMode", executionMode);

            mDelegate.setExecutionMode(executionMode);
        }

        @Override
        public synchronized int getExecutionMode() {
            LOGGER.traceMethodCall();

            return mDelegate.getExecutionMode();
        }


        @Override
        public synchronized void setCurrentMainstreamResolution(int height, int width) {
            LOGGER.traceMethodCall("height", height, "width", width);

            mDelegate.setCurrentMainstreamResolution(height, width);
        }

        @Override
        public synchronized void setHomePosition(@Nullable PtzData ptzData) {
            LOGGER.traceMethodCall("ptzData", ptzData);

            mDelegate.setHomePosition(ptzData);
        }

        @Override
        public synchronized int getPid() {
            LOGGER.traceMethodCall();

            // Returns this service's own process id; CVEngineServiceManager.killProcess uses it to
            // kill the service process.
            return android.os.Process.myPid();
        }

        @Override
        public synchronized boolean setVfFrameForTest(@Nullable IpcFrame frame) {
            LOGGER.traceMethodCall("frame", frame);
            return mDelegate.setVfFrameForTest(frame);
        }

        @Override
        public synchronized boolean recordVf(@Nullable String filepath, float fps, float duration, int qualityPercentage) {
            LOGGER.traceMethodCall("filepath", filepath, "fps", fps, "duration", duration, "qualityPercentage", qualityPercentage);
            // Null or empty paths are rejected here and return false without reaching native code.
            if (TextUtils.isEmpty(filepath)) {
                Log.e(TAG, "recordVf() filepath = " + filepath + ", ignoring the call..");
                return false;
            }
            return mDelegate.recordVf(filepath, fps, duration, qualityPercentage);
        }
    };

    public void onCreate() {
        LOGGER.traceMethodCall();
        super.onCreate();
        // Registers the stub under the fully qualified interface name, so it can be looked up by
        // name as well as by binding.
        ServiceManager.addService(ICVEngineService.class.getName(), mBinder);

        // The engine is given the app cache directory at creation, before any client can call
        // start.
        mDelegate.init(getCacheDir().getPath());
    }

    @Override
    public IBinder onBind(Intent intent) {
        LOGGER.traceMethodCall();
        // Every bind receives the same stub instance.
        return mBinder;
    }
}
