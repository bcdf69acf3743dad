/*
 * Serves firmware-update manifests and images from a local zip archive through the
 * IOTACommunicator interface. A caller sets the archive and calls init() to create a single-thread
 * executor, then requests manifests or images. Each request wraps its listener in a
 * CancelableListener, stores that wrapper in a field and queues work on the executor, so the
 * queued tasks run one at a time in submission order. A manifest is returned only after the
 * signature entry verifies the JSON entry and the parsed manifest passes its own checks. Images
 * are copied from named entries to their target files while progress is reported in whole
 * percents. cancel() shuts down the executor and cancels the latest stored listeners.
 */
package com.garnelix.service.fwupdate.comm.zip;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garnelix.service.fwupdate.comm.IOTACommunicator;
import com.garnelix.service.fwupdate.comm.ProductType;
import com.garnelix.service.fwupdate.manager.FWDownloadTask;
import com.garnelix.service.fwupdate.manifest.FWManifest;
import com.garnelix.service.fwupdate.manifest.FWManifestParseUtil;
import com.garnelix.service.fwupdate.utils.CancelableListener;
import com.garnelix.service.fwupdate.utils.FWImagesStorage;
import com.garnelix.service.fwupdate.utils.LogiSignature;
import com.garnelix.service.fwupdate.utils.SignatureVerifier;
import com.garnelix.service.utils.ServiceUtils;
import com.garnelix.service.utils.log.Logger;
import com.garnelix.service.utils.log.LoggerManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipOTACommunicator implements IOTACommunicator {

    /**
     * These are protected and non-final, so a subclass can replace the tag and logger it uses.
     */
    protected String TAG = "Logi_FWUPDS_" + ZipOTACommunicator.class.getSimpleName();
    protected Logger LOGGER = LoggerManager.getDefault().getLogger(TAG);

    /**
     * This is the copy buffer size for image extraction: each read moves at most this many bytes,
     * and progress is checked after each read.
     */
    private static final int IMAGE_READ_BUF_SIZE = 8192;

    protected final Context mContext;
    /**
     * The archive is reached only through synchronized methods, so worker tasks read the value
     * current when they run, which may differ from the value set when the request was made.
     */
    @Nullable
    private File mUpdateZip;
    /**
     * This is null before init() and again after shutdownThreadsExecutor(), and isInitialized()
     * tests exactly that.
     */
    @Nullable
    protected ExecutorService mThreadsExecutor;

    /**
     * Each request overwrites the matching field, so cancel() reaches only the wrapper from the
     * latest request of that kind. Tasks queued earlier keep their own captured wrapper.
     */
    @Nullable
    protected CancelableListener<ResultListener<String>> mCancelableStringListener;
    @Nullable
    protected CancelableListener<ResultListener<Float>> mCancelableProgressListener;

    public ZipOTACommunicator(Context context) {
        mContext = context;
    }

    /**
     * Set Zip file of recent FW locally to run Update process.
     *
     * @param updateZip - File which contains Manifest in Json format + Signature + All necessary images for recent FW.
     */
    @SuppressWarnings({"UnusedDeclaration", "WeakerAccess"})
    public synchronized void setUpdateZip(@Nullable File updateZip) {
        mUpdateZip = updateZip;
    }

    @Nullable
    protected synchronized File getUpdateZip() {
        return mUpdateZip;
    }

    @Override
    public synchronized void init() {
        LOGGER.traceMethodCall();

        // Calling init() again keeps the running executor. After cancel() the field is null, so
        // init() creates a fresh executor.
        if (isInitialized()) {
            return;
        }

        mThreadsExecutor = Executors.newSingleThreadExecutor();
    }

    private synchronized boolean isInitialized() {
        return mThreadsExecutor != null;
    }


    @Override
    public synchronized boolean isConnectionAvailable() {

        // Here "connection" means a set, existing, non-empty archive file. Each task re-checks it,
        // because the archive can be replaced or removed between submission and execution.
        boolean isAvailable = mUpdateZip != null && mUpdateZip.exists() && mUpdateZip.length() > 0;

        Log.d(TAG, "isConnectionAvailable: " + isAvailable);
        return isAvailable;
    }

    /**
     * productType, curVer and hwVer only reach the trace log; the archive's single manifest is
     * accepted with no expected version. This is the only request that throws when init() has not
     * run. The other two requests log and return without ever calling their listener.
     */
    @Override
    public synchronized void getNextManifest(ProductType productType, String curVer, String hwVer, ResultListener<String> stringListener) {
        LOGGER.traceMethodCall("curVer", curVer, "hwVer", hwVer);

        final CancelableListener<ResultListener<String>> cancelableStringListener = new CancelableListener<>(stringListener);
        mCancelableStringListener = cancelableStringListener;

        if (mThreadsExecutor == null) {
            throw new IllegalStateException("Threads Executor is not initialized. Call init() first.");
        }

        // The listener is called from the executor thread, not from the caller's thread.
        mThreadsExecutor.submit(() -> {
            if (!isConnectionAvailable()) {
                Log.e(TAG, "Cannot get \"Next Manifest\". Connection is not available.");
                sendResult(cancelableStringListener, ResultCode.Failed, null);
                return;
            }

            // Passing null skips the version comparison, so any manifest that is correctly signed
            // and complete is accepted.
            final String manifestString = downloadAndCheckManifest(null);
            if (ServiceUtils.isStringEmpty(manifestString)) {
                sendResult(cancelableStringListener, ResultCode.Failed, null);
                return;
            }

            Log.e(TAG, "Received correct NextManifest.");
            sendResult(cancelableStringListener, ResultCode.Success, manifestString);
        });
    }

    @Override
    public synchronized void getManifest(ProductType productType, String ver, String hwVer, ResultListener<String> stringListener) {
        LOGGER.traceMethodCall("manifestVer", ver, "hwVer", hwVer);

        final CancelableListener<ResultListener<String>> cancelableStringListener = new CancelableListener<>(stringListener);
        mCancelableStringListener = cancelableStringListener;

        if (mThreadsExecutor == null) {
            Log.e(TAG, "Threads Executor is not initialized. Call init() first.");
            return;
        }

        mThreadsExecutor.submit(() -> {
            // An empty requested version fails here, even though downloadAndCheckManifest would
            // otherwise treat it as "any version".
            if (!isConnectionAvailable() || ServiceUtils.isStringEmpty(ver)) {
                Log.e(TAG, "Cannot download Manifest. Connection is not available.");
                sendResult(cancelableStringListener, ResultCode.Failed, null);
                return;
            }

            final String manifestString = downloadAndCheckManifest(ver);
            if (ServiceUtils.isStringEmpty(manifestString)) {
                sendResult(cancelableStringListener, ResultCode.Failed, null);
                return;
            }

            Log.e(TAG, "Received correct Manifest.");
            sendResult(cancelableStringListener, ResultCode.Success, manifestString);
        });
    }

    @Override
    public synchronized void getImages(FWDownloadTask task, final ResultListener<Float> progressListener) {
        LOGGER.traceMethodCall();

        final CancelableListener<ResultListener<Float>> cancelableProgressListener = new CancelableListener<>(progressListener);
        mCancelableProgressListener = cancelableProgressListener;

        if (mThreadsExecutor == null) {
            Log.e(TAG, "Threads Executor is not initialized. Call init() first.");
            return;
        }

        mThreadsExecutor.submit(() -> {
            if (!isConnectionAvailable() || !task.anythingToDownload()) {
                Log.e(TAG, "Cannot start downloading images. Connection is not available or nothing to download.");
                sendProgress(cancelableProgressListener, ResultCode.Failed, 0f);
                return;
            }

            // Progress is measured against the task's declared total, not the sizes of the zip
            // entries, and the check after the loop compares the bytes actually copied with it.
            final long totalDownloadSize = task.totalSize;
            long downloadTillNow = 0;
            int lastProgressUpdate = 0;

            try (ZipFile updateFile = new ZipFile(getUpdateZip())) {

                for (FWDownloadTask.DownloadJob downloadJob : task.jobs) {
                    Log.e(TAG, "Job file name " + downloadJob.fileName);

                    final ZipEntry zipEntry = updateFile.getEntry(downloadJob.fileName);
                    // A missing entry is skipped and its bytes are never counted, so the total
                    // check below will normally fail the whole task.
                    if (zipEntry == null) {
                        Log.e(TAG, "Image file " + downloadJob.fileName + " not found");
                        continue;
                    }

                    try (
                            InputStream inputStream = updateFile.getInputStream(zipEntry);
                            FileOutputStream outputStream = new FileOutputStream(downloadJob.fileToStore)
                    ) {
                        final byte[] bytes = new byte[IMAGE_READ_BUF_SIZE];

                        int read;
                        while ((read = inputStream.read(bytes)) != -1) {
                            outputStream.write(bytes, 0, read);
                            downloadTillNow += read;
                            // The counter runs across all jobs, not per file. For example, with a
                            // total of 200000 the first 8192 bytes give 0.04096, so curProgress is
                            // 4 and is reported; 16384 bytes give 8.
                            float progress = (float) downloadTillNow / totalDownloadSize;

                            int curProgress = (int) (progress * 100f);

                            // Report only when the whole-percent value has grown
                            if (curProgress - lastProgressUpdate > 0) {
                                sendProgress(cancelableProgressListener, ResultCode.InProgress, progress);
                                lastProgressUpdate = curProgress;
                            }

                        }

                        // Permissions are set on each target file once all its bytes are written,
                        // before the next job starts.
                        FWImagesStorage.applyCorrectPermissions(downloadJob.fileToStore);
                    }

                    Log.d(TAG, "Image file " + downloadJob.fileName + " downloaded");

                }

                // Success needs an exact match. Copying fewer or more bytes than declared reports
                // Failed with progress 0, even though the files were written.
                if (downloadTillNow == totalDownloadSize) {
                    sendProgress(cancelableProgressListener, ResultCode.Success, 1f);
                } else {
                    Log.e(TAG, "Downloaded less than expected/declared.");
                    sendProgress(cancelableProgressListener, ResultCode.Failed, 0f);
                }

            } catch (IOException | UnsupportedOperationException | ClassCastException | SecurityException ex) {
                // Any archive, read, write or permission error ends the whole task as Failed.
                // Files already written for earlier jobs are not removed.
                Log.e(TAG, "Error while reading images from .zip file", ex);
                sendProgress(cancelableProgressListener, ResultCode.Failed, 0f);
            }

        });
    }

    /**
     * The wrapper is passed in explicitly, captured when the task was submitted, so a later
     * request that replaces the field does not redirect this task's result.
     */
    private void sendResult(
            @NonNull final CancelableListener<ResultListener<String>> cancelableStringListener,
            final ResultCode code, final String result) {
        cancelableStringListener.broadcastResult(stringListener -> stringListener.onResult(code, result));
    }

    private void sendProgress(@NonNull final CancelableListener<ResultListener<Float>> cancelableProgressListener, final ResultCode code, final float progress) {
        cancelableProgressListener.broadcastResult(progressListener -> progressListener.onResult(code, progress));
    }

    /**
     * The signature is read and parsed before the manifest is read. The raw manifest text is then
     * verified, parsed and checked for mandatory fields and version, and returned unchanged only
     * if every step passes.
     */
    @Nullable
    private String downloadAndCheckManifest(@Nullable final String expectedVersion) {

        final File updateZip = getUpdateZip();
        if (updateZip == null) {
            Log.e(TAG, "Cannot download Manifest. The update .zip was not found.");
            return null;
        }

        if (!Files.isReadable(FileSystems.getDefault().getPath(updateZip.getAbsolutePath()))) {
            Log.e(TAG, "Cannot download Manifest. The update .zip cannot be read.");
            return null;
        }

        final String manifestSignature = ZipFileUtil.readTextFileFromZip(updateZip, ZipFileUtil.SIG_FILE_EXTENSION);
        if (ServiceUtils.isStringEmpty(manifestSignature)) {
            Log.e(TAG, "Cannot download Manifest. Manifest Signature is empty or not found.");
            return null;
        }

        final LogiSignature logiSignature;
        try {
            // Any exception from parsing turns into a null result rather than reaching the
            // executor.
            logiSignature = LogiSignature.parse(manifestSignature);
        } catch (Exception e) {
            Log.e(TAG, "Cannot download Manifest. Exception while parsing Manifest Signature.", e);
            return null;
        }

        final String manifestString = ZipFileUtil.readTextFileFromZip(updateZip, ZipFileUtil.JSON_FILE_EXTENSION);
        if (ServiceUtils.isStringEmpty(manifestString)) {
            Log.e(TAG, "Cannot download Manifest. Manifest is empty or not found.");
            return null;
        }

        // Verification runs over the exact text read from the archive, re-encoded with getBytes()
        // in the platform default charset.
        final boolean isSignatureCorrect = SignatureVerifier.verify(mContext, Objects.requireNonNull(manifestString).getBytes(), logiSignature);
        if (!isSignatureCorrect) {
            Log.e(TAG, "Cannot download Manifest. Manifest Signature is incorrect.");
            return null;
        }

        final FWManifest manifest = FWManifestParseUtil.parseManifest(manifestString);
        if (manifest == null || !manifest.verifyMandatoryFields()) {
            Log.e(TAG, "Cannot parse received Manifest or it is missing mandatory fields.");
            return null;
        }

        // The version is compared only when one is expected. For example, if "1.2" is requested
        // and the manifest's ver is "1.3", the result is null.
        if (!ServiceUtils.isStringEmpty(expectedVersion) && !manifest.ver.equals(expectedVersion)) {
            Log.e(TAG, "Cannot download Manifest. Expected Version: " + expectedVersion + " Actual Version: " + manifest.ver);
            return null;
        }

        return manifestString;
    }

    @Override
    public synchronized void cancel() {
        LOGGER.traceMethodCall();

        // The executor is shut down before the listeners are cancelled, so no new tasks are
        // accepted while the wrappers are being switched off.
        shutdownThreadsExecutor();

        if (mCancelableStringListener != null) {
            mCancelableStringListener.cancel();
            mCancelableStringListener = null;
        }

        if (mCancelableProgressListener != null) {
            mCancelableProgressListener.cancel();
            mCancelableProgressListener = null;
        }
    }

    /**
     * shutdown() lets queued and running tasks continue, but the wait lasts at most one second,
     * and the field is then cleared whether or not they have finished. This method is not
     * synchronized itself. Because cancel() holds this object's lock during the wait, any task
     * that reaches a synchronized method such as isConnectionAvailable() blocks until the wait
     * ends.
     */
    protected void shutdownThreadsExecutor() {
        LOGGER.traceMethodCall();

        if (mThreadsExecutor == null) {
            return;
        }

        mThreadsExecutor.shutdown();
        try {
            mThreadsExecutor.awaitTermination(1, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // An interrupt only ends the wait early, and the field is still cleared afterward.
            Log.e(TAG, "Failed to await termination", e);
        }
        mThreadsExecutor = null;
    }

}
