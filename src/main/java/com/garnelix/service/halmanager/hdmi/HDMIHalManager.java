package com.garnelix.service.halmanager.hdmi;

import android.os.IHwBinder;
import android.os.RemoteException;
import android.util.Log;

import com.garnelix.service.halmanager.ReconnectTimer;

import vendor.logitech.hardware.hdmi.V1_0.IHDMI;

/** Helper class to maintain HDMI Hal Interface */
public class HDMIHalManager extends ReconnectTimer {
    private static final String TAG = "Logi_HDMI_HAL_MGR";
    private static final int RETRY_LIMIT = 20;
    /**
     * Null until connect() succeeds. Each query checks it and starts a reconnect instead of
     * calling through.
     */
    private IHDMI mHidlHDMIService;

    private final IHwBinder.DeathRecipient mDeathRecipient =
            new IHwBinder.DeathRecipient() {
                @Override
                public void serviceDied(long cookie) {
                    Log.e(TAG, "vendor.logitech.hardware.hdmi@1.0::IHDMI died, "
                            + "try to reconnect");
                    // Only reconnects; there is no client listener to notify here.
                    startReconnect();
                }
            };

    @Override
    protected boolean reconnect() {
        return connect();
    }

    @Override
    protected void onReconnectSuccessfully() {
        Log.i(TAG, "Reconnected Successfully");
    }

    @Override
    protected boolean shouldRetry(int retryCounter) {
        // A retryCounter of 21 or more throws and crashes the process instead of retrying further.
        if (retryCounter > RETRY_LIMIT) {
            Log.e(TAG, "Tried to reconnect more than " + RETRY_LIMIT + " times, crashing");
            throw new RuntimeException();
        }

        return true;
    }

    /**
     * Tries to get reference of the HDMI HAL interface
     *
     * @return True if successfully connected to the HDMI HAL Service
     */
    public synchronized boolean connect() {
        try {
            // Passing true makes the lookup wait for the service to become available.
            mHidlHDMIService = IHDMI.getService(true);
            if (mHidlHDMIService == null) {
                Log.e(TAG, "Hal service is null");
                return false;
            }
            // A HAL crash then triggers the reconnect in mDeathRecipient.
            mHidlHDMIService.linkToDeath(mDeathRecipient, 0);
            Log.d(TAG, "Successful to connect vendor.logitech.hardware.hdmi@1.0::IHDMI");
            return true;
        } catch (RemoteException e) {
            Log.e(TAG, "Failed to connect vendor.logitech.hardware.hdmi@1.0::IHDMI: "
                    + e.toString());
            return false;
        }
    }

    /** Disconnects from the HDMI HAL Service and stops maintenance threads */
    public synchronized void disconnect() {
        // Stops reconnection, then drops the HAL reference and its death link.
        stopReconnect();
        if (mHidlHDMIService != null) {
            try {
                mHidlHDMIService.unlinkToDeath(mDeathRecipient);
            } catch (RemoteException e) {
                Log.e(TAG, "Failed to unlink vendor.logitech.hardware.hdmi@1.0::IHDMI: "
                        + e.toString());
            }
            mHidlHDMIService = null;
        }
    }

    /**
     * Whether the HDMI input feed is enabled or not.
     *
     * @return enabled or disabled
     */
    public synchronized boolean isHdmiInEnabled() {
        // Returns false both when disconnected and when HDMI-in is disabled, so callers cannot
        // tell the two apart.
        if (mHidlHDMIService == null) {
            Log.d(TAG, "isHdmiInEnabled: HDMI HAL Service is not connected, "
                    + "return default value");
            startReconnect();
            return false;
        }

        try {
            return mHidlHDMIService.isHdmiInEnabled();
        } catch (RemoteException e) {
            Log.e(TAG, "Failed to invoke IHDMI.isHdmiInEnabled:" + e.toString());
            startReconnect();
            return false;
        }
    }

    /**
     * Enables or disables the hdmi in feed.
     *
     * @param enable : disable it or enable it
     * @return true on success
     */
    public synchronized boolean setHdmiIn(boolean enable) {
        // A false result can mean not connected, a remote failure or a HAL refusal.
        if (mHidlHDMIService == null) {
            Log.d(TAG, "setHdmiIn: HDMI HAL Service is not connected, return default value");
            startReconnect();
            return false;
        }
        try {
            return mHidlHDMIService.setHdmiIn(enable);
        } catch (RemoteException e) {
            Log.e(TAG, "Failed to invoke IHDMI.setHdmiIn:" + e.toString());
            startReconnect();
            return false;
        }
    }

    /**
     * Checks if the Hdmi Port is available.
     *
     * @param port : HDMI1 or HDMI2
     * @param type : IN or OUT
     * @return true if available
     */
    public synchronized boolean isPortAvailable(HdmiPort port, HdmiType type) {
        if (mHidlHDMIService == null) {
            Log.d(TAG, "isPortAvailable: HDMI HAL Service is not connected, return default value");
            startReconnect();
            return false;
        }
        try {
            // Each enum is turned into its HAL integer code before the call.
            return mHidlHDMIService.isPortAvailable(port.halValue(), type.halValue());
        } catch (RemoteException e) {
            Log.e(TAG, "Failed to invoke IDMI.isPortAvailable");
            startReconnect();
            return false;
        }
    }

    /**
     * Checks if CEC is available on the port.
     *
     * @param port : HDMI1 or HDMI2
     * @param cecType : ON or OFF
     * @return true if available
     */
    public synchronized boolean isCecAvailable(HdmiPort port, HdmiCec cecType) {
        if (mHidlHDMIService == null) {
            Log.d(TAG, "isCecAvailable: HDMI HAL Service is not connected, return default value");
            startReconnect();
            return false;
        }
        try {
            return mHidlHDMIService.isCecAvailable(port.halValue(), cecType.halValue());
        } catch (RemoteException e) {
            Log.e(TAG, "Failed to invoke IDMI.isCecAvailable");
            startReconnect();
            return false;
        }
    }

    /**
     * Checks if the HDMI Port is connected
     *
     * @param port : HDMI1 or HDMI2
     * @param type : IN or OUT
     * @return true if connected
     */
    public synchronized boolean isConnected(HdmiPort port, HdmiType type) {
        if (mHidlHDMIService == null) {
            Log.d(TAG, "isConnected: HDMI HAL Service is not connected, return default value");
            startReconnect();
            return false;
        }
        try {
            return mHidlHDMIService.isConnected(port.halValue(), type.halValue());
        } catch (RemoteException e) {
            Log.e(TAG, "Failed to invoke IDMI.isConnected");
            startReconnect();
            return false;
        }
    }

    /**
     * Used to Send a CEC command on a port
     *
     * @param port : HDMI1 or HDMI2
     * @param cecType : ON or OFF Send the command on/off
     * @return true on success
     */
    public synchronized boolean sendCEC(HdmiPort port, HdmiCec cecType) {
        if (mHidlHDMIService == null) {
            Log.d(TAG, "sendCEC: HDMI HAL Service is not connected, return default value");
            startReconnect();
            return false;
        }
        try {
            return mHidlHDMIService.sendCEC(port.halValue(), cecType.halValue());
        } catch (RemoteException e) {
            Log.e(TAG, "Failed to invoke IDMI.sendCEC");
            startReconnect();
            return false;
        }
    }
}
