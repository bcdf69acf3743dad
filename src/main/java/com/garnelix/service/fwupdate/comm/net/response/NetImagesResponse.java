/*
 * Carries one result code and one progress value for an image download and hands them to a
 * cancelable listener.
 */
package com.garnelix.service.fwupdate.comm.net.response;

import android.util.Log;

import androidx.annotation.NonNull;

import com.garnelix.service.fwupdate.comm.IOTACommunicator;
import com.garnelix.service.fwupdate.utils.CancelableListener;

public class NetImagesResponse {
    private static final String TAG = "Logi_FWUPDS_" + NetImagesResponse.class.getSimpleName();

    @NonNull
    private final IOTACommunicator.ResultCode mResultCode;
    private final float mProgress;

    public NetImagesResponse(@NonNull final IOTACommunicator.ResultCode resultCode, final float progress) {
        mResultCode = resultCode;
        mProgress = progress;
    }

    public void broadcast(@NonNull final CancelableListener<IOTACommunicator.ResultListener<Float>> listener) {
        // A canceled listener gets nothing and the response is only logged and dropped; otherwise
        // both values go to onResult unchanged.
        if (listener.isCanceled()) {
            Log.d(TAG, "Ignoring images response. Listener has been canceled.");
            return;
        }
        listener.broadcastResult(l -> l.onResult(mResultCode, mProgress));
    }
}
