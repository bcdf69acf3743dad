package com.garnelix.service.halmanager.stm;

import android.os.IHwBinder;
import android.os.RemoteException;
import android.util.Log;

import com.garnelix.service.halmanager.ReconnectTimer;

import vendor.logitech.hardware.stm.V1_0.ISTM;
import vendor.logitech.hardware.stm.V1_0.ISTMCallback;

/**
 * Wraps the ISTM HAL service. Public calls and callback dispatch all lock this instance. On a
 * RemoteException a call starts a reconnect and returns a fallback value instead of throwing.
 */
public class STMHalManager extends ReconnectTimer {
    private static final String THREAD_TAG = "STMReconnectThread";
    private static final String TAG = "Logi_" + STMHalManager.class.getSimpleName();
    private static final int RETRY_LIMIT = 20;

    /**
     * Token returned by registerCallback and passed back to load and unregisterCallback. It stays
     * empty until a registration succeeds and is replaced on every registration, including after a
     * reconnect.
     */
    private String mCookie = "";
    /**
     * Device given to the last successful setListener, reused to re-register after a reconnect.
     */
    private int mHalListenerArg1;
    private ISTM mHal;
    private STMHalManagerListener mListener;
    /**
     * HAL callbacks lock the manager, so mListener cannot be swapped or cleared while an event is
     * being dispatched. Events are dropped while no listener is set.
     */
    private final ISTMCallback mHalListener = new ISTMCallback.Stub() {
        @Override
        public void onUpdate(int event, int error, float progress) {
            synchronized (STMHalManager.this) {
                if (mListener != null) {
                    mListener.onUpdate(event, error, progress);
                }
            }
        }

        @Override
        public void onUsbPluggedChanged(boolean plugged) {
            synchronized (STMHalManager.this) {
                if (mListener != null) {
                    mListener.onUsbPluggedChanged(plugged);
                }
            }
        }

        @Override
        public void onOqcOobToolTriggered(boolean triggered) {
            synchronized (STMHalManager.this) {
                if (mListener != null) {
                    mListener.onOqcOobToolTriggered(triggered);
                }
            }
        }
    };

    /**
     * The listener is notified under the lock, and the reconnect starts after the lock is
     * released.
     */
    private final IHwBinder.DeathRecipient mDeathRecipient = new IHwBinder.DeathRecipient() {
        @Override
        public void serviceDied(long cookie) {
            synchronized (STMHalManager.this) {
                if (mListener != null) {
                    mListener.onServiceDied();
                }
            }
            Log.e(TAG, "vendor.logitech.hardware.stm@1.0::ISTM died, try to reconnect");
            startReconnect();
        }
    };

    @Override
    protected boolean reconnect() {
        return connect();
    }

    /**
     * Re-registers the callback with the new service so the existing listener keeps getting
     * events. The new cookie replaces the old one. If no listener is set, nothing is registered. A
     * failed registration starts another reconnect.
     */
    @Override
    protected synchronized void onReconnectSuccessfully() {
        if(mListener == null) {
            return;
        }
        try {
            mCookie = mHal.registerCallback(mHalListenerArg1, mHalListener);
        } catch (RemoteException e) {
            Log.e(TAG, "Failed to invoke ISTM.registerCallback:" + e.toString());
            startReconnect();
        }
    }

    /**
     * A counter of 21 or more throws instead of retrying, so at most 20 retries are allowed to
     * pass.
     */
    @Override 
    protected boolean shouldRetry(int retryCounter) {
        if(retryCounter > RETRY_LIMIT) {
            Log.e(TAG, "Tried to reconnect more than 20 times, crashing");
            throw new RuntimeException();
        }
        return true;
    }
    /**
     * Connect to stm hal service.
     *
     * @return the connection result
     */
    public synchronized boolean connect() {
        try {
            mHal = ISTM.getService(true);
            if (mHal == null) {
                Log.e(TAG, "Failed to connect vendor.logitech.hardware.stm@1.0::ISTM");
                return false;
            }
            mHal.linkToDeath(mDeathRecipient, 0);
        } catch (RemoteException e) {
            Log.e(TAG, "Failed to connect vendor.logitech.hardware.stm@1.0::ISTM: " + e.toString());
            return false;
        }
        Log.d(TAG, "Successful to connect vendor.logitech.hardware.stm@1.0::ISTM");
        return true;
    }

    /**
     * Disconnect to stm hal service.
     */
    public synchronized void disconnect() {
        stopReconnect();
        if (mHal != null) {
            try {
                mHal.unlinkToDeath(mDeathRecipient);
            } catch (RemoteException e) {
                Log.e(TAG, "Failed to invoke ISTM.unlinkToDeath:" + e.toString());
            }
        }
    }

    // API interfaces to the stm hal service.
    /**
     * Load a firmware image file into a device.
     *
     * @param device    the target device.
     * @param imagePath the abosulte path of firmware image.
     * @return false if any connection failure occurs, else true
     */
    public synchronized boolean load(int device, String imagePath) {
        try {
            mHal.load(device, imagePath, mCookie);
            return true;
        } catch (RemoteException e) {
            Log.e(TAG, "Failed to invoke ISTM.load:" + e.toString());
            startReconnect();
            return false;
        }
    }

    /**
     * Get firmware version from a device.
     *
     * @param device
     * @return the version string in format of major.minor.build. if any connection failure occurs,
     * "0.0.0" will be returned.
     */
    public synchronized String getVersion(int device) {
        try {
            return mHal.getVersion(device);
        } catch (RemoteException e) {
            Log.e(TAG, "Failed to invoke ISTM.getVersion:" + e.toString());
            startReconnect();
            return "0.0.0";
        }
    }

    /**
     * Get hardware version from a device.
     *
     * @param device
     * @return the version string in format of major.minor.build. if any connection failure occurs,
     * "0.0.0" will be returned.
     */
    public synchronized String getHwVersion(int device) {
        try {
            return mHal.getHwVersion(device);
        } catch (RemoteException e) {
            Log.e(TAG, "Failed to invoke ISTM.getHwVersion:" + e.toString());
            startReconnect();
            return "0.0.0";
        }
    }

    /**
     * Check the device available.
     *
     * @param device the target device.
     * @return the available state. if any connection failure occurs, false will be returned.
     */
    public synchronized boolean isAvailable(int device) {
        try {
            return mHal.isAvailable(device);
        } catch (RemoteException e) {
            Log.e(TAG, "Failed to invoke ISTM.isAvailable:" + e.toString());
            startReconnect();
            return false;
        }
    }

    /**
     * Check the USB plug state.
     *
     * @return true if USB is plugged in. false in other scenarios.
     */
    public synchronized boolean isUsbPlugged() {
        try {
            return mHal.isUsbPlugged();
        } catch (RemoteException e) {
            Log.e(TAG, "Failed to invoke ISTM.isUsbPlugged:" + e.toString());
            startReconnect();
            return false;
        }
    }

    /**
     * Set hub mode for the provided device.
     *
     * @param device the target device.
     * @param mode   mode the target mode.
     * @return return true if operation is successful.
     *          else false in other scenarios.
     */
    public synchronized boolean setHubMode(int device, int mode) {
        try {
            return mHal.setHubMode(device, mode);
        } catch (RemoteException e) {
            Log.e(TAG, "Failed to invoke ISTM.setHubMode:" + e.toString());
            startReconnect();
            return false;
        }
    }

    /**
     * Get current hub mode for the provided device.
     *
     * @param device the target device.
     * @return the current mode, or 0 if any connection failure occurs.
     */
    public synchronized int getHubMode(int device) {
        // The fallback 0 may also be a real mode value.
        try {
            return mHal.getHubMode(device);
        } catch (RemoteException e) {
            Log.e(TAG, "Failed to invoke ISTM.getHubMode:" + e.toString());
            startReconnect();
            return 0;
        }
    }

    /**
     * Set Main PCB power state for the provided device.
     *
     * @param device the target device.
     * @param mode   the target power state.
     * @return return true if operation is successful.
     *          else false in other scenarios.
     */
    public synchronized boolean setMainBoardPowerState(int device, int mode) {
        try {
            return mHal.setMainBoardPowerState(device, mode);
        } catch (RemoteException e) {
            Log.e(TAG, "Failed to invoke ISTM.setMainBoardPowerState:" + e.toString());
            startReconnect();
            return false;
        }
    }

    /**
     * Get current Main PCB power state for the provided device.
     *
     * @param device the target device.
     * @return the current power state, or 0 if any connection failure occurs.
     */
    public synchronized int getMainBoardPowerState(int device) {
        // The fallback 0 may also be a real power state.
        try {
            return mHal.getMainBoardPowerState(device);
        } catch (RemoteException e) {
            Log.e(TAG, "Failed to invoke ISTM.getMainBoardPowerState:" + e.toString());
            startReconnect();
            return 0;
        }
    }

    /**
     * Register a callback listener to monitor the events.
     *
     * @param device   the target device.
     * @param listener the callback listener object.
     * @return the registration result. true if register successfully. if any connection failure
     * occurs or the previous listener hasn't been removed, false will be returned.
     */
    public synchronized boolean setListener(int device, STMHalManagerListener listener) {
        if(listener == null) {
            return false;
        }
        if (mListener != null) {
            Log.e(TAG, "Failed to setListener, the previous listener hasn't remove.");
            return false;
        }
        try {
            mCookie = mHal.registerCallback(device, mHalListener);
            mHalListenerArg1 = device;
            mListener = listener;
            return true;
        } catch (RemoteException e) {
            Log.e(TAG, "Failed to invoke ISTM.registerCallback:" + e.toString());
            startReconnect();
            return false;
        }
    }

    /**
     * Remove the callback listener.
     *
     * @param listener callback listener.
     */
    public synchronized void removeListener(STMHalManagerListener listener) {
        if(listener == null || mListener == null ||
                listener.hashCode() != mListener.hashCode()) {
            return;
        }
        try {
            mHal.unregisterCallback(mCookie);
            mListener = null;
        } catch (RemoteException e) {
            Log.e(TAG, "Failed to invoke ISTM.unregisterCallback:" + e.toString());
            mListener = null;
            startReconnect();
        }
    }
}
