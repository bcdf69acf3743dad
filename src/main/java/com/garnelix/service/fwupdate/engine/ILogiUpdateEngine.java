/*
 * Contract for a firmware update engine: a caller initializes it, applies an update file for an
 * address while a listener receives results, queries versions and availability, and stops it. The
 * default updateStatus forwards each result to the listener.
 */
package com.garnelix.service.fwupdate.engine;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.internal.util.Preconditions;
import com.garnelix.service.fwupdate.utils.CancelableListener;

public interface ILogiUpdateEngine {

    /**
     * Progress reported at completion, and when an update ends without completing.
     */
    float PROGRESS_COMPLETED = 1f;
    float PROGRESS_NOT_COMPLETED = 0f;

    boolean init();

    boolean applyPayload(String address, String file,
            ILogiUpdateEngineListener listener);

    String getVersion(String address);

    String getHwVersion(String address);

    boolean isAvailable(String address);

    void stop();

    /**
     * A null listener drops the result after an error log; InProgress results are forwarded
     * without a debug log.
     */
    default void updateStatus(@Nullable CancelableListener<ILogiUpdateEngineListener> listener,
                          @NonNull LogiUpdateEngineResult result) {

        Preconditions.checkNotNull(result, "result");
        if (listener == null) {
            Log.e("Logi_FWUPDS_" + getClass().getSimpleName(), "updateStatus: no listener, result=" + result);
            return;
        }
        if (result.getCode() != LogiUpdateEngineResult.ResultCode.InProgress) {
            Log.d("Logi_FWUPDS_" + getClass().getSimpleName(), "updateStatus: result=" + result);
        }
        listener.broadcastResult(l -> l.onResult(result));
    }
}
