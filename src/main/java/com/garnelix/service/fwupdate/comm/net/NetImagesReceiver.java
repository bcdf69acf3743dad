/*
 * Tracks a set of DownloadManager downloads by polling each one on a private handler thread, and
 * turns their status into progress and result callbacks. The transport enqueues the downloads,
 * fills the shared task map and calls start, then calls registerTask once per download. Each
 * registration begins a chain of delayed messages whose what field is the download id, arg1 a
 * retry count and obj the listener. Progress is summed over all tasks against one total size, and
 * once every task has succeeded the temp files are copied to their destinations and Success is
 * broadcast; a failure or timeout stops polling and broadcasts instead.
 */
package com.garnelix.service.fwupdate.comm.net;

import android.app.DownloadManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.garnelix.service.fwupdate.analytics.FWUpdateAnalytics;
import com.garnelix.service.fwupdate.comm.IOTACommunicator;
import com.garnelix.service.fwupdate.comm.net.response.NetImagesResponse;
import com.garnelix.service.fwupdate.utils.CancelableListener;
import com.garnelix.service.fwupdate.utils.FWImagesStorage;
import com.garnelix.service.fwupdate.utils.HashUtil;
import com.garnelix.service.utils.ConnectivityUtils;

import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class NetImagesReceiver implements Handler.Callback {

    private static final String TAG = "Logi_FWUPDS_" + NetImagesReceiver.class.getSimpleName();

    /**
     * Wait between connection or pause retries; with MAX_RETRY_COUNT of 3, a stalled foreground
     * download times out after three such waits, about 60 seconds.
     */
    private static final long RETRY_DOWNLOAD_TIME_MS = TimeUnit.SECONDS.toMillis(20);
    /**
     * Poll interval for a running download, and for a paused one in background mode.
     */
    private static final long DELAYED_MESSAGE_TIME_MS = 500;
    private static final int MAX_RETRY_COUNT = 3;

    private final DownloadManager mDownloadManager;
    private final ConnectivityManager mConnectionManager;
    /**
     * Same map instance the transport fills, keyed by DownloadManager id; read here for lookup,
     * completion checks and the final file moves.
     */
    private final Map<Long, NetImagesTransport.DownloadImageTask> mDownloadManagerTasks;
    /**
     * Reused for every poll; each call replaces its id filter, and handleMessage is synchronized
     * so polls do not interleave on it.
     */
    private final DownloadManager.Query mDownloadManagerQuery = new DownloadManager.Query();

    /**
     * Running sum of bytes over all tasks, grown only by each task's delta since its previous
     * poll, so no bytes are counted twice.
     */
    private long mTotalBytesDownloaded;
    private final long mTotalDownloadSize;
    /**
     * Fraction last broadcast, shared by all tasks, used to throttle InProgress callbacks.
     */
    private float mLastProgressUpdate;

    private Handler mHandler;
    /**
     * When true, a missing connection or a paused download never times out; polling simply
     * continues.
     */
    private final boolean mIsBackgroundDownload;
    private HandlerThread mHandlerThread;

    @NonNull
    private FWUpdateAnalytics mAnalyticsManager;

    public NetImagesReceiver(DownloadManager downloadManager, Map<Long, NetImagesTransport.DownloadImageTask> downloadManagerTasks, ConnectivityManager connectionManager, @NonNull FWUpdateAnalytics analyticsManager, long totalDownloadSize, boolean isBackgroundDownload) {
        mDownloadManager = downloadManager;
        mDownloadManagerTasks = downloadManagerTasks;
        mConnectionManager = connectionManager;
        mTotalDownloadSize = totalDownloadSize;
        mIsBackgroundDownload = isBackgroundDownload;
        mAnalyticsManager = analyticsManager;
    }

    /**
     * Must run before registerTask, which posts to the handler created here.
     */
    public synchronized void start() {
        mHandlerThread = new HandlerThread(TAG);
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper(), this);
    }

    /**
     * Drops every queued poll for all tasks before quitting the looper, so no polling chain
     * continues; a second call only clears the already null fields.
     */
    public synchronized void stop() {
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandlerThread.quit();
        }
        mHandlerThread = null;
        mHandler = null;
    }

    /**
     * Posts the first poll for a download at once with retry count 0, carrying the id in the
     * message's what field; returns false if the handler rejects the message.
     */
    public synchronized boolean registerTask(NetImagesTransport.DownloadImageTask ctx, CancelableListener<IOTACommunicator.ResultListener<Float>> listener) {
        return mHandler.sendMessage(Message.obtain(mHandler, (int) ctx.id, 0, 0, listener));
    }

    /**
     * Runs on the handler thread for each poll: reads one row for the download id, updates
     * progress, then reposts itself, finishes that task, or ends the whole download.
     */
    @Override
    public synchronized boolean handleMessage(@NonNull Message handlerMessage) {

        mDownloadManagerQuery.setFilterById(new long[]{handlerMessage.what});
        Cursor resultObject = mDownloadManager.query(mDownloadManagerQuery);

        if (resultObject != null && resultObject.moveToFirst()) {
            final long downloadId = resultObject.getLong(resultObject.getColumnIndex(DownloadManager.COLUMN_ID));
            NetImagesTransport.DownloadImageTask downloadImageTask = mDownloadManagerTasks.get(downloadId);
            // A row whose id is not in the map ends its polling chain without any callback.
            if (downloadImageTask == null) {
                Log.e(TAG, "DownloadManager Task " + downloadId + " has not been registered.");
                resultObject.close();
                return true;
            }
            final long bytesDownloaded = resultObject.getLong(resultObject.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
            final int dlStatus = resultObject.getInt(resultObject.getColumnIndex(DownloadManager.COLUMN_STATUS));
            final int reasonCode = resultObject.getInt(resultObject.getColumnIndex(DownloadManager.COLUMN_REASON));
            final String url = resultObject.getString(resultObject.getColumnIndex(DownloadManager.COLUMN_URI));

            // Adds only the bytes new since the last poll. Example: a task reported 300 before and
            // 500 now, so 200 is added; with another task at 400 and a total size of 2000,
            // progress is 900 / 2000 = 0.45.
            mTotalBytesDownloaded += bytesDownloaded - downloadImageTask.progress;

            downloadImageTask.progress = bytesDownloaded;
            float dlProgress = (float) mTotalBytesDownloaded / (float) mTotalDownloadSize;
            // arg1 carries how many retries this download has already waited through.
            int retryCount = handlerMessage.arg1;

            @SuppressWarnings("unchecked")
            CancelableListener<IOTACommunicator.ResultListener<Float>> listener = (CancelableListener<IOTACommunicator.ResultListener<Float>>) handlerMessage.obj;

            switch (dlStatus) {
                case DownloadManager.STATUS_PENDING:
                    // The retry path applies only to a foreground download with no connection.
                    // Trace: arg1 goes 0, 1, 2, 3 across three 20-second waits, and the poll that
                    // arrives with 3 stops everything and reports TimeOut with progress 0.
                    if (!ConnectivityUtils.isConnectionAvailable(mConnectionManager) && !mIsBackgroundDownload) {
                        if (retryCount == MAX_RETRY_COUNT) {
                            stop();
                            new NetImagesResponse(IOTACommunicator.ResultCode.TimeOut, 0f).broadcast(listener);
                        } else {
                            retryCount++;
                            handlerMessage.getTarget().sendMessageDelayed(Message.obtain(mHandler, handlerMessage.what, retryCount, 0,
                                    listener), RETRY_DOWNLOAD_TIME_MS);
                        }
                        break;
                    }
                    // fall through: a pending download with a usable connection is polled like a running one
                case DownloadManager.STATUS_RUNNING: {
                    if (dlProgress - mLastProgressUpdate > 0.01f || dlProgress > 0.99f) { // throttle progress callbacks to roughly 1% steps
                        // Example: with 0.40 last sent, 0.405 sends nothing while 0.412 is sent
                        // and becomes the new mark; values above 0.99 are always sent so the end
                        // is reported.
                        new NetImagesResponse(IOTACommunicator.ResultCode.InProgress, dlProgress).broadcast(listener);
                        mLastProgressUpdate = dlProgress;
                    }

                    // Reposts with retry count 0, so a download that recovers from pending gets a
                    // fresh set of retries.
                    handlerMessage.getTarget().sendMessageDelayed(Message.obtain(mHandler, handlerMessage.what, 0, 0, listener),
                            DELAYED_MESSAGE_TIME_MS);
                }
                break;
                case DownloadManager.STATUS_SUCCESSFUL: {
                    Log.d(TAG, "Download Successful: " + downloadId);
                    // With mandatory hashing, a mismatch or a missing expected hash fails the
                    // whole download, not only this file.
                    if (HashUtil.isHashMandatory() && !checkFileHash(downloadImageTask)) {
                        new NetImagesResponse(IOTACommunicator.ResultCode.Failed, dlProgress).broadcast(listener);
                        stop();
                        break;
                    }
                    // No repost here: this task's polling chain ends, while other tasks keep
                    // polling.
                    downloadImageTask.completed = true;
                    downloadImageTask.downloadDurationMillis = Duration.between(downloadImageTask.downloadStartTime, Instant.now()).toMillis();
                    // Completion is checked only when a task succeeds, so the last task to finish
                    // triggers the file moves.
                    if (isCompletedAllTasks()) {
                        onCompleted(listener, dlProgress);
                    }
                }
                break;
                case DownloadManager.STATUS_PAUSED:
                    Log.d(TAG, "Download Paused: " + downloadId + ", Reason: " + getReasonMsg(reasonCode));
                    // Foreground pauses use the same three-retry timeout as pending; background
                    // pauses keep polling every 500 ms without a limit.
                    if (!mIsBackgroundDownload) {
                        if (retryCount == MAX_RETRY_COUNT) {
                            stop();
                            new NetImagesResponse(IOTACommunicator.ResultCode.TimeOut, 0f).broadcast(listener);
                        } else {
                            retryCount++;
                            handlerMessage.getTarget().sendMessageDelayed(Message.obtain(mHandler, handlerMessage.what, retryCount, 0,
                                    listener), RETRY_DOWNLOAD_TIME_MS);
                        }
                    } else {
                        handlerMessage.getTarget().sendMessageDelayed(Message.obtain(mHandler, handlerMessage.what, 0, 0,
                                listener), DELAYED_MESSAGE_TIME_MS);
                    }
                    break;
                case DownloadManager.STATUS_FAILED: {
                    String failureReason = getReasonMsg(reasonCode);
                    Log.e(TAG, "Download Failed: " + downloadId + ", Reason : " + failureReason);
                    // A single failed download ends the whole request for every task.
                    mAnalyticsManager.sendFailedOtaRequest(url, failureReason);
                    stop();
                    new NetImagesResponse(IOTACommunicator.ResultCode.Failed, dlProgress).broadcast(listener);
                    break;
                }
                default:
                    break;
            }
            resultObject.close();
        } else {
            // An empty or missing row ends this id's polling chain without a callback.
            Log.e(TAG, "DownloadManager Cursor is empty.");
            if (resultObject != null) {
                resultObject.close();
            }
        }

        return true;
    }

    /**
     * Returns false when the expected hash or the algorithm is absent, so under mandatory hashing
     * such a job always fails. Otherwise the file digest is base64-encoded and compared as text
     * with the expected value.
     */
    private boolean checkFileHash(NetImagesTransport.DownloadImageTask task) {
        if (TextUtils.isEmpty(task.base64Hash) || task.hashAlgorithm == null)
            return false;

        byte[] imageHash = HashUtil.fileHash(task.tmpFile, task.hashAlgorithm);
        String base64ImageHash = HashUtil.base64Encode(imageHash);
        if (!TextUtils.equals(base64ImageHash, task.base64Hash)) {
            Log.e(TAG, task.tmpFile + ": downloaded file has incorrect hash: " + base64ImageHash + " correct: " + task.base64Hash);
            return false;
        }
        return true;
    }

    /**
     * Reads the shared map, so a task that failed to register and was removed from it is not
     * waited for.
     */
    private boolean isCompletedAllTasks() {
        return mDownloadManagerTasks.values().stream().allMatch(it -> it.completed);
    }

    /**
     * Sums each task's own duration rather than wall-clock time, so two overlapping 3-second
     * downloads give 6000 ms.
     */
    private long getDownloadImagesTime() {
        return mDownloadManagerTasks.values()
                .stream()
                .mapToLong(value -> value.downloadDurationMillis).sum();
    }

    /**
     * Copies each temp file to its destination, replacing any file there, deletes the temp file,
     * applies permissions and checks the destination exists. A failure at any step reports Failed,
     * and files already copied stay in place. Polling is stopped before every broadcast.
     */
    private void onCompleted(CancelableListener<IOTACommunicator.ResultListener<Float>> listener, float progress) {
        Log.d(TAG, "Download Completed: " + progress);
        // toSeconds truncates, so 6500 ms is sent as 6.
        mAnalyticsManager.sendDownloadImagesTime(
                TimeUnit.MILLISECONDS.toSeconds(getDownloadImagesTime()));
        try {
            if(!FWImagesStorage.initFolder()) {
                Log.e(TAG, "Failed to create images directory");
                stop();
                new NetImagesResponse(IOTACommunicator.ResultCode.Failed, progress).broadcast(listener);
                return;
            }

            for (NetImagesTransport.DownloadImageTask task : mDownloadManagerTasks.values()) {
                Log.d(TAG, "Moving file to the final destination: " + task.tmpFile + " -> " + task.dstFile);
                Files.copy(task.tmpFile.toPath(), task.dstFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                try {
                    // A temp file that cannot be deleted is only logged; it does not fail the
                    // move.
                    if(!task.tmpFile.delete()) Log.e(TAG, "Failed to delete tmp file: " + task.tmpFile);
                } catch (Exception e) {
                    Log.e(TAG, "Failed to delete tmp file: " + task.tmpFile);
                }
                FWImagesStorage.applyCorrectPermissions(task.dstFile);
                if (!task.dstFile.exists()) throw new RuntimeException("Move succeeded but the destination file does not exist, file:" + task.dstFile);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to move files to the final destination, exception: " + e);
            stop();
            new NetImagesResponse(IOTACommunicator.ResultCode.Failed, progress).broadcast(listener);
            return;
        }
        stop();
        new NetImagesResponse(IOTACommunicator.ResultCode.Success, progress).broadcast(listener);
    }

    /**
     * Maps COLUMN_REASON for both failed states (ERROR_ codes) and paused states (PAUSED_ codes);
     * any other value gives Unknown.
     */
    private static String getReasonMsg(int code) {
        switch(code) {
            case DownloadManager.ERROR_UNKNOWN: return "Unknown error";
            case DownloadManager.ERROR_FILE_ERROR: return "File error";
            case DownloadManager.ERROR_DEVICE_NOT_FOUND: return "Device not found";
            case DownloadManager.ERROR_CANNOT_RESUME: return "Cannot resume Download";
            case DownloadManager.ERROR_FILE_ALREADY_EXISTS: return "File already exists";
            case DownloadManager.ERROR_HTTP_DATA_ERROR: return "HTTP error";
            case DownloadManager.ERROR_INSUFFICIENT_SPACE: return "Insufficient space";
            case DownloadManager.ERROR_TOO_MANY_REDIRECTS: return "Too many redirects";
            case DownloadManager.ERROR_UNHANDLED_HTTP_CODE: return "Invalid HTTP code";
            case DownloadManager.PAUSED_QUEUED_FOR_WIFI: return "Waiting for WIFI";
            case DownloadManager.PAUSED_UNKNOWN: return "Paused unknown";
            case DownloadManager.PAUSED_WAITING_FOR_NETWORK: return "Waiting for network";
            case DownloadManager.PAUSED_WAITING_TO_RETRY: return "Waiting for retry";
        }

        return "Unknown";
    }
}
