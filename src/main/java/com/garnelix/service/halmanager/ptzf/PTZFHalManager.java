/*
 * Wraps a HIDL pan, tilt, zoom and focus HAL proxy behind synchronized methods, and uses the
 * ReconnectTimer base class to keep it connected. connect() fetches the proxy and links a death
 * recipient to it. When the service dies or a call throws RemoteException, the manager starts the
 * reconnect cycle; its reconnect() calls connect() again, and onReconnectSuccessfully() restores
 * motor monitoring and notifies the single PTZFHalManagerListener. Many motion and position calls
 * first run a throttled diagnostic dump that reports to that listener at most once per 10 seconds.
 * Motor events from the HAL reach at most one PTZFHalMotorListener through one internal stub, and
 * the object's monitor guards mHal and both listeners.
 */
package com.garnelix.service.halmanager.ptzf;

import android.os.IHwBinder;
import android.os.RemoteException;
import android.util.Log;

import com.garnelix.service.halmanager.ReconnectTimer;

import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import vendor.logi.hardware.LogiHALPtz.V1_0.ILogiHALPtz;
import vendor.logi.hardware.LogiHALPtz.V1_0.ILogiHALPtzListener;
import vendor.logi.hardware.LogiHALPtz.V1_0.PtzRange;
import vendor.logi.hardware.LogiHALPtz.V1_0.StmDiagnostic;
import vendor.logi.hardware.LogiHALPtz.V1_0.ZoomInfo;

public class PTZFHalManager extends ReconnectTimer {

    private static final String TAG = "Logi_" + PTZFHalManager.class.getSimpleName();
    private static final String THREAD_TAG = "PTZFReconnectThread";
    /**
     * Upper bound used by shouldRetry; a retry counter above 20 ends reconnecting with an
     * exception.
     */
    private static final int RETRY_LIMIT = 20;

    private ILogiHALPtz mHal;
    private PTZFHalManagerListener mListener;
    private PTZFHalMotorListener mMotorListener;
    /**
     * Sentinel the HAL returns from startMotorsMonitoring on failure; it is also kept in
     * mMotorListenerId while no HAL registration is active.
     */
    private static final int INCORRECT_LISTENER_ID = -1;
    private int mMotorListenerId = INCORRECT_LISTENER_ID;
    private static final long DIAGNOSTIC_DURATION_MS = 10_000;
    /**
     * Time of the last diagnostic dump. It is set at construction, so the first dump comes no
     * sooner than 10 s after the manager is created.
     */
    private Instant mLastDiagnosticTimestamp = Instant.now();

    /**
     * Single HAL-side callback stub shared by every registration. It forwards motor events to
     * whatever mMotorListener holds at that moment and drops them when none is set. Locking on the
     * outer instance orders these reads with startMotorsMonitoring and stopMotorsMonitoring.
     */
    private final ILogiHALPtzListener mHalMotorListener = new ILogiHALPtzListener.Stub() {
        @Override
        public void OnMotorStateChange(int type, boolean status) {
            synchronized (PTZFHalManager.this) {
                if (mMotorListener != null) {
                    mMotorListener.onMotorStateChange(type, status);
                }
            }
        }
    };

    /**
     * Linked by connect() to each new proxy. On death it first tells the manager listener under
     * the monitor, then starts reconnecting; the cookie is not used.
     */
    private final IHwBinder.DeathRecipient mDeathRecipient = new IHwBinder.DeathRecipient() {
        @Override
        public void serviceDied(long cookie) {
            synchronized (PTZFHalManager.this) {
                if (mListener != null) {
                    mListener.onServiceDied();
                }
            }
            Log.e(TAG, "vendor.logi.hardware.LogiHALPtz@1.0::ILogiHALPtz died, try to reconnect");
            // Called after the monitor is released, whether or not a listener was set.
            startReconnect();
        }
    };

    @Override
    protected boolean reconnect() {
        synchronized (this) {
            if (mListener != null) {
                mListener.onReconnectStarted();
            }
        }
        return connect();
    }

    @Override
    protected synchronized void onReconnectSuccessfully() {
        if (mMotorListener != null) {
            try {
                dumpDiagnosticIfNeeded();
                // Replaces the ID issued by the dead proxy with the one from the new proxy.
                mMotorListenerId = mHal.startMotorsMonitoring(mHalMotorListener);
                if (mMotorListenerId == INCORRECT_LISTENER_ID) {
                    Log.e(TAG, "Failed to restart motors monitoring, the listener ID is incorrect.");
                    mMotorListener = null;
                }
            } catch (RemoteException e) {
                Log.e(TAG, "Failed to invoke ILogiHALPtz.startMotorsMonitoring:" + e);
                startReconnect();
                return;
            }
        }
        if (mListener != null) {
            mListener.onReconnectSuccessfully();
        }
    }

    @Override
    protected boolean shouldRetry(int retryCounter) {
        if (retryCounter > RETRY_LIMIT) {
            Log.e(TAG, "Tried to reconnect more than " + RETRY_LIMIT + " times, crashing");
            throw new RuntimeException();
        }
        return true;
    }

    /**
     * Every wrapper below dereferences mHal, so connect() must have succeeded once before they are
     * used. Returns false when the lookup yields null or linking throws.
     */
    public synchronized boolean connect() {
        try {
            // mHal is replaced only once the new proxy is linked, so a failed attempt keeps the
            // previous value.
            ILogiHALPtz hal = ILogiHALPtz.getService(true);
            if (hal == null) {
                Log.e(TAG, "Hal service is null");
                return false;
            }
            // The death recipient is linked before the proxy is published, so any proxy stored in
            // mHal has death notification attached.
            hal.linkToDeath(mDeathRecipient, 0 /*cookie*/);
            mHal = hal;
            Log.d(TAG, "Successful to connect vendor.logi.hardware.LogiHALPtz@1.0::ILogiHALPtz");
            return true;
        } catch (RemoteException e) {
            Log.e(TAG, "Failed to connect vendor.logi.hardware.LogiHALPtz@1.0::ILogiHALPtz: " + e);
            return false;
        }
    }

    public synchronized void disconnect() {
        // Only stops the base class's reconnect cycle; mHal, the listeners and the death link are
        // left as they are.
        stopReconnect();
    }

    /**
     * Each wrapper follows one pattern: it calls the HAL under the monitor, and on RemoteException
     * it logs, starts reconnecting and returns a fallback (0, null or false) instead of throwing.
     * Motion and position wrappers like this one first give dumpDiagnosticIfNeeded a chance to
     * run.
     */
    public synchronized int setPanAbsCur(int step) {
        try {
            dumpDiagnosticIfNeeded();
            return mHal.SetPanAbsCur(step);
        } catch (RemoteException e) {
            Log.e(TAG, "Failed to invoke ILogiHALPtz.SetPanAbsCur:" + e);
            startReconnect();
        }
        // Reached only after a RemoteException; 0 is the fallback for int results.
        return 0;
    }

    public synchronized long getPanAbsCur() {
        try {
            dumpDiagnosticIfNeeded();
            return mHal.GetPanAbsCur();
        } catch (RemoteException e) {
            Log.e(TAG, "Failed to invoke ILogiHALPtz.GetPanAbsCur:" + e);
            startReconnect();
        }
        return 0;
    }

    /**
     * Range queries skip the diagnostic check and return null on RemoteException.
     */
    public synchronized PtzRange getPanAbsRange() {
        try {
            return mHal.GetPanAbsRange();
        } catch (RemoteException e) {
            Log.e(TAG, "Failed to invoke ILogiHALPtz.GetPanAbsRange:" + e);
            startReconnect();
        }
        return null;
    }

    public synchronized int setTiltAbsCur(int step) {
        try {
            dumpDiagnosticIfNeeded();
            return mHal.SetTiltAbsCur(step);
        } catch (RemoteException e) {
            Log.e(TAG, "Failed to invoke ILogiHALPtz.SetTiltAbsCur:" + e);
            startReconnect();
        }
        return 0;
    }

    public synchronized long getTiltAbsCur() {
        try {
            dumpDiagnosticIfNeeded();
            return mHal.GetTiltAbsCur();
        } catch (RemoteException e) {
            Log.e(TAG, "Failed to invoke ILogiHALPtz.GetTiltAbsCur:" + e);
            startReconnect();
        }
        return 0;
    }

    public synchronized PtzRange getTiltAbsRange() {
        try {
            return mHal.GetTiltAbsRange();
        } catch (RemoteException e) {
            Log.e(TAG, "Failed to invoke ILogiHALPtz.GetTiltAbsRange:" + e);
            startReconnect();
        }
        return null;
    }

    public synchronized int setPanRelCur(int step) {
        try {
            dumpDiagnosticIfNeeded();
            return mHal.SetPanRelCur(step);
        } catch (RemoteException e) {
            Log.e(TAG, "Failed to invoke ILogiHALPtz.SetPanRelCur:" + e);
            startReconnect();
        }
        return 0;
    }

    public synchronized int setTiltRelCur(int step) {
        try {
            dumpDiagnosticIfNeeded();
            return mHal.SetTiltRelCur(step);
        } catch (RemoteException e) {
            Log.e(TAG, "Failed to invoke ILogiHALPtz.SetTiltRelCur:" + e);
            startReconnect();
        }
        return 0;
    }

    public synchronized int setZoomCur(int step) {
        try {
            dumpDiagnosticIfNeeded();
            return mHal.SetZoomCur(step);
        } catch (RemoteException e) {
            Log.e(TAG, "Failed to invoke ILogiHALPtz.SetZoomCur:" + e);
            startReconnect();
        }
        return 0;
    }

    public synchronized int getZoomCur() {
        try {
            dumpDiagnosticIfNeeded();
            return mHal.GetZoomCur();
        } catch (RemoteException e) {
            Log.e(TAG, "Failed to invoke ILogiHALPtz.GetZoomCur:" + e);
            startReconnect();
        }
        return 0;
    }

    public synchronized PtzRange getZoomRange() {
        try {
            return mHal.GetZoomRange();
        } catch (RemoteException e) {
            Log.e(TAG, "Failed to invoke ILogiHALPtz.GetZoomRange:" + e);
            startReconnect();
        }
        return null;
    }

    public synchronized int setFocusCur(int step) {
        try {
            dumpDiagnosticIfNeeded();
            return mHal.SetFocusCur(step);
        } catch (RemoteException e) {
            Log.e(TAG, "Failed to invoke ILogiHALPtz.SetFocusCur:" + e);
            startReconnect();
        }
        return 0;
    }

    public synchronized int getFocusCur() {
        try {
            dumpDiagnosticIfNeeded();
            return mHal.GetFocusCur();
        } catch (RemoteException e) {
            Log.e(TAG, "Failed to invoke ILogiHALPtz.GetFocusCur:" + e);
            startReconnect();
        }
        return 0;
    }

    public synchronized PtzRange getFocusRange() {
        try {
            return mHal.GetFocusRange();
        } catch (RemoteException e) {
            Log.e(TAG, "Failed to invoke ILogiHALPtz.GetFocusRange:" + e);
            startReconnect();
        }
        return null;
    }

    public synchronized int setZoomRelCur(int step) {
        try {
            dumpDiagnosticIfNeeded();
            return mHal.SetZoomRelCur(step);
        } catch (RemoteException e) {
            Log.e(TAG, "Failed to invoke ILogiHALPtz.SetZoomRelCur:" + e);
            startReconnect();
        }
        return 0;
    }

    public synchronized int setZoomStep(int step) {
        try {
            dumpDiagnosticIfNeeded();
            return mHal.SetZoomStep(step);
        } catch (RemoteException e) {
            Log.e(TAG, "Failed to invoke ILogiHALPtz.SetZoomStep:" + e);
            startReconnect();
        }
        return 0;
    }

    public synchronized int getZoomStepCur() {
        try {
            dumpDiagnosticIfNeeded();
            return mHal.GetZoomStepCur();
        } catch (RemoteException e) {
            Log.e(TAG, "Failed to invoke ILogiHALPtz.GetZoomStepCur:" + e);
            startReconnect();
        }
        return 0;
    }

    public synchronized int setFocusStep(int step) {
        try {
            dumpDiagnosticIfNeeded();
            return mHal.SetFocusStep(step);
        } catch (RemoteException e) {
            Log.e(TAG, "Failed to invoke ILogiHALPtz.SetFocusStep:" + e);
            startReconnect();
        }
        return 0;
    }

    public synchronized int getFocusStepCur() {
        try {
            dumpDiagnosticIfNeeded();
            return mHal.GetFocusStepCur();
        } catch (RemoteException e) {
            Log.e(TAG, "Failed to invoke ILogiHALPtz.GetFocusStepCur:" + e);
            startReconnect();
        }
        return 0;
    }

    /**
     * Status and sensor reads skip the diagnostic check, as the version reads below do.
     */
    public synchronized int getPIStatus() {
        try {
            return mHal.GetPIStatus();
        } catch (RemoteException e) {
            Log.e(TAG, "Failed to invoke ILogiHALPtz.getPIStatus:" + e);
            startReconnect();
        }
        return 0;
    }

    /**
     * Passes the four register-command arguments to the HAL unchanged, without the diagnostic
     * check.
     */
    public synchronized int setZFCmd(int addr_type, int data_type, int reg_addr, int data) {
        try {
            return mHal.SetZFCmd(addr_type, data_type, reg_addr, data);
        } catch (RemoteException e) {
            Log.e(TAG, "Failed to invoke ILogiHALPtz.SetZFCmd:" + e);
            startReconnect();
        }
        return 0;
    }

    public synchronized int setPanDeg(int step) {
        try {
            return mHal.SetPanDeg(step);
        } catch (RemoteException e) {
            Log.e(TAG, "Failed to invoke ILogiHALPtz.SetPanDeg:" + e);
            startReconnect();
        }
        return 0;
    }

    public synchronized int setTiltDeg(int step) {
        try {
            return mHal.SetTiltDeg(step);
        } catch (RemoteException e) {
            Log.e(TAG, "Failed to invoke ILogiHALPtz.SetTiltDeg:" + e);
            startReconnect();
        }
        return 0;
    }

    public synchronized int setCenter() {
        try {
            return mHal.SetCenter();
        } catch (RemoteException e) {
            Log.e(TAG, "Failed to invoke ILogiHALPtz.SetCenter:" + e);
            startReconnect();
        }
        return 0;
    }

    public synchronized int getPanTiltSensor() {
        try {
            return mHal.GetPanTiltSensor();
        } catch (RemoteException e) {
            Log.e(TAG, "Failed to invoke ILogiHALPtz.GetPanTiltSensor:" + e);
            startReconnect();
        }
        return 0;
    }

    public synchronized int setPTCmd(int addr_type, int data_type, int reg_addr, int data) {
        try {
            return mHal.SetPTCmd(addr_type, data_type, reg_addr, data);
        } catch (RemoteException e) {
            Log.e(TAG, "Failed to invoke ILogiHALPtz.SetPTCmd:" + e);
            startReconnect();
        }
        return 0;
    }

    public synchronized int setPanTilt_Relative(int val) {
        try {
            dumpDiagnosticIfNeeded();
            return mHal.SetPanTilt_Relative(val);
        } catch (RemoteException e) {
            Log.e(TAG, "Failed to invoke ILogiHALPtz.SetPanTilt_Relative:" + e);
            startReconnect();
        }
        return 0;
    }

    /**
     * Takes a long, unlike the int pan and tilt setters, and hands it to the HAL as is.
     */
    public synchronized int setPanTiltAbsCur(long val) {
        try {
            dumpDiagnosticIfNeeded();
            return mHal.SetPanTiltAbsCur(val);
        } catch (RemoteException e) {
            Log.e(TAG, "Failed to invoke ILogiHALPtz.SetPanTiltAbsCur:" + e);
            startReconnect();
        }
        return 0;
    }

    /**
     * Speed setters skip the diagnostic check.
     */
    public synchronized int setPanSpeed(int val) {
        try {
            return mHal.SetPanSpeed(val);
        } catch (RemoteException e) {
            Log.e(TAG, "Failed to invoke ILogiHALPtz.SetPanSpeed:" + e);
            startReconnect();
        }
        return 0;
    }

    public synchronized int setTiltSpeed(int val) {
        try {
            return mHal.SetTiltSpeed(val);
        } catch (RemoteException e) {
            Log.e(TAG, "Failed to invoke ILogiHALPtz.SetTiltSpeed:" + e);
            startReconnect();
        }
        return 0;
    }

    public synchronized int getPTFWVersion() {
        try {
            return mHal.GetPTFWVersion();
        } catch (RemoteException e) {
            Log.e(TAG, "Failed to invoke ILogiHALPtz.GetPTFWVersion:" + e);
            startReconnect();
        }
        return 0;
    }

    public synchronized int getPTHwVersion() {
        try {
            return mHal.GetPTHwVersion();
        } catch (RemoteException e) {
            Log.e(TAG, "Failed to invoke ILogiHALPtz.GetPTHwVersion:" + e);
            startReconnect();
        }
        return 0;
    }

    public synchronized int setZoomRelCtrl(int val) {
        try {
            dumpDiagnosticIfNeeded();
            return mHal.SetZoomRelCtrl(val);
        } catch (RemoteException e) {
            Log.e(TAG, "Failed to invoke ILogiHALPtz.SetZoomRelCtrl:" + e);
            startReconnect();
        }
        return 0;
    }

    public synchronized int getZFFWVersion() {
        try {
            return mHal.GetZFFWVersion();
        } catch (RemoteException e) {
            Log.e(TAG, "Failed to invoke ILogiHALPtz.GetZFFWVersion:" + e);
            startReconnect();
        }
        return 0;
    }

    public synchronized int getZFHwVersion() {
        try {
            return mHal.GetZFHwVersion();
        } catch (RemoteException e) {
            Log.e(TAG, "Failed to invoke ILogiHALPtz.GetZFHwVersion:" + e);
            startReconnect();
        }
        return 0;
    }

    /**
     * String version getters return null on RemoteException.
     */
    public synchronized String getFwVersionPT() {
        try {
            return mHal.getFwVersionPT();
        } catch (RemoteException e) {
            Log.e(TAG, "Failed to invoke ILogiHALPtz.getFwVersionPT:" + e);
            startReconnect();
        }
        return null;
    }

    public synchronized String getFwVersionZF() {
        try {
            return mHal.getFwVersionZF();
        } catch (RemoteException e) {
            Log.e(TAG, "Failed to invoke ILogiHALPtz.getFwVersionZF:" + e);
            startReconnect();
        }
        return null;
    }

    /**
     * The motor type is passed through as is; 0 is returned on RemoteException.
     */
    public synchronized int getMotorStatus(int type) {
        try {
            return mHal.getMotorStatus(type);
        } catch (RemoteException e) {
            Log.e(TAG, "Failed to invoke ILogiHALPtz.getMotorStatus:" + e);
            startReconnect();
        }
        return 0;
    }

    /**
     * Allows one client listener at a time: a second call returns false until stopMotorsMonitoring
     * clears the first. The client is stored only after the HAL returns an ID other than -1, so a
     * failed registration leaves no listener behind.
     */
    public synchronized boolean startMotorsMonitoring(PTZFHalMotorListener listener) {
        if (listener == null) return false;

        if (mMotorListener != null) {
            Log.e(TAG, "Failed to startMotorsMonitoring, the previous listener hasn't remove.");
            return false;
        }

        try {
            mMotorListenerId = mHal.startMotorsMonitoring(mHalMotorListener);
            if (mMotorListenerId == INCORRECT_LISTENER_ID) {
                Log.e(TAG, "Failed to startMotorsMonitoring, the listener ID is incorrect.");
                return false;
            }
            mMotorListener = listener;
            return true;
        } catch (RemoteException e) {
            Log.e(TAG, "Failed to invoke ILogiHALPtz.startMotorsMonitoring:" + e);
            startReconnect();
        }
        return false;
    }

    public synchronized void stopMotorsMonitoring(PTZFHalMotorListener listener) {
        // Nothing is stopped when no HAL registration or no client is recorded, for example after
        // a failed re-registration has cleared the listener.
        if (mMotorListenerId == INCORRECT_LISTENER_ID || mMotorListener == null) {
            return;
        }
        // Clients are matched by hashCode rather than by reference; a listener that does not match
        // leaves monitoring running.
        if (listener.hashCode() != mMotorListener.hashCode()) {
            Log.e(TAG, "Failed to stopMotorsMonitoring() listener's hashes are not equal");
            return;
        }
        try {
            // State is cleared only after the HAL call returns. If it throws, the ID and listener
            // stay set, and onReconnectSuccessfully registers the stub again.
            mHal.stopMotorsMonitoring(mMotorListenerId);
            mMotorListenerId = INCORRECT_LISTENER_ID;
            mMotorListener = null;
        } catch (RemoteException e) {
            Log.e(TAG, "Failed to invoke ILogiHALPtz.stopMotorsMonitoring:" + e);
            startReconnect();
        }
    }

    public synchronized int GoCosmeticCenter() {
        try {
            dumpDiagnosticIfNeeded();
            return mHal.GoCosmeticCenter();
        } catch (RemoteException e) {
            Log.e(TAG, "Failed to invoke ILogiHALPtz.GoCosmeticCenter:" + e);
            startReconnect();
        }
        return 0;
    }

    /**
     * Immutable pan and tilt pair returned by GetCosmeticCenter.
     */
    public static class HalPtData {
        public final int mPan;
        public final int mTilt;

        public HalPtData(int pan, int tilt) {
            mPan = pan;
            mTilt = tilt;
        }
    }

    /**
     * Returns null both when the HAL reports failure and on RemoteException.
     */
    public synchronized HalPtData GetCosmeticCenter() {
        try {
            dumpDiagnosticIfNeeded();
            // The code reads these holders right after the HAL call, so they must be filled by the
            // callback before that call returns. The atomics serve as mutable boxes the lambda can
            // write, since captured locals must be effectively final.
            var result = new AtomicBoolean();
            var pan = new AtomicInteger();
            var tilt = new AtomicInteger();
            mHal.GetCosmeticCenter((r, p, t) -> {
                result.set(r);
                pan.set(p);
                tilt.set(t);
            });
            // A false result maps to null, and the pan and tilt values are then ignored.
            if (!result.get()) {
                Log.e(TAG, "GetCosmeticCenter() failed");
                return null;
            }
            return new HalPtData(pan.get(), tilt.get());
        } catch (RemoteException e) {
            Log.e(TAG, "Failed to invoke ILogiHALPtz.GetCosmeticCenter:" + e);
            startReconnect();
        }
        return null;
    }

    /**
     * Only one manager listener may be registered; a null listener or a second listener is refused
     * with false.
     */
    public synchronized boolean setListener(PTZFHalManagerListener listener) {
        if (listener == null) return false;

        if (mListener != null) {
            Log.e(TAG, "Failed to setListener, the previous listener hasn't remove.");
            return false;
        }

        mListener = listener;
        return true;
    }

    public synchronized void removeListener(PTZFHalManagerListener listener) {
        if (listener == null || mListener == null) return;
        // Matched by hashCode, as in stopMotorsMonitoring; any other listener is ignored without
        // logging.
        if (listener.hashCode() != mListener.hashCode()) return;
        mListener = null;
    }

    /**
     * Throttles diagnostic dumps to one per DIAGNOSTIC_DURATION_MS. For example, with the last
     * dump at t=0, a call at 9,999 ms returns at once, while a call at 10,000 ms runs both dumps.
     * Callers already hold the monitor, so the synchronized modifier only re-enters it.
     */
    private synchronized void dumpDiagnosticIfNeeded() {
        var current = Instant.now();
        var timeElapsed = Duration.between(mLastDiagnosticTimestamp, current).toMillis();
        if (timeElapsed < DIAGNOSTIC_DURATION_MS) return;
        // The timestamp moves before the HAL calls, so a dump that fails is also not tried again
        // for another 10 s.
        mLastDiagnosticTimestamp = current;

        // PanTilt diagnostic
        try {
            var info = new AtomicReference<StmDiagnostic>();
            var result = new AtomicBoolean();
            mHal.dumpPtDiagnosticInfo((r, i) -> {
                result.set(r);
                info.set(i);
            });
            // The atomic holders print their current values in this log line.
            Log.d(TAG, "PanTilt STM Diagnostic result " + result + " info " + info);
            // Results are forwarded only if a manager listener is set; the log line is written
            // either way.
            if (mListener != null) {
                if (result.get()) {
                    var diagnosticInfo = info.get();
                    // Unpacks the four diagnostic fields into the listener call; info is read only
                    // when the HAL reported success.
                    mListener.onPtDiagnosticInfo(diagnosticInfo.errorCode, diagnosticInfo.autoRecoveryCount, diagnosticInfo.crushFlag, diagnosticInfo.i2cErrorCount);
                } else {
                    mListener.onPtDiagnosticFailed();
                }
            }
        } catch (RemoteException e) {
            // A transport failure reports the same failure callback as a negative HAL result, then
            // starts reconnecting.
            Log.e(TAG, "Failed to invoke ILogiHALPtz.dumpPtDiagnosticInfo: " + e);
            if (mListener != null) {
                mListener.onPtDiagnosticFailed();
            }
            startReconnect();
        }

        // Zoom and focus diagnostic
        try {
            // Sits in its own try block, so it runs even when the pan and tilt dump above threw.
            var info = new AtomicReference<StmDiagnostic>();
            var result = new AtomicBoolean();
            mHal.dumpZfDiagnosticInfo((r, i) -> {
                result.set(r);
                info.set(i);
            });
            Log.d(TAG, "ZoomFocus STM Diagnostic result " + result + " info " + info);
            if (mListener != null) {
                if (result.get()) {
                    var diagnosticInfo = info.get();
                    mListener.onZfDiagnosticInfo(diagnosticInfo.errorCode, diagnosticInfo.autoRecoveryCount, diagnosticInfo.crushFlag, diagnosticInfo.i2cErrorCount);
                } else {
                    mListener.onZfDiagnosticFailed();
                }
            }
        } catch (RemoteException e) {
            Log.e(TAG, "Failed to invoke ILogiHALPtz.dumpZfDiagnosticInfo: " + e);
            if (mListener != null) {
                mListener.onZfDiagnosticFailed();
            }
            startReconnect();
        }
    }

    /**
     * The calls from here down take a camera ID string, pass it to the HAL unchanged and skip the
     * diagnostic check.
     */
    public synchronized ZoomInfo getZoomInfo(String cam_id) {
        try {
            return mHal.getZoomInfo(cam_id);
        } catch (RemoteException e) {
            Log.e(TAG, "Failed to invoke ILogiHALPtz.getZoomInfo:" + e);
            startReconnect();
        }
        return null;
    }

    /**
     * Boolean results fall back to false on RemoteException, the same value as a HAL refusal.
     */
    public synchronized boolean setAppliedDigitalZoom(String cam_id, int current_zoom, int zoom_state) {
        try {
            return mHal.setAppliedDigitalZoom(cam_id, current_zoom, zoom_state);
        } catch (RemoteException e) {
            Log.e(TAG, "Failed to invoke ILogiHALPtz.setAppliedDigitalZoom:" + e);
            startReconnect();
        }
        return false;
    }

    public synchronized boolean setDigitalZoomCur(String cam_id, int Target_step, int Smooth_step) {
        try {
            return mHal.setDigitalZoomCur(cam_id, Target_step, Smooth_step);
        } catch (RemoteException e) {
            Log.e(TAG, "Failed to invoke ILogiHALPtz.setDigitalZoomCur:" + e);
            startReconnect();
        }
        return false;
    }

    /**
     * Int digital-zoom reads fall back to 0 on RemoteException.
     */
    public synchronized int getDigitalZoomCur(String cam_id) {
        try {
            return mHal.getDigitalZoomCur(cam_id);
        } catch (RemoteException e) {
            Log.e(TAG, "Failed to invoke ILogiHALPtz.getDigitalZoomCur:" + e);
            startReconnect();
        }
        return 0;
    }

    public synchronized int getDigitalZoomState(String cam_id) {
        try {
            return mHal.getDigitalZoomState(cam_id);
        } catch (RemoteException e) {
            Log.e(TAG, "Failed to invoke ILogiHALPtz.getDigitalZoomState:" + e);
            startReconnect();
        }
        return 0;
    }

    public synchronized boolean stopDigitalZoom(String cam_id) {
        try {
            return mHal.stopDigitalZoom(cam_id);
        } catch (RemoteException e) {
            Log.e(TAG, "Failed to invoke ILogiHALPtz.stopDigitalZoom:" + e);
            startReconnect();
        }
        return false;
    }
}
