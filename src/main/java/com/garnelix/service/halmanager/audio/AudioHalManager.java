/*
 * Holds the connection to the audio HID HAL service, forwards its notifications to one event
 * listener and reconnects after the service dies. connect fetches the service and links a death
 * recipient. When the service dies, the recipient informs the connection listener and starts the
 * retry timer, whose ticks call connect again. After a successful reconnect, the HAL callback is
 * registered again if an event listener is set, and then the connection listener is told. The HAL
 * proxy and the registration ID are used only under the instance lock.
 */
package com.garnelix.service.halmanager.audio;

import android.os.IHwBinder;
import android.os.RemoteException;
import android.util.Log;

import androidx.annotation.Nullable;

import com.garnelix.service.halmanager.ReconnectTimer;

import java.util.concurrent.atomic.AtomicReference;

import vendor.fih.hardware.logitech_hid.V1_0.CommandData;
import vendor.fih.hardware.logitech_hid.V1_0.Ilogitech_hid;
import vendor.fih.hardware.logitech_hid.V1_0.Ilogitech_hid_callback;

public class AudioHalManager extends ReconnectTimer {

    private static final String TAG = "Logi_" + AudioHalManager.class.getSimpleName();
    private static final int RETRY_LIMIT = 20;
    /**
     * Registration ID that means no HAL callback is registered; an ID of this value returned by
     * the HAL is also treated as a failed registration.
     */
    private static final int INCORRECT_LISTENER_ID = -1;

    private AtomicReference<AudioHalManagerListener> mListener = new AtomicReference<>();
    private AtomicReference<AudioHalListener> mAudioListener = new AtomicReference<>();

    private Ilogitech_hid mAudioHal;
    private int mListenerId = INCORRECT_LISTENER_ID;

    /**
     * Runs when the HAL process dies: it notifies the connection listener and then starts the
     * retry timer, which calls connect until it succeeds or the limit is passed.
     */
    private final IHwBinder.DeathRecipient mDeathRecipient = cookie -> {

        mListener.getAndUpdate(listener -> {
            if (listener != null) {
                listener.onServiceDied();
            }
            return listener;
        });

        Log.e(TAG, "vendor.fih.hardware.logitech_hid@1.0::Ilogitech_hid died, try to reconnect");

        startReconnect();
    };

    /**
     * A single callback object is registered with the HAL; it forwards each notification to
     * whichever event listener is set at that moment and drops the notification when none is set.
     */
    private final Ilogitech_hid_callback mAudioHalListener = new Ilogitech_hid_callback.Stub() {

        @Override
        public void notifyHIDCommand(int status, CommandData response) {

            Log.d(TAG, "notifyHIDCommand");

            mAudioListener.getAndUpdate(listener -> {
                if (listener != null) {
                    listener.notifyHIDCommand(status, response);
                }
                return listener;
            });
        }
    };

    @Override
    protected boolean reconnect() {
        return connect();
    }

    @Override
    protected void onReconnectSuccessfully() {

        // Re-register the HAL callback if an audio listener was set before the service died
        mAudioListener.getAndUpdate(listener -> {

            if (listener != null) {
                try {
                    // Inside a lambda, this is still the manager, so this block takes the same
                    // lock as connect and setEventListener.
                    synchronized (this) {
                        mListenerId = mAudioHal.registerCallBackFunction(mAudioHalListener);
                    }
                } catch (RemoteException e) {
                    Log.e(TAG, "Failed to invoke Ilogitech_hid.registerCallbackFunction:" + e.toString());
                    startReconnect();
                }
            }
            return listener;
        });

        mListener.getAndUpdate(listener -> {
            if (listener != null) {
                listener.onReconnectSuccessfully();
            }
            return listener;
        });
    }

    @Override
    protected boolean shouldRetry(int retryCounter) {
        // The counter is 1 on the first tick, so the 21st tick throws. At the default 1000 ms
        // interval that is about 21 seconds after retrying starts, and the exception escapes on
        // the timer thread instead of returning false.
        if (retryCounter > RETRY_LIMIT) {
            Log.e(TAG, "Tried to reconnect more than " + RETRY_LIMIT + " times, crashing");
            throw new RuntimeException();
        }
        return true;
    }

    public synchronized boolean connect() {

        try {
            // The true argument is the HIDL retry flag for a service that is not up yet; each call
            // replaces the proxy and links the death recipient to the new one.
            mAudioHal = Ilogitech_hid.getService(true);
            if (mAudioHal == null) {
                Log.e(TAG, "Audio Hal service is null");
                return false;
            }
            mAudioHal.linkToDeath(mDeathRecipient, 0);
            Log.d(TAG, "Successful to connect vendor.fih.hardware.logitech_hid@1.0::Ilogitech_hid");
            return true;

        } catch (RemoteException e) {
            Log.e(TAG, "Failed to connect vendor.fih.hardware.logitech_hid@1.0::Ilogitech_hid: " + e.toString());
            return false;
        }
    }

    /**
     * Stops retrying and unlinks the death recipient so that a later death no longer triggers a
     * reconnect; the proxy and any registered callback are kept.
     */
    public synchronized void disconnect() {
        stopReconnect();
        if (mAudioHal != null) {
            try {
                mAudioHal.unlinkToDeath(mDeathRecipient);
            } catch (RemoteException e) {
                Log.e(TAG, "Failed to invoke Ilogitech_hid.unlinkToDeath:" + e.toString());
            }
        }
    }

    public synchronized int sendCommand(final short mainCommand, final CommandData param, final Ilogitech_hid_callback callback) {

        try {
            // The HAL's result is returned unchanged; on a remote failure reconnecting starts and
            // 0 is returned instead.
            return mAudioHal.sendHIDCommand(mainCommand, param, callback);

        } catch (RemoteException e) {
            Log.e(TAG, "Failed to invoke Ilogitech_hid.sendHidCommand:" + e.toString());
            startReconnect();
            return 0;
        }
    }

    public synchronized boolean setEventListener(@Nullable AudioHalListener listener) {
        // The listener is stored only when the HAL accepts the registration. Passing null
        // unregisters the current ID and stores null, even if unregistering fails. For a non-null
        // listener, a remote failure starts reconnecting and a returned ID of -1 counts as
        // failure; in both cases null is stored.
        AudioHalListener newValue = mAudioListener.updateAndGet(lsnr -> {

            if (listener == null) {
                try {
                    mAudioHal.unregisterCallBackFunction(mListenerId);
                } catch (RemoteException e) {
                    Log.e(TAG, "Failed to invoke Ilogitech_hid.unregisterCallBackFunction:" + e.toString());
                    return null;
                }
                mListenerId = INCORRECT_LISTENER_ID;
                return null;

            } else {
                try {
                    mListenerId = mAudioHal.registerCallBackFunction(mAudioHalListener);

                } catch (RemoteException e) {

                    Log.e(TAG, "Failed to invoke Ilogitech_hid.registerCallBackFunction:" + e.toString());
                    startReconnect();
                    return null;
                }

                if (mListenerId == INCORRECT_LISTENER_ID) {
                    Log.e(TAG, "Failed to registerCallback, the listener ID is incorrect.");
                    return null;
                }

                return listener;
            }
        });

        // Compares references, so the result is true when the requested value was stored, and
        // clearing with null reports true even if unregistering failed.
        return (listener == newValue);
    }

    public void setHalConnectionListener(@Nullable AudioHalManagerListener listener) {
        mListener.set(listener);
    }
}
