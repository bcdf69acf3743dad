/*
 * Wraps the IUsbAuthorization HAL service for its callers. connect fetches the service and links a
 * death recipient. Each API method then forwards to mHal under this object's lock; on
 * RemoteException it logs, calls startReconnect and returns a default such as false or an empty
 * list. Only one client listener is held at a time: the stub mHalListener passes HAL events on to
 * it, and the cookie from registerListener is kept so the registration can be undone. When the
 * service dies or a call fails, the inherited reconnect loop calls reconnect, which runs connect
 * again, and then onReconnectSuccessfully registers the stub again if a listener is still set.
 * connect has to succeed before the other methods are used, since they call mHal directly.
 */
package com.garnelix.service.halmanager.usbauthorization;

import android.os.IHwBinder;
import android.os.RemoteException;
import android.util.Log;

import com.garnelix.service.halmanager.ReconnectTimer;

import java.util.ArrayList;

import vendor.logitech.hardware.usb_authorization.V1_0.IUsbAuthorization;
import vendor.logitech.hardware.usb_authorization.V1_0.IUsbAuthorizationListener;
import vendor.logitech.hardware.usb_authorization.V1_0.UsbDevice;

public class UsbAuthorizationHalManager extends ReconnectTimer {
    private static final String TAG = "Logi_" + UsbAuthorizationHalManager.class.getSimpleName();
    /**
     * If shouldRetry is given a retry count above this value, it throws instead of allowing
     * another retry.
     */
    private static final int RETRY_LIMIT = 20;

    /**
     * Token returned by registerListener. unregisterListener needs it to drop the registration. It
     * stays empty until a listener has been registered.
     */
    private String mCookie = "";
    private IUsbAuthorization mHal;
    /**
     * The single client listener. While it is non-null the stub is registered with the HAL, and
     * setListener refuses a second listener until this field is cleared.
     */
    private UsbAuthorizationHalManagerListener mListener;
    /**
     * Binder-side stub handed to the HAL. Each callback takes this manager's lock and forwards
     * only while a client listener is set, so events that arrive after removal are dropped.
     */
    private final IUsbAuthorizationListener mHalListener = new IUsbAuthorizationListener.Stub() {
        @Override
        public void onAuthorizationChanged(UsbDevice device) {
            synchronized (UsbAuthorizationHalManager.this) {
                if (mListener != null) {
                    mListener.onAuthorizationChanged(device);
                }
            }
        }

        @Override
        public void onDeviceRemoved(UsbDevice device) {
            synchronized (UsbAuthorizationHalManager.this) {
                if (mListener != null) {
                    mListener.onDeviceRemoved(device);
                }
            }
        }
    };

    /**
     * Runs when the HAL service dies. It starts the inherited reconnect loop but, unlike the
     * callbacks, does not notify the client listener.
     */
    private final IHwBinder.DeathRecipient mDeathRecipient = new IHwBinder.DeathRecipient() {
        @Override
        public void serviceDied(long cookie) {
            Log.e(TAG, "vendor.logitech.hardware.usb_authorization@1.0::IUsbAuthorization died, "
                + "try to reconnect");
            startReconnect();
        }
    };

    @Override
    protected boolean reconnect() {
        // Each reconnect attempt reuses connect, so every retry fetches a fresh service handle and
        // links the death recipient again.
        return connect();
    }

    @Override
    protected void onReconnectSuccessfully() {
        Log.i(TAG, "Reconnected Successfully");
        // With no client listener there is nothing to register again. Otherwise the new service
        // instance needs the stub again, and the cookie is replaced by the new one.
        if(mListener == null) {
            return;
        }
        try {
            mCookie = mHal.registerListener(mHalListener);
        } catch (RemoteException e) {
            Log.e(TAG, "Failed to invoke IUsbAuthorization.registerListener:" + e.toString());
            // If registering again fails, the reconnect loop is restarted so registration can be
            // tried on a later connection.
            startReconnect();
        }
    }

    /**
     * Connect to usb_authorization hal service.
     *
     * @return the connection result
     */
    public synchronized boolean connect() {
        try {
            // The handle is replaced on every call, so after a reconnect all API methods talk to
            // the new service instance.
            mHal = IUsbAuthorization.getService(true);
            if (mHal == null) {
                Log.e(TAG, "Hal service is null");
                return false;
            }
            // Linking is what lets serviceDied start recovery. A RemoteException here counts as a
            // failed connection.
            mHal.linkToDeath(mDeathRecipient, 0);
        } catch (RemoteException e) {
            Log.e(TAG, "Failed to connect vendor.logitech.hardware.usb_authorization"
                + "@1.0::IUsbAuthorization: " + e.toString());
            return false;
        }
        Log.d(TAG, "Successful to connect vendor.logitech.hardware.usb_authorization"
            + "@1.0::IUsbAuthorization");
        return true;
    }

    @Override
    protected boolean shouldRetry(int retryCounter) {
        // Example: a count of 20 returns true and retrying continues, while a count of 21 logs and
        // throws an unchecked RuntimeException instead of returning false.
        if(retryCounter > RETRY_LIMIT) {
            Log.e(TAG, "Tried to reconnect more than 20 times, crashing");
            throw new RuntimeException();
        }
        return true;
    }

    /**
     * Disconnect to usb_authorization hal service.
     */
    public synchronized void disconnect() {
        // The reconnect loop is stopped first. If connect never succeeded and mHal is null, there
        // is nothing else to undo.
        stopReconnect();
        if (mHal == null) {
            return;
        }
        try {
            mHal.unlinkToDeath(mDeathRecipient);
            // The listener is cleared before unregistering, so it stays cleared even if
            // unregisterListener throws.
            if (mListener != null) {
                mListener = null;
                mHal.unregisterListener(mCookie);
            }
        } catch (RemoteException e) {
            Log.e(TAG, "Failed to disconnect IUsbAuthorization:" + e.toString());
        }
    }

    /**
     * Enable or disable usb whitelist feature.
     *
     * @param enable
     */
    public synchronized void enableWhiteList(boolean enable) {
        try {
            // Every API method below follows this pattern: on RemoteException it logs, starts the
            // reconnect loop and returns a neutral default rather than throwing.
            mHal.enableWhiteList(enable);
        } catch (RemoteException e) {
            Log.e(TAG, "Failed to invoke IUsbAuthorization.enableWhiteList:" + e.toString());
            startReconnect();
        }
    }

    /**
     * Check whether whilelist is enabled.
     *
     * @return true if enabled
     */
    public synchronized boolean isWhiteListEnabled() {
        try {
            return mHal.isWhiteListEnabled();
        } catch (RemoteException e) {
            Log.e(TAG, "Failed to invoke IUsbAuthorization.isWhiteListEnabled:" + e.toString());
            startReconnect();
        }
        // This line is reached only after a RemoteException, so false here means the state is
        // unknown, not that the list is disabled.
        return false;
    }

    /**
     * Get hal's static whitelist
     *
     * @return UsbDevice array list.
     */
    public synchronized ArrayList<UsbDevice> getStaticWhiteList() {
        // This empty list is what gets returned when the remote call fails, so the failure path
        // never returns null.
        ArrayList<UsbDevice> staticWhiteList = new ArrayList<>();
        try {
            staticWhiteList = mHal.getStaticWhiteList();
        } catch (RemoteException e) {
            Log.e(TAG, "Failed to invoke IUsbAuthorization.getStaticWhiteList:" + e.toString());
            startReconnect();
        }
        return staticWhiteList;
    }

    /**
     * Get hal's extended whitelist
     *
     * @return UsbDevice array list.
     */
    public synchronized ArrayList<UsbDevice> getExtendedWhiteList() {
        ArrayList<UsbDevice> extendedWhiteList = new ArrayList<UsbDevice>();
        try {
            extendedWhiteList = mHal.getExtendedWhiteList();
        } catch (RemoteException e) {
            Log.e(TAG, "Failed to invoke IUsbAuthorization.getExtendedWhiteList:" + e.toString());
            startReconnect();
        }
        return extendedWhiteList;
    }

    /**
     * Add device into extended whitelist.
     *
     * @param usbdevice
     * @return return operation status successful or failure.
     */
    public synchronized boolean addDeviceToExtendedWhiteList(UsbDevice usbdevice) {
        try {
            // False comes back both when the HAL rejects the device and when the call itself
            // fails.
            return mHal.addDeviceToExtendedWhiteList(usbdevice);
        } catch (RemoteException e) {
            Log.e(TAG, "Failed to invoke IUsbAuthorization.addDeviceToExtendedWhiteList:"
                    + e.toString());
            startReconnect();
        }
        return false;
    }

    /**
     * Remove device from extended whitelist.
     *
     * @param usbdevice
     * @return return operation status successful or failure.
     */
    public synchronized boolean removeDeviceFromExtendedWhiteList(UsbDevice usbdevice) {
        try {
            return mHal.removeDeviceFromExtendedWhiteList(usbdevice);
        } catch (RemoteException e) {
            Log.e(TAG, "Failed to invoke IUsbAuthorization.removeDeviceFromExtendedWhiteList:"
                    + e.toString());
            startReconnect();
        }
        return false;
    }

    /**
     * Add usb class into extended whitelist.
     *
     * @param usbInterface
     * @return return operation status successful or failure.
     */
    public synchronized boolean addUsbClassToExtendedWhiteList(UsbInterface usbInterface) {
        try {
            // The enum is sent as its numeric USB class code; for example, HID goes to the HAL as
            // 3 and VENDOR_SPEC as 255.
            return mHal.addUsbClassToExtendedWhiteList(usbInterface.halValue());
        } catch (RemoteException e) {
            Log.e(TAG, "Failed to invoke IUsbAuthorization.addUsbClassToExtendedWhiteList:"
                + e.toString());
            startReconnect();
        }
        return false;
    }

    /**
     * Remove usb class from extended whitelist.
     *
     * @param usbInterface
     * @return return operation status successful or failure.
     */
    public synchronized boolean removeUsbClassFromExtendedWhiteList(UsbInterface usbInterface) {
        try {
            return mHal.removeUsbClassFromExtendedWhiteList(usbInterface.halValue());
        } catch (RemoteException e) {
            Log.e(TAG, "Failed to invoke IUsbAuthorization.removeUsbClassFromExtendedWhiteList:"
                + e.toString());
            startReconnect();
        }
        return false;
    }

    /**
     * Register a callback listener to monitor usb device information.
     *
     * @param listener the callback listener object.
     * @return the registration result. true if register successfully. if any connection failure
     * occurs or the previous listener hasn't been removed, false will be returned.
     */
    public synchronized boolean setListener(UsbAuthorizationHalManagerListener listener) {
        // A null listener is rejected before any HAL call is made.
        if(listener == null) {
            return false;
        }
        if (mListener != null) {
            Log.e(TAG, "Failed to setListener, the previous listener hasn't remove.");
            return false;
        }
        try {
            // If registerListener throws, neither mCookie nor mListener changes, so the caller can
            // try setListener again after reconnecting.
            mCookie = mHal.registerListener(mHalListener);
            mListener = listener;
            return true;
        } catch (RemoteException e) {
            Log.e(TAG, "Failed to invoke IUsbAuthorization.registerListener:" + e.toString());
            startReconnect();
            return false;
        }
    }

    /**
     * Remove the callback listener.
     *
     * @param listener callback object.
     */
    public synchronized void removeListener(UsbAuthorizationHalManagerListener listener) {
        // Only the listener currently held can be removed. It is matched by hashCode, and any
        // other argument is silently ignored.
        if(listener == null || mListener == null ||
                listener.hashCode() != mListener.hashCode()) {
            return;
        }
        try {
            mHal.unregisterListener(mCookie);
            mListener = null;
        } catch (RemoteException e) {
            Log.e(TAG, "Failed to invoke IUsbAuthorization.unregisterListener:" + e.toString());
            // The listener is cleared even when unregistering fails, so the client stops getting
            // callbacks and setListener will accept a new listener.
            mListener = null;
            startReconnect();
        }
    }
}
