/*
 * Holds the outcome of a manifest request, either a server body or a Volley error, together with
 * the server URL and an analytics sink. broadcast turns it into a single onResult call with Failed
 * or Success and skips canceled listeners.
 */
package com.garnelix.service.fwupdate.comm.net.response;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.volley.VolleyError;
import com.garnelix.service.fwupdate.analytics.FWUpdateAnalytics;
import com.garnelix.service.fwupdate.comm.IOTACommunicator;
import com.garnelix.service.fwupdate.utils.CancelableListener;
import com.garnelix.service.utils.ServiceUtils;

public class NetManifestResponse {
    private static final String TAG = "Logi_FWUPDS_" + NetManifestResponse.class.getSimpleName();

    /**
     * Exactly one of mError and mResult is non-null, since each constructor sets one and nulls the
     * other; broadcast picks its branch from mError.
     */
    @Nullable
    private final VolleyError mError;
    @Nullable
    private final String mResult;
    @NonNull
    private final String mServerURL;

    @NonNull
    private FWUpdateAnalytics mAnalyticsManager;

    public NetManifestResponse(@NonNull final String serverURL,
                               @NonNull final String result,
                               @NonNull FWUpdateAnalytics analyticsManager) {
        mServerURL = serverURL;
        mError = null;
        mResult = result;
        mAnalyticsManager = analyticsManager;
    }

    public NetManifestResponse(@NonNull final String serverURL,
                               @NonNull final VolleyError error,
                               @NonNull FWUpdateAnalytics analyticsManager) {
        mServerURL = serverURL;
        mError = error;
        mResult = null;
        mAnalyticsManager = analyticsManager;
    }

    public void broadcast(@NonNull final CancelableListener<IOTACommunicator.ResultListener<String>> listener) {
        if (listener.isCanceled()) {
            Log.d(TAG, "Ignoring manifest response. Listener has been canceled.");
            return;
        }

        if (mError != null) {
            listener.broadcastResult(l -> {
                String failureReason;

                // With an HTTP response, the reason joins the status code and the body, so a 404
                // with body "missing" becomes "404, missing"; without one, the error message is
                // used and may be null.
                if (mError.networkResponse != null) {
                    failureReason = mError.networkResponse.statusCode + ", " + new String(mError.networkResponse.data);
                }
                else {
                    failureReason = mError.getMessage();
                }
                Log.e(TAG,"Error: " +failureReason);
                // The failure is reported to analytics with the server URL inside the broadcast
                // callback, before the listener receives Failed with a null result.
                mAnalyticsManager.sendFailedOtaRequest(mServerURL, failureReason);
                l.onResult(IOTACommunicator.ResultCode.Failed, null);
            });
        } else {
            listener.broadcastResult(l -> {
                Log.d(TAG, "Response: '" + mResult+"'");
                // An empty body still counts as Success but is passed on as null.
                final String result = ServiceUtils.isStringEmpty(mResult) ? null : mResult;
                l.onResult(IOTACommunicator.ResultCode.Success, result);
            });
        }
    }
}
