package com.garnelix.service.fwupdate.utils;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.function.Consumer;

/**
 * Util class to broadcast the results to the listener and have the possibility to cancel that listener
 * NOTE: any on going callback will complete
 * @param <T> Listener type
 */
public class CancelableListener<T>{

    /**
     * Holding the lock while the consumer runs means cancel() waits for a running callback to
     * finish, and no callback starts after cancel() returns.
     */
    private static final String TAG = "Logi_FWUPDS_" + CancelableListener.class.getSimpleName();

    @Nullable
    private T mListener;

    public CancelableListener(@NonNull T listener) {
        mListener = listener;
    }

    public synchronized void cancel() {
        mListener = null;
    }

    /**
     * A null consumer or a canceled listener does nothing. An exception thrown by the consumer is
     * logged and swallowed, never passed to the caller.
     */
    public synchronized void broadcastResult(@Nullable Consumer<T> consumer) {
        if (consumer == null) {
            return;
        }

        if (mListener == null) {
            Log.w(TAG, "Cancelable Listener is canceled");
            return;
        }

        try  {
            consumer.accept(mListener);
        } catch (Exception e) {
            Log.d(TAG, "Cannot broadcast result", e);
        }
    }

    public synchronized boolean isCanceled() {
        return mListener == null;
    }
}
