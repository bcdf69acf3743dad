/*
 * Drives firmware updates of the HK, PT and ZF subsystems through the STM HAL and answers their
 * firmware and hardware version queries. applyPayload maps a destination string to a device id and
 * cancels any previous run. It then refreshes both version caches, arms a start timeout on the
 * main looper and hands the file to the HAL. Progress arrives in STMHalListener.onUpdate, which
 * forwards results to the caller's listener and either finishes the update or passes failures to
 * updateFailed, which may retry. Two VersionHandler instances keep the last read versions and
 * serve them unchanged while a device reports it is updating. mUpdatedDevice, mUpdatedFile and
 * mRetryCounter describe the single update in flight.
 */
package com.garnelix.service.fwupdate.engine;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.Nullable;

import com.garnelix.service.configuration.ServiceConfiguration;
import com.garnelix.service.fwupdate.utils.CancelableListener;
import com.garnelix.service.fwupdate.utils.FWVersionsUtil;
import com.garnelix.service.halmanager.ptzf.PTZFHalManager;
import com.garnelix.service.halmanager.stm.STMHalManager;
import com.garnelix.service.halmanager.stm.STMHalManagerListener;
import com.garnelix.service.models.control.HwModel;
import com.garnelix.service.models.update.FWUpdateSubsystem;
import com.garnelix.service.utils.ServiceUtils;
import com.garnelix.service.utils.log.Logger;
import com.garnelix.service.utils.log.LoggerManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import vendor.logitech.hardware.stm.V1_0.STM_DEVICE;
import vendor.logitech.hardware.stm.V1_0.STM_STATUS;

/**
 * Engine to update STM firmware
 */
public class LogiSTMUpdateEngine implements ILogiUpdateEngine {

    /**
     * Destination strings accepted by selectDestination and isAvailable; any other string maps to
     * device -1.
     */
    public static final String DEST_HK = "HK";
    public static final String DEST_PT = "PT";
    public static final String DEST_ZF = "ZF";

    private static final String TAG = "Logi_FWUPDS_" + LogiSTMUpdateEngine.class.getSimpleName();
    private static final Logger LOGGER = LoggerManager.getDefault().getLogger(TAG);
    /**
     * With a limit of 3, the first and second HAL failures of one update each trigger a retry
     * (counter 1 and 2), and the third (counter 3) is reported to the caller.
     */
    private static final int RETRY_LIMITATION = 3;

    /**
     * Time allowed after applyPayload for the HAL to report a status other than STARTED; when it
     * elapses the update is reported as TimeOut and is not retried.
     */
    private static final int UPDATE_TIMEOUT_MSEC = 5_000;
    /**
     * Upper bound for one version query in VersionHandler.updateVersion; when it expires the
     * cached value becomes "0.0.0".
     */
    private static final int GET_VER_TIMEOUT_MSEC = 200;

    private STMHalManager mSTMHalMgr = new STMHalManager();
    private PTZFHalManager mPTZFHalMgr = new PTZFHalManager();

    /**
     * Counts failures of the current update; only finishUpdate resets it to 0.
     */
    private int mRetryCounter = 0;
    @Nullable
    private CancelableListener<ILogiUpdateEngineListener> mCancelableListener;
    private STMHalListener mSTMHalMgrListener = new STMHalListener();
    /**
     * Device id and image path of the update in flight, set by applyPayload and reused by every
     * retry through startUpdate.
     */
    private int mUpdatedDevice;
    private String mUpdatedFile;
    /**
     * Runs the start timeout on the main thread; removeCallbacksAndMessages(null) in stop() and in
     * onUpdate drops it.
     */
    private Handler mTimeoutHandler = new Handler(Looper.getMainLooper());
    /**
     * Separate caches for firmware and hardware versions, each filled by its own getter set in the
     * constructor.
     */
    private VersionHandler mVersionHandler;
    private VersionHandler mHwVersionHandler;

    /**
     * The HAL query a VersionHandler refreshes its cache from.
     */
    private interface IVersionGetter {
        String get(int device);
    }

    /**
     * Used to implement a cache for STM version.
     * Also, some devices may not request the version while updating firmware
     * (the subsystem may restart during the update, so any call may return an incorrect version, like 0.0.0).
     * This helper gets the actual version from versionGetter at appropriate time and
     * responds with the cached value while the device is updating firmware.
     */
    private static class VersionHandler {
        /**
         * Per-device updating flag and last read version; a device never seen reads as not
         * updating and as "0.0.0".
         */
        private Map<Integer, Boolean> mIsUpdating = new HashMap<>();
        private Map<Integer, String> mVerCache = new HashMap<>();
        private IVersionGetter mVerGetter;

        VersionHandler(IVersionGetter verGetter) {
            mVerGetter = verGetter;
        }

        synchronized boolean isUpdating(int device) {
            Boolean isUpdating = mIsUpdating.get(device);
            return isUpdating != null ? isUpdating : false;
        }

        synchronized public String getVersion(int device) {
            String version = mVerCache.get(device);
            return version != null ? version : "0.0.0";
        }

        /**
         * Runs the getter on a fresh single-thread executor and waits at most
         * GET_VER_TIMEOUT_MSEC, so a hanging HAL call costs the caller about 200 ms; a timeout or
         * any other exception caches "0.0.0". Because the method is synchronized, isUpdating and
         * getVersion calls on the same handler wait until it returns.
         */
        synchronized void updateVersion(int device) {
            ExecutorService executor = Executors.newSingleThreadExecutor();
            Future<String> future = executor.submit(() -> mVerGetter.get(device));
            try {
                mVerCache.put(device, future.get(GET_VER_TIMEOUT_MSEC, TimeUnit.MILLISECONDS));
            } catch (TimeoutException e) {
                Log.e(TAG, "Get " + STM_DEVICE.toString(device) + " version timeout");
                mVerCache.put(device, "0.0.0");
            } catch (Exception e) {
                Log.e(TAG, "Failed to update version:" + e.toString());
                mVerCache.put(device, "0.0.0");
            }

            // shutdown does not interrupt a getter still running after the timeout;
            // awaitTermination then blocks up to one more second for it, and the executor is
            // dropped either way.
            executor.shutdown();
            try {
                executor.awaitTermination(1, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Log.e(TAG, "Failed to await termination", e);
            }
        }

        /**
         * STARTED marks the device as updating, and the terminal statuses also handled by
         * STMHalListener clear the mark. Other statuses, including IN_PROGRESS, leave it unchanged.
         */
        synchronized public void onUpdate(int device, int status) {
            switch (status) {
                case STM_STATUS.STARTED:
                    mIsUpdating.put(device, true);
                    break;
                case STM_STATUS.SUCCESSFUL:
                case STM_STATUS.FAILED:
                case STM_STATUS.REBOOT_FAILED:
                case STM_STATUS.SET_BOOTCLOCK_FAILED:
                case STM_STATUS.SET_CAM_POWER_FAILED:
                    mIsUpdating.put(device, false);
                    break;
                default:
                    // ignore
                    break;
            }
        }
    }

    /**
     * Internal listener to STM HAL manager.
     */
    private class STMHalListener implements STMHalManagerListener {
        @Nullable
        private CancelableListener<ILogiUpdateEngineListener> mCancelableUEListener;

        public void setListener(final CancelableListener<ILogiUpdateEngineListener> listener) {
            mCancelableUEListener = listener;
        }

        /**
         * Callback that will be called on SL device update result callback.
         *
         * @param device   - id of SL device for  subscription according to [STM_DEVICE], eg [STM_DEVICE.HK]
         * @param status   - update status, includes SUCCESS or FAIL etc.
         * @param progress - update progress value.
         */
        @Override
        public void onUpdate(int device, int status, float progress) {
            // Both caches see every device's status before the device filter, so their updating
            // flags stay current even for devices this engine did not start.
            mVersionHandler.onUpdate(device, status);
            mHwVersionHandler.onUpdate(device, status);

            if (device != mUpdatedDevice) {
                // we as LogiSTMUpdateEngine don't care about updates of other STMs, but other HAL listeners may
                return;
            }

            // A STARTED status alone leaves the timer armed, so an update that starts but reports
            // nothing else within 5 s still times out.
            if (status != STM_STATUS.STARTED) {
                // as this is not the start notification, the update has started, no need to have a timer for that anymore
                mTimeoutHandler.removeCallbacksAndMessages(null);
            }

            // With no caller listener the caches are still updated above, but no result is sent
            // and finishUpdate is not reached here.
            if (mCancelableUEListener == null) {
                return;
            }

            switch (status) {
                case STM_STATUS.STARTED:
                    updateStatus(mCancelableUEListener, new LogiUpdateEngineResult(
                            LogiUpdateEngineResult.ResultCode.Started,
                            "Update has been started", progress));
                    break;
                case STM_STATUS.IN_PROGRESS:
                    updateStatus(mCancelableUEListener, new LogiUpdateEngineResult(
                            LogiUpdateEngineResult.ResultCode.InProgress,
                            "Update is in progress", progress));
                    break;
                case STM_STATUS.SUCCESSFUL:
                    // We need to send two progress notifications here:
                    // * one to indicate that the required reboot started
                    // * one to indicate that update finished successfully
                    updateStatus(mCancelableUEListener, new LogiUpdateEngineResult(
                            LogiUpdateEngineResult.ResultCode.RebootRequired,
                            "Reboot is required to finish update", progress));
                    updateStatus(mCancelableUEListener, new LogiUpdateEngineResult(
                            LogiUpdateEngineResult.ResultCode.Successful,
                            "Update finished successfully", 1.0f));
                    // finishUpdate resets the retry count and unregisters this listener from the
                    // HAL, which ends the update.
                    finishUpdate(device);
                    break;
                //@formatter:off
                case STM_STATUS.FAILED:
                case STM_STATUS.REBOOT_FAILED:
                case STM_STATUS.SET_BOOTCLOCK_FAILED:
                case STM_STATUS.SET_CAM_POWER_FAILED:
                    // All four HAL failure statuses share ResultCode.Failed; updateFailed chooses
                    // between a retry and a final report.
                    updateFailed(device, status, LogiUpdateEngineResult.ResultCode.Failed, mCancelableUEListener);
                    break;
                    //@formatter:on
                default:
                    // ignore
                    break;
            }
        }
    }

    /**
     * Wires each cache to its own subsystem query; the lambdas capture this engine and reach its
     * HAL managers only when updateVersion runs.
     */
    public LogiSTMUpdateEngine() {
        Log.v(TAG, "LogiSTMUpdateEngine");

        mVersionHandler = new VersionHandler(
                device -> {
                    return getVersionFromSubsystem(device);
                }
        );

        mHwVersionHandler = new VersionHandler(
                device -> {
                    return getHwVersionFromSubsystem(device);
                }
        );
    }

    @Override
    public boolean init() {
        LOGGER.traceMethodCall();

        // Both HAL connections must succeed; the && short-circuits, so the PTZF manager is not
        // connected when the STM connect fails.
        return mSTMHalMgr.connect() && mPTZFHalMgr.connect();
    }

    /**
     * Maps HK, PT and ZF to 0, 1 and 2, which the rest of the engine uses as the STM device id;
     * any other string is logged and gives -1.
     */
    private int selectDestination(String destination) {
        if (destination.equals(DEST_HK)) {
            return 0;
        } else if (destination.equals(DEST_PT)) {
            return 1;
        } else if (destination.equals(DEST_ZF)) {
            return 2;
        }
        Log.e(TAG, "Unknown device: " + destination);
        return -1;
    }

    @Nullable
    private static FWUpdateSubsystem deviceIntoSubsystem(int device) {
        switch (device) {
            case STM_DEVICE.HK:
                return FWUpdateSubsystem.STM_HK;
            case STM_DEVICE.PT:
                return FWUpdateSubsystem.STM_PT;
            case STM_DEVICE.ZF:
                return FWUpdateSubsystem.STM_ZF;
        }
        return null;
    }

    @Override
    public boolean applyPayload(String destination, String filePath, ILogiUpdateEngineListener listener) {
        LOGGER.traceMethodCall("file", filePath);

        // before updating firmware, check the destination value
        int device = selectDestination(destination);
        if (device == -1) {
            Log.e(TAG, "Destination incorrect.");
            return false;
        }

        // Stopping first clears any pending timeout and cancels the previous caller's listener
        // before the new one is installed.
        stop();

        // Create a new listener for new update process
        CancelableListener<ILogiUpdateEngineListener> cancelableListener =
                new CancelableListener<>(listener);
        mCancelableListener = cancelableListener;
        // The same wrapper goes to both the engine field and the HAL listener, so stop() cancels
        // exactly what the HAL callbacks report to.
        mSTMHalMgrListener.setListener(cancelableListener);

        File imageFile = null;
        try {
            imageFile = new File(filePath);
            // A missing file returns false after the new listener is already installed; no timeout
            // is armed and the HAL is not called.
            if (!imageFile.exists()) {
                Log.e(TAG, filePath + " not available");
                return false;
            }
        } catch (Exception e) {
            Log.e(TAG, "imageFile.exists()", e);
            return false;
        }

        // refresh the cached versions for device.
        mVersionHandler.updateVersion(device);
        mHwVersionHandler.updateVersion(device);
        mUpdatedDevice = device;
        mUpdatedFile = filePath;
        // TIMEOUT, which updateFailed never retries. The lambda reads
        // mUpdatedDevice when it fires but reports to this call's listener.
        mTimeoutHandler.postDelayed(() -> {
            updateFailed(mUpdatedDevice, STM_STATUS.TIMEOUT,
                    LogiUpdateEngineResult.ResultCode.TimeOut, cancelableListener);
        }, UPDATE_TIMEOUT_MSEC);

        // Returns the HAL load result; on false, startUpdate has already unregistered the listener
        // and cancelled the timeout.
        return startUpdate(mSTMHalMgrListener);
    }

    @Override
    public String getVersion(String destination) {
        LOGGER.traceMethodCall("destination", destination);
        // return the version of device specific by destination

        int device = selectDestination(destination);
        // While a device is flagged as updating the HAL is not queried, because a restarting
        // subsystem may report a wrong version. An unknown destination (-1) is never flagged, so
        // it goes through the getter, whose default branch yields "0.0.0".
        if (mVersionHandler.isUpdating(device)) {
            Log.v(TAG, destination + " is under update process, return cached version.");
        } else {
            mVersionHandler.updateVersion(device);
        }

        String version = mVersionHandler.getVersion(device);
        FWUpdateSubsystem subsystem = deviceIntoSubsystem(device);
        // getVersionFromSubsystem and the cache fallbacks all yield a non-empty string, so in
        // practice the write is skipped only for an unknown device.
        if (subsystem != null && !ServiceUtils.isStringEmpty(version)) {
            FWVersionsUtil.dumpVersionIntoSystemProperty(subsystem, version);
        }
        return version;
    }

    @Override
    public String getHwVersion(String destination) {
        LOGGER.traceMethodCall("destination", destination);

        int device = selectDestination(destination);
        // Same cache rule as getVersion; the HK hardware value is cached as the HAL returns it,
        // without the "0.0.0" fallback, so it may be empty here.
        if (mHwVersionHandler.isUpdating(device)) {
            Log.v(TAG, destination + " is under update process, return cached hw version.");
        } else {
            mHwVersionHandler.updateVersion(device);
        }

        String hwVersion = mHwVersionHandler.getVersion(device);
        FWUpdateSubsystem subsystem = deviceIntoSubsystem(device);
        if (subsystem != null && !ServiceUtils.isStringEmpty(hwVersion)) {
            FWVersionsUtil.dumpHwVersionIntoSystemProperty(subsystem, hwVersion);
        }
        return hwVersion;
    }

    @Override
    public boolean isAvailable(String destination) {
        LOGGER.traceMethodCall("destination", destination);

        // the ZF should be ignoreable if it's not available.
        if (destination.equals(DEST_ZF) && !ServiceConfiguration.isStmZFAvailable()) {
            return false;
        }

        int device = selectDestination(destination);
        if (device == -1) {
            return false;
        }

        return mSTMHalMgr.isAvailable(device);
    }

    @Override
    public void stop() {
        LOGGER.traceMethodCall();
        // Clears the pending timeout and cancels the current listener; unregistering the HAL
        // listener and resetting the retry counter are left to finishUpdate.
        mTimeoutHandler.removeCallbacksAndMessages(null);
        cancelCurrentListener();
    }

    // cancel the current listener, if any
    private void cancelCurrentListener() {
        if (mCancelableListener != null) {
            mCancelableListener.cancel();
            mCancelableListener = null;
        }
    }

    /**
     * get version from subsystem
     */
    private String getVersionFromSubsystem(int device) {
        // HK is read from the STM HAL, PT and ZF from the PTZF HAL; a null or empty answer, or an
        // unknown device, returns "0.0.0".
        String version = null;
        switch (device) {
            case STM_DEVICE.HK:
                version = mSTMHalMgr.getVersion(device);
                break;
            case STM_DEVICE.PT:
                version = mPTZFHalMgr.getFwVersionPT();
                break;
            case STM_DEVICE.ZF:
                version = mPTZFHalMgr.getFwVersionZF();
                break;
            default:
                Log.e(TAG, "getVersionFromSubsystem: " + STM_DEVICE.toString(device) + " is invalid");
        }

        if (ServiceUtils.isStringEmpty(version)) {
            version = "0.0.0";
        }
        return version;
    }

    /**
     * get hardware version from subsystem
     */
    private String getHwVersionFromSubsystem(int device) {
        String hwVersion = null;
        switch (device) {
            case STM_DEVICE.HK:
                // The HK value is returned as the HAL gives it, skipping the "0.0.0" fallback
                // below.
                return mSTMHalMgr.getHwVersion(device);
            case STM_DEVICE.PT:
            case STM_DEVICE.ZF:
                // PT and ZF both read the PT hardware number; 0 yields "0.0.0", otherwise a value
                // of 3 becomes "kdd.3" on the Diddy model and "3.0.0" on any other.
                int version = mPTZFHalMgr.getPTHwVersion();
                if (version == 0) {
                    break;
                }
                if (ServiceConfiguration.getHwModel() == HwModel.Diddy) {
                    hwVersion = "kdd." + version;
                } else {
                    hwVersion = version + ".0.0";
                }
                break;
            default:
                Log.e(TAG, "getHwVersionFromSubsystem:" + STM_DEVICE.toString(device) + " is invalid");
        }

        if (hwVersion == null) {
            hwVersion = "0.0.0";
        }

        return hwVersion;
    }

    /**
     * Registers the listener for mUpdatedDevice and asks the HAL to load mUpdatedFile; when the
     * load fails it finishes the update and stops, dropping the timeout and the caller's listener,
     * and returns false.
     */
    private boolean startUpdate(STMHalListener listener) {
        //@formatter:off
        boolean isSuccess;
        mSTMHalMgr.setListener(mUpdatedDevice, listener);
        isSuccess = mSTMHalMgr.load(mUpdatedDevice, mUpdatedFile);
        if (!isSuccess) {
            finishUpdate(mUpdatedDevice);
            stop();
        }
        return isSuccess;
        //@formatter:on
    }

    /**
     * Notify finished update
     */
    private void finishUpdate(int device) {
        LOGGER.traceMethodCall("device", STM_DEVICE.toString(device));
        mRetryCounter = 0;
        mSTMHalMgr.removeListener(mSTMHalMgrListener);
    }

    /**
     * TIMEOUT comes only from the engine's own timeout; the other failures come from HAL callbacks.
     */
    private void updateFailed(int device, int status, final LogiUpdateEngineResult.ResultCode type,
                              CancelableListener<ILogiUpdateEngineListener> listener) {
        LOGGER.traceMethodCall("device", STM_DEVICE.toString(device),
                "status", STM_STATUS.toString(status));
        String errorDescription;
        switch (status) {
            case STM_STATUS.TIMEOUT:
                errorDescription = STM_DEVICE.toString(device) + " update timeout.";
                break;
            case STM_STATUS.FAILED:
                errorDescription = STM_DEVICE.toString(device) + " update failed.";
                break;
            case STM_STATUS.REBOOT_FAILED:
                errorDescription = STM_DEVICE.toString(device) + " update failed. Subsystem reboot failed.";
                break;
            case STM_STATUS.SET_BOOTCLOCK_FAILED:
                errorDescription = STM_DEVICE.toString(device) + " update failed. Subsystem set boot clock failed.";
                break;
            case STM_STATUS.SET_CAM_POWER_FAILED:
                errorDescription = STM_DEVICE.toString(device) + " update failed. Set camera power failed.";
                break;
            default:
                errorDescription = "Unknown failure after update start";
        }
        Log.e(TAG, "updateFailed: " + errorDescription);

        // Example: the HAL reports FAILED three times in one update; the counter goes 1, 2, 3, the
        // first two failures reload the same file, and the third sends RebootRequired and then
        // Failed. A TIMEOUT is reported at once, whatever the counter.
        mRetryCounter++;
        // Retry the update unless it timed out, up to RETRY_LIMITATION attempts.
        if ((status != STM_STATUS.TIMEOUT) && (mRetryCounter < RETRY_LIMITATION)) {
            Log.e(TAG, "Retry " + STM_DEVICE.toString(device) + " updating " + mRetryCounter + " times");
            startUpdate(null);
        } else {
            // The final report always sends RebootRequired first and then the failure code with
            // progress 0, in the same two steps as the success report.
            updateStatus(listener, new LogiUpdateEngineResult(
                    LogiUpdateEngineResult.ResultCode.RebootRequired,
                    "Reboot is required to finish update", 0.0f));
            updateStatus(listener,
                    new LogiUpdateEngineResult(type, errorDescription, 0.0f));
            finishUpdate(device);
        }
    }
}
