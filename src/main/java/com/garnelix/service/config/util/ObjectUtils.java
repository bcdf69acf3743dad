/*
 * Turns a null reference into a logged RemoteException, so a caller that already declares
 * RemoteException can unwrap a required value in one call.
 */
package com.garnelix.service.config.util;

import android.os.RemoteException;
import android.util.Log;

import androidx.annotation.NonNull;

public class ObjectUtils {

    private static final String TAG = "Logi_CfgS_" + ObjectUtils.class.getSimpleName();

    private ObjectUtils() throws IllegalAccessException {
        throw new IllegalAccessException("Forbidden to instantiate");
    }

    @NonNull
    public static <T> T getOrThrow(T source) throws RemoteException {
        if(source != null){
            return source;
        }
        RemoteException exception = new RemoteException("Source is null. Check realisation.");
        Log.e(TAG, exception.getMessage(), exception);
        throw exception;
    }
}
