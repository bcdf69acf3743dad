/*
 * Keeps a set of remote binder listeners and delivers notifications to them on a background
 * handler thread. That thread exists only while at least one listener is registered: registering
 * the first listener starts it, and unregistering the last one stops it. notifyListeners posts
 * each broadcast to the thread, so callers never wait on the remote calls.
 */
package com.garnelix.service.baseservice;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.IInterface;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import androidx.annotation.Nullable;

public class ServiceListenersDelegate<L extends IInterface> {

    private final String mTag;
    /**
     * RemoteCallbackList tracks listeners by their binder and drops those whose hosting process
     * dies.
     */
    private final RemoteCallbackList<L> mListeners = new RemoteCallbackList<>();
    @Nullable
    private HandlerThread mHandlerThread;
    @Nullable
    private Handler mHandler;

    public ServiceListenersDelegate(final String serviceTag) {
        mTag = serviceTag + "." + ServiceListenersDelegate.class.getSimpleName();
    }

    public void registerListener(final L listener) {
        if (listener != null) {
            mListeners.register(listener);
        }
        // The count is checked even when the listener is null, so the thread starts only once the
        // count is above zero.
        if (mListeners.getRegisteredCallbackCount() > 0 && mHandler == null) {
            startHandler();
        }
    }

    public void unregisterListener(final L listener) {
        if (listener != null) {
            mListeners.unregister(listener);
        }
        if (mListeners.getRegisteredCallbackCount() == 0 && mHandler != null) {
            stopHandler();
        }
    }

    private void startHandler() {
        mHandlerThread = new HandlerThread(mTag);
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());
    }

    private void stopHandler() {
        if (mHandler != null) {
            // Pending broadcasts are discarded before the thread quits, so a notification posted
            // just before the last unregister is not delivered.
            mHandler.removeCallbacksAndMessages(null);
            mHandlerThread.quitSafely();
        }
        mHandlerThread = null;
        mHandler = null;
    }

    public void notifyListeners(final NotifyCallback<L> notifyCallback) {
        // With no listeners there is no thread, so the notification is dropped rather than queued.
        if (mHandler == null) {
            Log.w(mTag, "Cannot notify listener(s). Register listener(s) first.");
            return;
        }
        mHandler.post(() -> {
            // beginBroadcast must be paired with finishBroadcast. A RemoteException from one
            // listener is logged and the rest are still notified. A listener that unregisters and
            // registers again during the broadcast starts a new thread: the lock keeps that
            // thread's broadcast from overlapping this one.
            synchronized (mListeners) {
                int i = mListeners.beginBroadcast();
                // Counts down from the broadcast size. For example, with three listeners the calls
                // go to indices 2, 1 and 0.
                while (i-- > 0) {
                    try {
                        notifyCallback.onNotifyListener(mListeners.getBroadcastItem(i));
                    } catch (RemoteException e) {
                        Log.e(mTag, "Cannot notify listener", e);
                    }
                }
                mListeners.finishBroadcast();
            }
        });
    }

    public interface NotifyCallback<L> {
        void onNotifyListener(L listener) throws RemoteException;
    }
}
