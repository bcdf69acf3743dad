/*
 * Keeps a live pair of binder proxies, a main service of type T and an IBaseService, obtained from
 * a factory, and reconnects when they fail. The getters return the cached pair while
 * BaseServiceManager.isReadyInterface accepts it; otherwise they drop it and call bind. bind tries
 * the factory once, and on failure starts a retry chain that re-runs every PING_INTERVAL on one
 * shared background handler until both binders come back. onBound and onUnbound listener calls are
 * posted to that handler. Death of the main binder clears the pair, notifies the listener and
 * restarts the retries.
 */
package com.garnelix.service.baseservice.binder;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.RemoteException;

import androidx.annotation.NonNull;

import com.garnelix.service.baseservice.BaseServiceManager;
import com.garnelix.service.baseservice.IBaseService;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public class BinderConnection<T extends IInterface> implements IBinder.DeathRecipient{
    /**
     * Keeps both binders in one object so the atomic reference swaps them together and a reader
     * never sees one binder from an old connection with one from a new one.
     */
    private class BindersHolder {
        public final IBaseService mBaseService;
        public final T mMainService;

        public BindersHolder(@NonNull IBaseService baseService, @NonNull T mainService) {
            mBaseService = baseService;
            mMainService = mainService;
        }
    }

    private final static long PING_INTERVAL;
    /**
     * Shared by every instance, so each instance tells its own posts apart by the two token
     * objects below.
     */
    private static Handler sConnectionHandler; //Handler for monitor service state
    static {
        HandlerThread connectionThread = new HandlerThread("ReconnectionThread");
        connectionThread.start();
        Looper looper = connectionThread.getLooper();
        // getLooper returns null if the thread is not alive, so the code falls back to the
        // caller's looper and then to the main looper.
        if (looper == null) {
            looper = Looper.myLooper();
        }
        if (looper != null) {
            sConnectionHandler = new Handler(looper);
        } else { //Last try: fall back to the main looper
            sConnectionHandler = new Handler(Looper.getMainLooper());
        }
        PING_INTERVAL = TimeUnit.SECONDS.toMillis(1);
    }

    /**
     * Passed as the token to postDelayed so removeCallbacksAndMessages cancels only this
     * instance's retries or listener posts, never another instance's.
     */
    private final Object mReconnectionToken = new Object();
    private final Object mListenerUpdateToken = new Object();

    private final IBinderFactory<T> mBinderFactory;
    private final IBinderListener mConnectionListener;
    private final AtomicReference<BindersHolder> mBindersHolderReference;

    public BinderConnection(IBinderFactory<T> binderFactory, IBinderListener connectionListener) {
        mBinderFactory = binderFactory;
        mConnectionListener = connectionListener;
        mBindersHolderReference = new AtomicReference<>();
    }

    public IBaseService getBaseService() throws RemoteException {
        BindersHolder holder = mBindersHolderReference.get();
        if (holder != null) {
            if (BaseServiceManager.isReadyInterface(holder.mBaseService)) {
                return holder.mBaseService;
            }
            // compareAndSet rather than set, so a fresh pair stored meanwhile by another thread is
            // not thrown away.
            mBindersHolderReference.compareAndSet(holder, null);
        }

        if (bind()) {
            return mBindersHolderReference.get().mBaseService;
        }

        throw new RemoteException("IBaseService Service is not ready");
    }

    public T getMainService() throws RemoteException {
        BindersHolder holder = mBindersHolderReference.get();
        if (holder != null) {
            if (BaseServiceManager.isReadyInterface(holder.mMainService)) {
                return holder.mMainService;
            }
            mBindersHolderReference.compareAndSet(holder, null);
        }

        if (bind()) {
            return mBindersHolderReference.get().mMainService;
        }
        throw new RemoteException("Main Service is not ready");
    }

    public boolean isReady() {
        BindersHolder holder = mBindersHolderReference.get();
        if (holder == null) return false;
        return BaseServiceManager.isReadyInterface(holder.mMainService)
                && BaseServiceManager.isReadyInterface(holder.mBaseService);
    }

    public synchronized boolean bind() {
        if (isReady()) return true;

        // Cancels any scheduled retry before trying now, so at most one retry chain runs for this
        // connection.
        sConnectionHandler.removeCallbacksAndMessages(mReconnectionToken);
        if (bindInternal()) {
            return true;
        }

        sConnectionHandler.postDelayed(this::tryRebind, mReconnectionToken, PING_INTERVAL);

        return false;
    }

    public synchronized void unbind() {
        sConnectionHandler.removeCallbacksAndMessages(mReconnectionToken);
        sConnectionHandler.removeCallbacksAndMessages(mListenerUpdateToken);

        BindersHolder holder = mBindersHolderReference.getAndSet(null);
        if (holder != null) {
            // Only the main binder was linked to death in onServiceBound, so only it needs
            // unlinking.
            holder.mMainService.asBinder().unlinkToDeath(this, 0);
        }

        notifyServiceUnbound();
    }

    private synchronized boolean bindInternal() {
        T mainService = mBinderFactory.createMainBinder();
        if (mainService == null) return  false;

        IBaseService baseService = mBinderFactory.createBaseBinder();
        if (baseService == null) return  false;

        return onServiceBound(baseService, mainService);
    }

    private boolean onServiceBound(IBaseService baseService, T mainService) {
        BindersHolder holder = new BindersHolder(baseService, mainService);
        if (!mBindersHolderReference.compareAndSet(null, holder)) {
            //Already bound by another thread: keep the existing binders
            return true;
        }

        try {
            mainService.asBinder().linkToDeath(this, 0);
        } catch (RemoteException e) {
            // linkToDeath throws when the binder is already dead; the pair is removed again so the
            // next call retries instead of reusing a dead proxy.
            mBindersHolderReference.compareAndSet(holder, null);
            return false;
        }

        if (mConnectionListener != null) {
            // Posting with zero delay runs the listener on the handler thread, not on the thread
            // that bound, and under the token that unbind cancels.
            sConnectionHandler.postDelayed(mConnectionListener::onBound, mListenerUpdateToken, 0);
        }

        return true;
    }

    private void tryRebind() {
        // Runs on the handler thread; on success the chain stops, on failure it schedules itself
        // again one second later.
        boolean isBound = bindInternal();
        if (isBound) return;

        sConnectionHandler.postDelayed(this::tryRebind, mReconnectionToken, PING_INTERVAL);
    }

    @Override
    public void binderDied() {
        mBindersHolderReference.set(null);
        notifyServiceUnbound();
        // Starts reconnecting at once, then keeps retrying each PING_INTERVAL until the factory
        // returns both binders.
        tryRebind();
    }

    private void notifyServiceUnbound() {
        if (mConnectionListener != null) {
            sConnectionHandler.postDelayed(mConnectionListener::onUnbound, mListenerUpdateToken, 0);
        }
    }
}
