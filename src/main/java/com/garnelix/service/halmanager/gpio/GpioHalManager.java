package com.garnelix.service.halmanager.gpio;

import android.os.IHwBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.garnelix.service.halmanager.ReconnectTimer;

import java.util.concurrent.atomic.AtomicReference;

import vendor.logitech.hardware.gpio.V1_0.IGPIO;
import vendor.logitech.hardware.gpio.V1_0.IGPIOListener;

/** Helper class to maintain GPIO Hal Interface */
public class GpioHalManager extends ReconnectTimer {
    private static final String TAG = "Logi_" + GpioHalManager.class.getSimpleName();
    /**
     * Number of reconnect attempts allowed before shouldRetry throws.
     */
    private static final int RETRY_LIMIT = 20;

    /**
     * Cookie the HAL returned for the single registered listener. Callers must present it to start
     * or stop monitoring or to unregister.
     */
    private String mGpioCallbackCookie;
    /**
     * The HAL's own cookie for that registration, passed in every HAL call. A reconnect registers
     * again and gets a new one, while callers keep presenting the first.
     */
    private String mGpioHalCookie;
    /**
     * Port of the last successful registration, used again when the callback is re-registered
     * after a reconnect.
     */
    private String mGpioCallbackArg1;

    private IGPIO mGpioHal;

    /**
     * Holds at most one client listener; null means none is registered.
     */
    private final AtomicReference<GpioHalManagerListener> mListener = new AtomicReference<>();

    /**
     * One HAL-side callback is used for every registration. It forwards each event to whichever
     * client listener is current.
     */
    private final IGPIOListener mGpioListener =
            new IGPIOListener.Stub() {
                @Override
                public void onValueChanged(String port, int value) {
                    // The update function returns the listener unchanged, so this only reads and
                    // notifies it.
                    mListener.updateAndGet(
                            listener -> {
                                if (listener != null) {
                                    // HAL values outside 0 and 1 arrive as GpioValue.ERROR.
                                    listener.onValueChanged(port, GpioValue.getGpioValue(value));
                                }

                                return listener;
                            });
                }
            };

    private final IHwBinder.DeathRecipient mDeathRecipient =
            cookie -> {
                // The client is told first, then reconnection starts. The listener reference is
                // kept so it can be re-registered.
                mListener.updateAndGet(
                        listener -> {
                            if (listener != null) {
                                listener.onServiceDied();
                            }

                            return listener;
                        });

                Log.e(
                        TAG,
                        "vendor.logitech.hardware.gpio@1.0::IGPIO died, try to reconnect");

                startReconnect();
            };

    @Override
    protected boolean reconnect() {
        return connect();
    }

    @Override
    protected void onReconnectSuccessfully() {
        // A new HAL reference was obtained, so the callback is registered again on the stored port
        // and monitoring is restarted.
        mListener.updateAndGet(
                listener -> {
                    try {
                        // Inside the lambda, this is the manager, so this takes the same lock as
                        // the public methods.
                        synchronized (this) {
                            String cookie = mGpioHal.registerListener(mGpioCallbackArg1, mGpioListener);
                            if (TextUtils.isEmpty(cookie)) {
                                Log.e(TAG, "IGPIO.registerListener failed");
                                // Returning null drops the client listener, and it is not told
                                // about the reconnect.
                                return null;
                            }
                            mGpioHalCookie = cookie;

                            // A monitoring failure is only logged; the listener is still kept and
                            // notified.
                            if (!mGpioHal.startMonitoring(cookie)) {
                                Log.e(
                                        TAG,
                                        "IGPIO.startMonitoring failed, cookie : "
                                                + cookie);
                            }
                        }
                    } catch (RemoteException e) {
                        Log.e(TAG, "Failed to register GPIO callback" + e.toString());
                        // This also drops the listener while another reconnect starts.
                        startReconnect();
                        return null;
                    }

                    if (listener != null) {
                        listener.onReconnectSuccessfully();
                    }
                    return listener;
                });
    }

    @Override
    protected boolean shouldRetry(int retryCounter) {
        // A retryCounter of 21 or more throws and crashes the process; counts up to 20 keep
        // retrying.
        if (retryCounter > RETRY_LIMIT) {
            Log.e(TAG, "Tried to reconnect more than " + RETRY_LIMIT + " times, crashing");
            throw new RuntimeException();
        }
        return true;
    }

    /**
     * Tries to get reference of the IGPIO HAL interface
     *
     * @return True if successfully connected to the IGPIO HAL Service
     */
    public synchronized boolean connect() {
        try {
            // Passing true makes the lookup wait for the service to become available.
            mGpioHal = IGPIO.getService(true);

            if (mGpioHal == null) {
                Log.e(TAG, "GPIO Hal service is null");
                return false;
            }

            // A HAL crash then notifies the listener and starts reconnecting.
            mGpioHal.linkToDeath(mDeathRecipient, 0);

            Log.d(
                    TAG,
                    "Successfully connected to vendor.logitech.hardware.gpio@1.0::IGPIO");
        } catch (RemoteException e) {
            Log.e(
                    TAG,
                    "Failed to connect vendor.logitech.hardware.gpio@1.0::IGPIO",
                    e);

            return false;
        }

        return true;
    }

    /** Disconnects from the IGPIO HAL Service and stops maintenance threads */
    public synchronized void disconnect() {
        // Only stops reconnection; the listener, cookie and HAL reference are kept.
        stopReconnect();
    }

    /**
     * Sets a value on a GPIO port
     *
     * @param port : Name of the GPIO Port
     * @param gpioValue : value to be set on the GPIO Port
     * @return : True if success
     */
    public synchronized boolean setValue(String port, GpioValue gpioValue) {
        try {
            // Precondition: connect() has succeeded, because mGpioHal is used here without a null
            // check.
            return mGpioHal.setValue(port, gpioValue.halValue());
        } catch (RemoteException e) {
            Log.e(TAG, "Failed to invoke IGPIO.setValue:" + e.toString());
            startReconnect();
            return false;
        }
    }

    /**
     * Used to get current value of a GPIO
     *
     * @param port : Name of the GPIO Port
     * @return : Enum GpioValue defining the current value
     */
    public synchronized GpioValue getValue(String port) {
        try {
            int retVal = mGpioHal.getValue(port);
            // Out-of-range HAL results map to ERROR, the same value a failed call returns.
            return GpioValue.getGpioValue(retVal);
        } catch (RemoteException e) {
            Log.e(TAG, "Failed to invoke IGPIO.getValue:" + e.toString());
            startReconnect();
        }

        return GpioValue.ERROR;
    }

    /**
     * Used to set the direction of a GPIO Port
     *
     * @param port : Name of the GPIO Port
     * @param direction : Enum GpioDirection defining direction of the GPIO
     * @return : True if success
     */
    public synchronized boolean setDirection(String port, GpioDirection direction) {
        try {
            return mGpioHal.setDirection(port, direction.halValue());
        } catch (RemoteException e) {
            Log.e(TAG, "Failed to invoke IGPIO.setDirection:" + e.toString());
            startReconnect();
            return false;
        }
    }

    /**
     * Used to set the edge of a GPIO Port
     *
     * @param port : Name of the GPIO Port
     * @param edgeType : Enum GpioEdge defining edge trigger on which the event will be generated
     * @return : True if success
     */
    public synchronized boolean setEdge(String port, GpioEdge edgeType) {
        try {
            return mGpioHal.setEdge(port, edgeType.halValue());
        } catch (RemoteException e) {
            Log.e(TAG, "Failed to invoke IGPIO.setEdge:" + e.toString());
            startReconnect();
            return false;
        }
    }

    /**
     * Used to register an event listener on a GPIO Port Generates events whenever the value of a
     * GPIO changes. Supports a maximum of 1 event listener
     *
     * @param port : Name of the GPIO Port
     * @param listener : GpioHalManagerListener listener to which the events will be provided
     * @return cookie used to start / stop monitoring on the GPIO.
     */
    public synchronized String registerEventListener(
            String port, GpioHalManagerListener listener) {
        GpioHalManagerListener newListener =
                mListener.updateAndGet(
                        lsnr -> {
                            // A null listener clears any registered one without calling the HAL.
                            if (listener == null) return null;
                            // Only one listener is supported at a time.
                            if (lsnr != null) {
                                Log.e(
                                        TAG,
                                        "Failed to registerListener, the previous listener "
                                                + "hasn't been removed");
                                return lsnr;
                            }

                            String cookie;

                            try {
                                cookie = mGpioHal.registerListener(port, mGpioListener);

                                if (TextUtils.isEmpty(cookie)) {
                                    Log.e(TAG, "IGPIO.registerListener failed");
                                    return null;
                                }
                            } catch (RemoteException e) {
                                Log.e(TAG, "Failed to invoke IGPIO.registerListener:" + e.toString());
                                startReconnect();
                                return null;
                            }

                            // Update the callback cookie & store mGpioCallbackArg1
                            mGpioCallbackCookie = cookie;
                            mGpioHalCookie = cookie;
                            // Kept so onReconnectSuccessfully can register on the same port.
                            mGpioCallbackArg1 = port;
                            return listener;
                        });
        mListener.set(newListener);

        // Returns the stored field, which the lambda updates only on a successful registration.
        return mGpioCallbackCookie;
    }

    /**
     * Removes the listener only when its hashCode matches the registered one and the cookie
     * matches; otherwise nothing changes.
     */
    public synchronized void unregisterEventListener(
            String cookie, GpioHalManagerListener listener) {
        GpioHalManagerListener newListener =
                mListener.updateAndGet(
                        lsnr -> {
                            if (listener == null || lsnr == null) return lsnr;
                            if (listener.hashCode() != lsnr.hashCode()) return lsnr;

                            if (TextUtils.isEmpty(cookie)
                                    || !mGpioCallbackCookie.equals(cookie)) {
                                Log.e(TAG, "Invalid callback cookie");
                                return lsnr;
                            }

                            try {
                                // The cookie is cleared only if the HAL call succeeds, but the
                                // listener is dropped either way.
                                mGpioHal.unregisterListener(mGpioHalCookie);
                                mGpioCallbackCookie = null;
                            } catch (RemoteException e) {
                                Log.e(TAG, "Failed to invoke IGPIO.unregisterListener:" + e.toString());
                                startReconnect();
                            }
                            return null;
                        });
        mListener.set(newListener);
    }

    /**
     * Enables / Starts monitoring on a GPIO Port. Generates Events whenever value of the GPIO
     * changes.
     *
     * @param cookie : Cookie received from registerEventListener
     * @return True on Success
     */
    public synchronized boolean startMonitoring(String cookie) {
        // Requires a registered listener and the cookie returned by registerEventListener.
        if (mListener.get() == null) {
            Log.e(TAG, "No listener registered to monitor");
            return false;
        }

        if (TextUtils.isEmpty(cookie) || !mGpioCallbackCookie.equals(cookie)) {
            Log.e(TAG, "Invalid callback cookie");
            return false;
        }

        try {
            return mGpioHal.startMonitoring(mGpioHalCookie);
        } catch (RemoteException e) {
            Log.e(TAG, "Failed to invoke IGPIO.startMonitoring:" + e.toString());
            startReconnect();
            return false;
        }
    }

    /**
     * Disables / Stops monitoring on a GPIO Port. Stops Events generated whenever value of the GPIO
     * changes.
     *
     * @param cookie : Cookie received from registerEventListener
     */
    public synchronized void stopMonitoring(String cookie) {
        // Compares against the stored cookie, so once it is cleared by unregistering, every call
        // is rejected.
        if (TextUtils.isEmpty(cookie) || !cookie.equals(mGpioCallbackCookie)) {
            Log.e(TAG, "Invalid callback cookie");
            return;
        }

        try {
            mGpioHal.stopMonitoring(mGpioHalCookie);
        } catch (RemoteException e) {
            Log.e(TAG, "Failed to invoke IGPIO.stopMonitoring:" + e.toString());
            startReconnect();
        }
    }
}
