/*
 * Applies an OTA package on this device through the Android UpdateEngine. applyPayload checks that
 * the zip exists and reads its payload properties and metadata. It requires the metadata's build
 * keys to equal the system's, then drops the previous listener and engine binding before binding a
 * fresh UpdateEngine and submitting the payload. UpdateEngineCallbackImpl turns status and
 * completion codes into LogiUpdateEngineResult values, and unbinds after a non-canceled completion
 * if its request is still current. Every method shown ignores its address argument.
 */
package com.garnelix.service.fwupdate.engine;

import android.os.Build;
import android.os.UpdateEngine;
import android.os.UpdateEngineCallback;
import android.util.Log;

import androidx.annotation.Nullable;

import com.garnelix.service.configuration.ServiceConfiguration;
import com.garnelix.service.fwupdate.utils.CancelableListener;
import com.garnelix.service.utils.ServiceUtils;
import com.garnelix.service.utils.log.Logger;
import com.garnelix.service.utils.log.LoggerManager;

import java.io.BufferedReader;
import java.io.File;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.zip.ZipFile;

public class LogiAndroidUpdateEngine implements ILogiUpdateEngine {

    private static final String TAG = "Logi_FWUPDS_" + LogiAndroidUpdateEngine.class.getSimpleName();
    private static final Logger LOGGER = LoggerManager.getDefault().getLogger(TAG);

    /**
     * Entries read from inside the OTA zip: the properties lines passed to the engine as headers,
     * and the metadata holding the payload offset, size and build keys.
     */
    private static final String PAYLOAD_PROPERTY_FILE = "payload_properties.txt";
    private static final String METADATA_FILE = "META-INF/com/android/metadata";

    /**
     * Read once at class load and compared with the package's build keys in applyPayload.
     */
    private static final String SYSTEM_BUILD_KEYS = ServiceConfiguration.getBuildKeys();

    /**
     * Engine bound for the current request; null before the first apply and after cleanup.
     */
    @Nullable
    private UpdateEngine mUpdateEngine;

    /**
     * Listener of the current request; the completion callback compares its own listener with this
     * one to tell whether its request is still current.
     */
    @Nullable
    private CancelableListener<ILogiUpdateEngineListener> mCancelableListener;

    public LogiAndroidUpdateEngine() {
        Log.v(TAG, "LogiAndroidUpdateEngine");
    }

    /**
     * Needs no setup, so it always reports success.
     */
    @Override
    public boolean init() {
        LOGGER.traceMethodCall();
        return true;
    }

    /**
     * Returns true once the payload has been handed to the engine; the outcome arrives later
     * through the listener. Each check failure logs and returns false without touching the current
     * binding or listener.
     */
    @Override
    public synchronized boolean applyPayload(String address, String file, ILogiUpdateEngineListener listener) {
        LOGGER.traceMethodCall("file", file);

        if (ServiceUtils.isStringEmpty(file)) {
            Log.e(TAG, "File name is empty");
            return false;
        }

        // The payload is passed to the update engine as a file URL
        String otaFileName = "file:///" + file;
        File otaFile;
        try {
            otaFile = new File(new URI(otaFileName));
            if (!otaFile.exists()) {
                Log.e(TAG, otaFile + " not available");
                return false;
            }
        } catch (Exception e) {
            Log.e(TAG, "Cannot get file: " + otaFileName, e);
            return false;
        }

        List<String> propFileLines;
        List<String> metaFileLines;
        // Resources close in reverse order; any failure opening the zip or reading either entry
        // returns false.
        try (ZipFile otaZipFile = new ZipFile(otaFile);
            BufferedReader propFileReader = LogiAndroidUpdateEngineUtil
                    .getBufferedReader(
                        LogiAndroidUpdateEngineUtil
                                .getInputStream(otaZipFile, PAYLOAD_PROPERTY_FILE));
            BufferedReader metaFileReader = LogiAndroidUpdateEngineUtil
                    .getBufferedReader(
                        LogiAndroidUpdateEngineUtil
                                .getInputStream(otaZipFile, METADATA_FILE));) {

            propFileLines = LogiAndroidUpdateEngineUtil.readAllLines(propFileReader);
            metaFileLines = LogiAndroidUpdateEngineUtil.readAllLines(metaFileReader);
        } catch (Exception e) {
            Log.e(TAG, "Cannot read OTA file properties", e);
            return false;
        }

        Map<String, String> metadata = LogiAndroidUpdateEngineUtil
                .parseMetadataProperties(metaFileLines);

        // Index 0 is the payload offset and index 1 is its size within the zip, as passed to
        // applyPayload below.
        int[] payloadOffsetAndSize = LogiAndroidUpdateEngineUtil.getPayloadOffsetAndSize(metadata);
        if (payloadOffsetAndSize == null) {
            Log.e(TAG, "Cannot find payload offset and size in metadata");
            return false;
        }

        String otaBuildKeys = LogiAndroidUpdateEngineUtil.getBuildKeys(metadata);
        if (ServiceUtils.isStringEmpty(otaBuildKeys)) {
            Log.e(TAG, "Cannot find build keys in metadata");
            return false;
        }

        // Exact string match; a package built for other keys is refused before any engine state
        // changes.
        if (!Objects.equals(otaBuildKeys, SYSTEM_BUILD_KEYS)) {
            Log.e(TAG, "Cannot apply build. Build Keys does not match System Keys");
            return false;
        }

        // Drop the previous request's listener and unbind its engine first, so the new callback's
        // listener is the only current one.
        cancelCurrentListener();
        updateCleanUp();
        // Kept in a local so the callback holds this exact instance for the identity check in
        // onPayloadApplicationComplete.
        CancelableListener<ILogiUpdateEngineListener> cancelableListener = mCancelableListener = new CancelableListener<>(listener);
        mUpdateEngine = new UpdateEngine();
        mUpdateEngine.bind(new UpdateEngineCallbackImpl(cancelableListener));

        // Cancels any update already running in the engine before submitting; an exception from
        // cancel is swallowed inside cancelEngine.
        cancelEngine();
        // The engine receives the file URL rather than the path, plus each properties line as a
        // header.
        mUpdateEngine.applyPayload(
                otaFileName,
                payloadOffsetAndSize[0],
                payloadOffsetAndSize[1],
                propFileLines.toArray(new String[0]));
        return true;
    }

    /**
     * Reports the running build's incremental version, whatever the address.
     */
    @Override
    public String getVersion(String address) {
        LOGGER.traceMethodCall();
        return Build.VERSION.INCREMENTAL;
    }

    @Override
    public String getHwVersion(String address) {
        LOGGER.traceMethodCall();
        return ServiceConfiguration.getHardwareRevision();
    }

    /**
     * The local engine is reported as available for any address.
     */
    @Override
    public boolean isAvailable(String address) {
        LOGGER.traceMethodCall();
        return true;
    }

    /**
     * cancelEngine must run before updateCleanUp, which nulls mUpdateEngine and would turn the
     * cancel into a no-op.
     */
    @Override
    public synchronized void stop() {
        LOGGER.traceMethodCall();
        cancelCurrentListener();
        cancelEngine();
        updateCleanUp();
    }

    private void cancelCurrentListener() {
        if (this.mCancelableListener != null) {
            this.mCancelableListener.cancel();
            this.mCancelableListener = null;
        }
    }

    /**
     * Does nothing when no engine is bound; any exception from cancel is logged as having no
     * update to cancel and is ignored.
     */
    private void cancelEngine() {
        LOGGER.traceMethodCall();
        if (mUpdateEngine != null) {
            try {
                mUpdateEngine.cancel();
            } catch (Exception e) {
                Log.d(TAG, "No ongoing update to cancel");
            }
        }
    }

    private synchronized void updateCleanUp() {
        LOGGER.traceMethodCall();
        if (mUpdateEngine != null) {
            mUpdateEngine.unbind();
            mUpdateEngine = null;
        }
    }

    /**
     * Bound to one request's listener, so results from an engine replaced by a later request go to
     * that earlier listener, not to the current one.
     */
    private class UpdateEngineCallbackImpl extends UpdateEngineCallback {

        private final CancelableListener<ILogiUpdateEngineListener> mCancelableUEListener;

        public UpdateEngineCallbackImpl(CancelableListener<ILogiUpdateEngineListener> listener) {
            this.mCancelableUEListener = listener;
        }

        /**
         * Maps status codes to results. 0, 1, 2 and 4 report Started; 3 reports InProgress with
         * the engine's percent; 5 reports InProgress at full progress; 6 reports RebootRequired.
         * 8, 9 and any other code, including 7, report Failed.
         */
        @Override
        public void onStatusUpdate(int status, float percent) {
            Log.v(TAG, "onStatusUpdate: " + LogiAndroidUpdateEngineStatuses.getStatusName(status) + " progress=" + percent);
            switch (status) {
                case 0: // IDLE
                case 1: // CHECKING_FOR_UPDATE
                case 2: // UPDATE_AVAILABLE
                case 4: // VERIFYING
                    updateStatus(this.mCancelableUEListener,
                            new LogiUpdateEngineResult(
                                LogiUpdateEngineResult.ResultCode.Started,
                                "Update has been started",
                                percent));
                    break;
                case 3: // DOWNLOADING
                    updateStatus(this.mCancelableUEListener,
                            new LogiUpdateEngineResult(
                                LogiUpdateEngineResult.ResultCode.InProgress,
                                "Update is in progress",
                                percent));
                    break;
                case 5: // FINALIZING
                    updateStatus(this.mCancelableUEListener,
                            new LogiUpdateEngineResult(
                                LogiUpdateEngineResult.ResultCode.InProgress,
                                "Update is in progress",
                                PROGRESS_COMPLETED));
                    break;
                case 6: // UPDATED_NEED_REBOOT
                    updateStatus(this.mCancelableUEListener,
                            new LogiUpdateEngineResult(
                                LogiUpdateEngineResult.ResultCode.RebootRequired,
                                "Reboot is required to finish update",
                                percent));
                    break;
                case 8: // ATTEMPTING_ROLLBACK
                    updateStatus(this.mCancelableUEListener,
                            new LogiUpdateEngineResult(
                                LogiUpdateEngineResult.ResultCode.Failed,
                                "Rollback is not supported",
                                percent));
                    break;
                case 9: // DISABLED
                    updateStatus(this.mCancelableUEListener,
                            new LogiUpdateEngineResult(
                                LogiUpdateEngineResult.ResultCode.Failed,
                                "Update is disabled",
                                percent));
                    break;
                default:
                    Log.e(TAG, "Invalid status code");
                    updateStatus(this.mCancelableUEListener,
                            new LogiUpdateEngineResult(
                                LogiUpdateEngineResult.ResultCode.Failed,
                                "Unknown failure after update start",
                                percent));
            }
        }

        /**
         * Success reports Successful at full progress; cancel reports Canceled and anything else
         * reports Failed, both at zero progress.
         */
        @Override
        public void onPayloadApplicationComplete(int error) {
            Log.v(TAG, "onPayloadApplicationComplete: " + LogiAndroidUpdateEngineErrorCodes.getCodeName(error));
            boolean cleanUpExecuted = true;
            if (LogiAndroidUpdateEngineErrorCodes.isUpdateSucceeded(error)) {
                updateStatus(this.mCancelableUEListener,
                    new LogiUpdateEngineResult(
                        LogiUpdateEngineResult.ResultCode.Successful,
                        "Update finished successfully",
                        PROGRESS_COMPLETED));
            } else if (LogiAndroidUpdateEngineErrorCodes.isUpdateCanceled(error)) {
                updateStatus(this.mCancelableUEListener,
                    new LogiUpdateEngineResult(
                        LogiUpdateEngineResult.ResultCode.Canceled,
                        "Update has been canceled",
                        PROGRESS_NOT_COMPLETED));
                // Canceled skips unbinding; within this class only stop and applyPayload cancel,
                // and both call updateCleanUp themselves.
                cleanUpExecuted = false;
            } else {
                updateStatus(this.mCancelableUEListener,
                    new LogiUpdateEngineResult(
                        LogiUpdateEngineResult.ResultCode.Failed,
                        "Unknown failure after update start",
                        PROGRESS_NOT_COMPLETED));
            }

            if (cleanUpExecuted) {
                // Under the instance lock, unbind only if this callback's listener is still the
                // current one, so a late completion from a replaced request cannot unbind the
                // newer engine.
                synchronized (LogiAndroidUpdateEngine.this) {
                    if (this.mCancelableUEListener == mCancelableListener) {
                        updateCleanUp();
                    }
                }
            }
        }
    }
}
