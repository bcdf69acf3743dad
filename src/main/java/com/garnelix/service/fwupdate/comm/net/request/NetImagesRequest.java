/*
 * Wraps a download task and checks that it is worth sending: isValid needs the task to report
 * something to download and every job to carry a non-empty URL.
 */
package com.garnelix.service.fwupdate.comm.net.request;

import android.util.Log;

import androidx.annotation.NonNull;

import com.garnelix.service.fwupdate.manager.FWDownloadTask;
import com.garnelix.service.utils.ServiceUtils;

public class NetImagesRequest {
    private static final String TAG = "Logi_FWUPDS_" + NetImagesRequest.class.getSimpleName();

    @NonNull
    private final FWDownloadTask mDownloadTask;

    public NetImagesRequest(@NonNull final FWDownloadTask downloadTask) {
        mDownloadTask = downloadTask;
    }

    public boolean isValid() {
        return mDownloadTask.anythingToDownload() && areJobsValid();
    }

    public FWDownloadTask getDownloadTask() {
        return mDownloadTask;
    }

    // --------------- Private ----------------------------

    private boolean areJobsValid() {
        // Stops at the first job with a null URL or an empty URL string, logs it and rejects the
        // whole request.
        for (final FWDownloadTask.DownloadJob downloadJob : mDownloadTask.jobs) {
            if (downloadJob.urlToDownload == null || ServiceUtils.isStringEmpty(downloadJob.urlToDownload.toString())) {
                Log.e(TAG, "Empty URL in: " + downloadJob);
                return false;
            }
        }
        return true;
    }
}
