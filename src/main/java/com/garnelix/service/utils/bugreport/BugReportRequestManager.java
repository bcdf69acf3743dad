/*
 * Delivers a bug report request, and keeps retrying until a receiver exists. If the first send
 * fails, the request is kept as pending and resent every 500 ms on the main looper until a send
 * succeeds. While a request is pending, new calls return false and send nothing. Both methods that
 * touch the pending request are synchronized on this manager.
 */
package com.garnelix.service.utils.bugreport;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class BugReportRequestManager {

    private static final long RESCHEDULE_INTERVAL_MSEC = 500;
    /**
     * Retries are posted to the main looper, so they run on the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    @Nullable private volatile BugReportRequest mPendingRequest;

    public synchronized boolean requestBugReport(@NonNull Context context) {
        if (mPendingRequest != null) {
            return false;
        }
        BugReportRequest request = new BugReportRequest(context);
        if (!request.send()) {
            mPendingRequest = request;
            scheduleRequestSending();
            // false here means not delivered yet, even though a retry is already scheduled.
            return false;
        } else {
            return true;
        }
    }

    private synchronized void tryToSendPendingRequest() {
        if (mPendingRequest == null) return;
        if (!mPendingRequest.send()) {
            // Another retry is posted each time send fails, for as long as it keeps failing.
            scheduleRequestSending();
        } else {
            mPendingRequest = null;
        }
    }

    private void scheduleRequestSending() {
        mHandler.postDelayed(this::tryToSendPendingRequest, RESCHEDULE_INTERVAL_MSEC);
    }
}
