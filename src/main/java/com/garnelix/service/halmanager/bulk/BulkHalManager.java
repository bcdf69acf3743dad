/*
 * Keeps a connection to the bulk-transfer HAL service and wraps its endpoint lookup and open
 * calls. connect fetches the service and links a death recipient that starts the inherited retry
 * timer, whose ticks call connect again. Each wrapper starts reconnecting and returns an empty
 * string or null when the proxy is missing or the remote call fails.
 */
package com.garnelix.service.halmanager.bulk;

import android.os.IHwBinder;
import android.os.RemoteException;
import android.util.Log;

import com.garnelix.service.halmanager.ReconnectTimer;

import vendor.logitech.hardware.logibulk.V1_0.ILogiBulk;
import vendor.logitech.hardware.logibulk.V1_0.ILogiFile;

public class BulkHalManager extends ReconnectTimer {

    private static final String TAG = "Logi_" + BulkHalManager.class.getSimpleName();
    private static final int RETRY_LIMIT = 20;

    private ILogiBulk mHal;

    /**
     * Only restarts connecting; no listener is told about the death.
     */
    private final IHwBinder.DeathRecipient mDeathRecipient = cookie -> {
        Log.e(TAG, "vendor.logitech.hardware.logibulk@1.0::ILogiBulk died, try to reconnect");
        startReconnect();
    };

    @Override
    protected boolean reconnect() {
        return connect();
    }

    /**
     * Nothing needs restoring after a reconnect, since no callbacks are registered with this
     * service.
     */
    @Override
    protected void onReconnectSuccessfully() {
    }

    @Override
    protected boolean shouldRetry(int retryCounter) {
        // The first tick passes 1, so the 21st tick throws on the timer thread instead of
        // returning false.
        if (retryCounter > RETRY_LIMIT) {
            Log.e(TAG, "Tried to reconnect more than " + RETRY_LIMIT + " times, crashing");
            throw new RuntimeException();
        }
        return true;
    }

    public synchronized boolean connect() {

        try {
            mHal = ILogiBulk.getService();
            if (mHal == null) {
                Log.e(TAG, "Hal service is null");
                return false;
            }
            mHal.linkToDeath(mDeathRecipient, 0);
            Log.d(TAG, "Successful to connect vendor.logitech.hardware.logibulk@1.0::ILogiBulk");
            return true;

        } catch (Exception e) {
            Log.e(TAG, "Failed to connect vendor.logitech.hardware.logibulk@1.0::ILogiBulk: " + e.toString());
            return false;
        }
    }

    /**
     * Only stops retrying; the death recipient stays linked, so a later death still starts
     * reconnecting.
     */
    public synchronized void disconnect() {
        stopReconnect();
    }

    public synchronized String getReadEndPointPath(final String bulkInterface) {

        // An empty string marks failure here and on a remote error; retrying runs in the
        // background, so the caller has to ask again later.
        if (mHal == null) {
            Log.e(TAG, "Hal service is null");
            startReconnect();
            return "";
        }

        try {
            return mHal.getReadEndPointPath(bulkInterface);

        } catch (RemoteException e) {
            Log.e(TAG, "Failed to invoke ILogiBulk.getReadEndPointPath:" + e.toString());
            startReconnect();
            return "";
        }
    }

    public synchronized String getWriteEndPointPath(final String bulkInterface) {

        if (mHal == null) {
            Log.e(TAG, "Hal service is null");
            startReconnect();
            return "";
        }

        try {
            return mHal.getWriteEndPointPath(bulkInterface);

        } catch (RemoteException e) {
            Log.e(TAG, "Failed to invoke ILogiBulk.getWriteEndPointPath:" + e.toString());
            startReconnect();
            return "";
        }
    }

    /**
     * Returns the HAL's file handle, or null when the service is missing or the call fails.
     */
    public synchronized ILogiFile open(final String endPointPath) {

        if (mHal == null) {
            Log.e(TAG, "Hal service is null");
            startReconnect();
            return null;
        }

        try {
            return mHal.open(endPointPath);

        } catch (RemoteException e) {
            Log.e(TAG, "Failed to invoke ILogiBulk.open:" + e.toString());
            startReconnect();
            return null;
        }
    }
}
