/*
 * Holds one source object between start and stop and gives subclasses shared tools: a handler for
 * posting work, a log tag built from the class name, and a helper that applies a state change
 * through the device info manager and sends the resulting device to the listener. Overrides of
 * start and stop must call these versions. stop clears the source and removes pending work, but
 * only the work posted through postToHandlerCurrent.
 */
package com.garnelix.service.config.manager;

import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garnelix.service.config.IDeviceListener;
import com.garnelix.service.config.manager.device.DeviceInfoManager;
import com.garnelix.service.config.manager.device.IDeviceInfoManager;

import java.util.Objects;

public abstract class BaseInternalSourcedManager<T> {

    /**
     * Volatile, so a value set in start or stop is seen by code that reads it on another thread,
     * such as tasks run on the handler.
     */
    @Nullable
    protected volatile T mSource;
    @NonNull
    protected final Handler mHandler;
    @NonNull
    protected final IDeviceInfoManager mDeviceInfoManager;
    @NonNull
    private final IDeviceListener mDeviceListener;
    @Nullable private String mTag;
    /**
     * Private token for posted work, letting clearHandlerCurrent remove only this instance's
     * runnables from a handler that may be shared. Runnables sent with a plain mHandler.post carry
     * no token and are not removed by it.
     */
    @NonNull private final Object mCurrentHandlerToken = new Object();

    public BaseInternalSourcedManager(@NonNull Handler handler,
                                      @NonNull IDeviceInfoManager deviceInfoManager,
                                      @NonNull IDeviceListener deviceListener) {
        Objects.requireNonNull(handler);
        Objects.requireNonNull(deviceInfoManager);
        Objects.requireNonNull(deviceListener);
        mDeviceInfoManager = deviceInfoManager;
        mDeviceListener = deviceListener;
        mHandler = handler;
    }

    @CallSuper
    public void start(@NonNull T source) {
        Log.d(getTag(), "start " + source);
        mSource = source;
    }

    @CallSuper
    public void stop() {
        Log.d(getTag(), "stop");
        mSource = null;
        clearHandlerCurrent();
    }

    protected void updateDeviceAndNotify(DeviceInfoManager.StateBuilder stateBuilder) {
        try {
            // The device info manager applies the builder's changes and returns the device, which
            // is then passed to the listener; a RemoteException is logged instead of thrown.
            mDeviceListener.onDevice(mDeviceInfoManager.updateAndGetDevice(stateBuilder));
        } catch (RemoteException e) {
            Log.e(getTag(), e.getLocalizedMessage(), e);
        }
    }

    @NonNull
    public String getTag() {
        // Built on first use and then cached. For InternalAICVManager the capital letters are I,
        // A, I, C, V, M, giving the 10-character prefix plus "IAICVM", 16 characters in all.
        // Longer runs of capitals are cut so the tag is exactly 25 characters, which leaves at
        // most 15 letters.
        if (mTag == null) {
            final StringBuilder upperCaseLetters = new StringBuilder();
            //Append class name first
            final char[] className = getClass().getSimpleName().toCharArray();
            for (char aChar : className) {
                upperCaseLetters.append(Character.isUpperCase(aChar) ? aChar : "");
            }
            //Prefix plus the upper-case letters, capped at charLimit characters
            final String prefix = "Logi_CfgS_";
            final int charLimit = 25;
            if ((prefix.length() + upperCaseLetters.length()) > charLimit) {
                mTag = prefix + upperCaseLetters.substring(0, charLimit - prefix.length());
            } else {
                mTag = prefix + upperCaseLetters;
            }
        }
        return mTag;
    }

    protected void postToHandlerCurrent(@NonNull final Runnable runnable) {
        // A zero delay with the token behaves like a plain post, but the token marks the runnable
        // so it can be removed later.
        mHandler.postDelayed(runnable, mCurrentHandlerToken, 0);
    }

    protected void clearHandlerCurrent() {
        mHandler.removeCallbacksAndMessages(mCurrentHandlerToken);
    }
}
