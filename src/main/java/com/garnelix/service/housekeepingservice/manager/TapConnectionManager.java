/*
 * Detects whether a TAP display is attached by watching DisplayManager and checking display names
 * for TAP_NAME. Every display add, remove or change triggers collectInfo, which rescans all
 * displays and calls the listener only when the connected flag flips. init must supply the Context
 * before start registers the display listener and takes an initial reading. stop unregisters the
 * listener.
 */
package com.garnelix.service.housekeepingservice.manager;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.util.Log;

import java.util.Arrays;

public class TapConnectionManager {
    private static final String TAG = "Logi_HKS_" + TapConnectionManager.class.getSimpleName();

    /**
     * Substring matched against display names; any display whose name contains it counts as a
     * connection.
     */
    private static final String TAP_NAME = "FLARE";

    public interface ITapConnectionListener {
        public void onTapConnectionChanged(boolean isTapConnected);
    }

    private Context mContext;
    private ITapConnectionListener mListener;
    private DisplayManager mDisplayManager;

    private boolean mConnected;
    private final DisplayManager.DisplayListener mDisplayListener = new DisplayManager.DisplayListener() {
        @Override
        public void onDisplayAdded(int displayId) {
            Log.v(TAG, "onDisplayAdded " + displayId);
            collectInfo();
        }

        @Override
        public void onDisplayRemoved(int displayId) {
            Log.v(TAG, "onDisplayRemoved " + displayId);
            collectInfo();
        }

        @Override
        public void onDisplayChanged(int displayId) {
            Log.v(TAG, "onDisplayChanged " + displayId);
            collectInfo();
        }
    };

    public TapConnectionManager() {

    }

    public synchronized boolean init(Context context, ITapConnectionListener listener) {
        mContext = context;
        mListener = listener;
        mConnected = false;

        return true;
    }

    public synchronized boolean start() {
        if (mContext == null) {
            return false;
        }

        if (mDisplayManager != null) {
            return true;
        }

        mDisplayManager = (DisplayManager) mContext.getSystemService(Context.DISPLAY_SERVICE);
        if (mDisplayManager != null) {
            // A null handler makes the callbacks run on the calling thread's Looper.
            mDisplayManager.registerDisplayListener(mDisplayListener, null);
            // An initial scan reports a display already present at start, because mConnected is
            // false after init.
            collectInfo();
        } else {
            Log.e(TAG, "Unable to get display manager.");
        }

        return mDisplayManager != null;
    }

    public synchronized void stop() {
        if (mDisplayManager != null) {
            mDisplayManager.unregisterDisplayListener(mDisplayListener);
            mDisplayManager = null;
        }
    }

    public synchronized boolean isTapAvailable() {
        return mConnected;
    }

    /**
     * A change on an unrelated display triggers a rescan that gets the same result and stays
     * silent. After stop, mDisplayManager is null, so late callbacks are ignored.
     */
    private synchronized void collectInfo() {
        if (mDisplayManager == null) {
            return;
        }

        boolean isConnected = Arrays.stream(mDisplayManager.getDisplays()).
                anyMatch(v -> v.getName().contains(TAP_NAME));

        if (mConnected != isConnected) {
            Log.d(TAG, "TAP connection changed: connected=" + isConnected);
            mConnected = isConnected;
            if (mListener != null) {
                mListener.onTapConnectionChanged(mConnected);
            }
        }
    }
}
