/*
 * Starts a firmware image download through the Android DownloadManager and hands its monitoring to
 * a NetImagesReceiver. sendRequest checks the request and the executor, creates and starts a
 * receiver over this class's task map, and returns a cancelable listener at once. Meanwhile an
 * executor job enqueues each download into a temp file under the external cache and registers it
 * with the receiver, which reports progress and results through that listener. stop, reached
 * through cancelRequest or on failure, ends the receiver, removes the queued downloads and their
 * temp files and clears the map; setExecutor must be called before sendRequest.
 */
package com.garnelix.service.fwupdate.comm.net;

import android.app.DownloadManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garnelix.service.configuration.ServiceConfiguration;
import com.garnelix.service.fwupdate.analytics.FWUpdateAnalytics;
import com.garnelix.service.fwupdate.comm.IOTACommunicator;
import com.garnelix.service.fwupdate.comm.net.request.NetImagesRequest;
import com.garnelix.service.fwupdate.manager.FWDownloadTask;
import com.garnelix.service.fwupdate.manifest.FWHashAlgorithm;
import com.garnelix.service.fwupdate.utils.CancelableListener;
import com.garnelix.service.fwupdate.utils.FileUtil;
import com.garnelix.service.utils.log.Logger;
import com.garnelix.service.utils.log.LoggerManager;

import java.io.File;
import java.time.Instant;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;

public class NetImagesTransport implements NetOTATransport<NetImagesRequest, Float> {

    private static final String TAG = "Logi_FWUPDS_" + NetImagesTransport.class.getSimpleName();
    private static final Logger LOGGER = LoggerManager.getDefault().getLogger(TAG);

    private static final String IMAGES_DIRECTORY = "images";

    /**
     * State of one queued download, shared with the receiver: the receiver updates progress,
     * completed and the duration, and this class fills the rest.
     */
    static class DownloadImageTask {
        long id;
        /**
         * Bytes seen at the previous poll, so the receiver adds only the difference to its total.
         */
        long progress;
        File tmpFile;
        File dstFile;
        boolean completed;
        @Nullable FWHashAlgorithm hashAlgorithm;
        @Nullable String base64Hash;
        /**
         * Set when the object is built in enqueueJob, just before the download is enqueued.
         */
        @Nullable final Instant downloadStartTime = Instant.now();
        long downloadDurationMillis;
    }

    /**
     * Keyed by DownloadManager id and passed as the same instance to each receiver; filled under
     * this object's lock on the executor thread and read by the receiver on its handler thread.
     */
    private final HashMap<Long, DownloadImageTask> mDownloadImageTasks = new HashMap<>();

    private final ServiceConfiguration mServiceConfiguration;
    private final DownloadManager mDownloadManager;
    private final ConnectivityManager mConnectionManager;
    private final Context mContext;

    /**
     * Replaced on every send and set to null by stop; the registration job checks it to notice a
     * stop.
     */
    @Nullable private NetImagesReceiver mImagesReceiver;
    @Nullable private ExecutorService mThreadsExecutor;

    @NonNull
    private FWUpdateAnalytics mAnalyticsManager;

    public NetImagesTransport(Context context, ServiceConfiguration serviceConfiguration, @Nullable ConnectivityManager connectionManager, @NonNull FWUpdateAnalytics analyticsManager) {
        mDownloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        mServiceConfiguration = serviceConfiguration;
        mConnectionManager = connectionManager;
        mContext = context;
        mAnalyticsManager = analyticsManager;
    }

    @Override
    public synchronized void setExecutor(@NonNull ExecutorService threadsExecutor) {
        mThreadsExecutor = threadsExecutor;
    }

    @Override
    public void cancelRequest() {
        stop();
    }

    @Nullable
    @Override
    public synchronized CancelableListener<IOTACommunicator.ResultListener<Float>> sendRequest(@NonNull NetImagesRequest request, @NonNull IOTACommunicator.ResultListener<Float> progressListener) {
        LOGGER.traceMethodCall();

        // An invalid request is reported synchronously as Failed with progress 0 and yields no
        // listener.
        if (!request.isValid()) {
            Log.e(TAG, "Invalid request: " + request);
            progressListener.onResult(IOTACommunicator.ResultCode.Failed, 0.0f);
            return null;
        }

        return send(request, progressListener);
    }

    private CancelableListener<IOTACommunicator.ResultListener<Float>> send(@NonNull NetImagesRequest request, @NonNull IOTACommunicator.ResultListener<Float> listener) {
        // Without an executor the failure is reported with a null result, unlike the
        // invalid-request path.
        if (mThreadsExecutor == null) {
            Log.e(TAG, "Not Initialized Executor");
            listener.onResult(IOTACommunicator.ResultCode.Failed, null);
            return null;
        }

        mImagesReceiver = new NetImagesReceiver(mDownloadManager, mDownloadImageTasks, mConnectionManager, mAnalyticsManager, request.getDownloadTask().totalSize, request.getDownloadTask().backgroundDownload);
        mImagesReceiver.start();

        Log.d(TAG, "Number of jobs = " + request.getDownloadTask().jobs.size());
        Log.d(TAG, "Total download size = " + request.getDownloadTask().totalSize);

        // Returned to the caller immediately, while registration continues on the executor.
        CancelableListener<IOTACommunicator.ResultListener<Float>> cancelableListener = new CancelableListener<>(listener);

        mThreadsExecutor.submit(() -> {
            try {
                // Holds the same lock as stop and sendRequest, so a cancel either waits until all
                // jobs are registered or runs first and is seen by the checks below.
                synchronized (this) {
                    if (mImagesReceiver == null) {
                        Log.d(TAG, "Cannot register download tasks. Image Receiver is null");
                        return;
                    }

                    if (cancelableListener.isCanceled()) {
                        Log.d(TAG, "Cannot register download tasks. Listener has been canceled");
                        return;
                    }

                    // If getExternalCacheDir returns null, the resulting exception lands in the
                    // catch below and Failed is reported.
                    File cacheDir = FileUtil.createSubdirectory(mContext.getExternalCacheDir().getAbsolutePath(), IMAGES_DIRECTORY);
                    if (cacheDir == null) {
                        Log.d(TAG, "Cannot register download tasks. Cache subdirectory was not created.");
                        return;
                    }
                    FileUtil.deleteDirectory(cacheDir);

                    for (FWDownloadTask.DownloadJob downloadJob : request.getDownloadTask().jobs) {
                        DownloadImageTask imageTask = enqueueJob(downloadJob, cacheDir);
                        // A single failed job is only logged. It is left out of the map, so
                        // completion does not wait for it. Failed is reported only when no job
                        // registered. The task is in the map before its first poll is posted.
                        if (imageTask != null) mDownloadImageTasks.put(imageTask.id, imageTask);
                        // A task is rolled back when its enqueue fails or its first poll cannot be
                        // posted: it leaves the map, its DownloadManager entry is removed and its
                        // temp file deleted.
                        if (imageTask == null || !mImagesReceiver.registerTask(imageTask, cancelableListener)) {
                            Log.e(TAG, "Failed to register download task: " + (imageTask != null ? imageTask.id : null));
                            if (imageTask != null) {
                                mDownloadImageTasks.remove(imageTask.id);
                                mDownloadManager.remove(imageTask.id);
                                FileUtil.deleteFile(imageTask.tmpFile);
                            }
                        }
                    }

                    if (mDownloadImageTasks.isEmpty()) {
                        Log.e(TAG, "All jobs failed to register");
                        stop();
                        cancelableListener.broadcastResult(l -> l.onResult(IOTACommunicator.ResultCode.Failed, 0.0f));
                    }
                }
            } catch (Exception e) {
                // Any exception during registration stops everything, including downloads already
                // enqueued, and reports Failed with progress 0.
                Log.e(TAG, "Exception while registering new jobs", e);
                stop();
                cancelableListener.broadcastResult(l -> l.onResult(IOTACommunicator.ResultCode.Failed, 0.0f));
            }
        });

        return cancelableListener;
    }

    @Nullable
    private DownloadImageTask enqueueJob(@NonNull FWDownloadTask.DownloadJob downloadJob, @NonNull File cacheDir) {
        DownloadImageTask ctx = new DownloadImageTask();
        // Gives each download its own randomly named temp file in the cache subdirectory.
        ctx.tmpFile = new File(cacheDir.getAbsolutePath() + File.separator + "img_" + FileUtil.generateRandomFileName() + ".tmp");
        ctx.tmpFile.deleteOnExit();
        ctx.dstFile = downloadJob.fileToStore;
        ctx.hashAlgorithm = downloadJob.hashAlgorithm;
        ctx.base64Hash = downloadJob.base64Hash;

        final String serverURL = downloadJob.urlToDownload.toString();

        // Hidden notification, written straight to the temp file, with the configured API key sent
        // as a header.
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(serverURL))
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN)
                .setDestinationUri(Uri.fromFile(ctx.tmpFile))
                .addRequestHeader("X-API-KEY", NetOTAUtil.getConfiguredApiKey(mServiceConfiguration));
        long downloadId = mDownloadManager.enqueue(request);
        // An id of 0 is treated as a failed enqueue, and the caller then skips the job.
        if (downloadId == 0) {
            Log.d(TAG, "Failed to download requested images");
            return null;
        }
        Log.d(TAG, "Request Queued: " + downloadId + " " + serverURL  + " -> " + ctx.tmpFile);
        ctx.id = downloadId;

        return ctx;
    }

    /**
     * The receiver's own stop only ends polling; DownloadManager entries and temp files are
     * removed only here. Clearing the shared map also empties what the receiver would look up.
     */
    private synchronized void stop() {
        if (mImagesReceiver != null) {
            mImagesReceiver.stop();
            mImagesReceiver = null;
        }
        mDownloadImageTasks.keySet().forEach(mDownloadManager::remove);
        mDownloadImageTasks.values().forEach(it -> FileUtil.deleteFile(it.tmpFile));
        mDownloadImageTasks.clear();
    }
}
