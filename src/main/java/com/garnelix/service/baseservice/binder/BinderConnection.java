/*
 * Looks up the main and base binders through the factory and stores them together in one atomic
 * holder. It watches the main binder for death and retries the lookup every second on a background
 * handler until it succeeds. The getters return a cached interface while it still answers;
 * otherwise they clear the holder and bind synchronously. Bound and unbound notifications are
 * posted to the handler with one token, and retries with another, so unbind can cancel both kinds.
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

/**
 * Manages the connection between client and broker app and services available in the broker.
 * It includes re/binding logic that allows for fail-safe communication.
 *
 * @param <T> {@link IInterface} that is available for the client to use in such application
 */
public class BinderConnection<T extends IInterface> implements IBinder.DeathRecipient {

    private final IBinderFactory<T> mBinderFactory;
    private final IBinderListener mConnectionListener;

    /**
     * One handler thread is shared by all instances. The per-instance token objects let
     * removeCallbacksAndMessages cancel only this instance's messages.
     */
    private static Handler sConnectionHandler;

    private static final long PING_INTERVAL = TimeUnit.SECONDS.toMillis(1);

    private final Object mReconnectionToken = new Object();
    private final Object mListenerUpdateToken = new Object();

    private final AtomicReference<BindersHolder> mBindersHolderReference;

    //use background thread to make sure we are not blocking main thread if sth goes wrong with our stuff
    static {
        // getLooper waits until the started thread has its looper. The caller's looper and then
        // the main looper serve only as fallbacks if none comes back.
        HandlerThread ht = new HandlerThread("ReconnectionThread");
        ht.start();
        Looper looper = ht.getLooper();
        if (looper == null) {
            looper = Looper.myLooper();
        }

        if (looper != null) {
            sConnectionHandler = new Handler(looper);
        } else {
            sConnectionHandler = new Handler(Looper.getMainLooper());
        }
    }

    public BinderConnection(IBinderFactory<T> binderFactory, IBinderListener connectionListener) {
        mBinderFactory = binderFactory;
        mConnectionListener = connectionListener;
        mBindersHolderReference = new AtomicReference<>();
    }

    /**
     * Returns {@link IBaseService} for communication with the passive components
     *
     * @return {@link IBaseService}
     */
    public IBaseService getBaseService() throws RemoteException {
        BindersHolder currentBindersHolder = mBindersHolderReference.get();
        if (currentBindersHolder != null) {
            if (BaseServiceManager.isReadyInterface(currentBindersHolder.mBaseService)) {
                return currentBindersHolder.mBaseService;
            }
            // compareAndSet clears the holder only if no other thread has replaced it in the
            // meantime.
            mBindersHolderReference.compareAndSet(currentBindersHolder, null);
        }

        if (bind()) {
            return mBindersHolderReference.get().mBaseService;
        }

        throw new RemoteException("IBaseService Service is not ready");
    }

    /**
     * Returns Main Service for communication with the service side.
     *
     * @return service corresponding to this communicator
     */
    public T getMainService() throws RemoteException {
        BindersHolder currentBindersHolder = mBindersHolderReference.get();
        if (currentBindersHolder != null) {
            if (BaseServiceManager.isReadyInterface(currentBindersHolder.mMainService)) {
                return currentBindersHolder.mMainService;
            }
            mBindersHolderReference.compareAndSet(currentBindersHolder, null);
        }

        if (bind()) {
            return mBindersHolderReference.get().mMainService;
        }

        throw new RemoteException("Main Service is not ready");
    }

    public boolean isReady() {
        BindersHolder bindersHolder = mBindersHolderReference.get();
        if (bindersHolder == null) {
            return false;
        }
        // Ready only when both interfaces in the same holder are alive and answer a ping.
        return BaseServiceManager.isReadyInterface(bindersHolder.mMainService)
                && BaseServiceManager.isReadyInterface(bindersHolder.mBaseService);
    }

    public synchronized boolean bind() {
        if (isReady()) {
            return true;
        }

        // Any pending retry is dropped before the direct attempt, so on failure exactly one new
        // retry is queued rather than several.
        sConnectionHandler.removeCallbacksAndMessages(mReconnectionToken);

        if (bindInternal()) {
            return true;
        }

        //reschedule next trial
        sConnectionHandler.postDelayed(this::tryRebind, mReconnectionToken, PING_INTERVAL);

        return false;
    }

    public synchronized void unbind() {
        sConnectionHandler.removeCallbacksAndMessages(mReconnectionToken);
        sConnectionHandler.removeCallbacksAndMessages(mListenerUpdateToken);
        // getAndSet makes concurrent getters see the disconnection at once. Only the main binder
        // was linked to death, so only it is unlinked. onUnbound is posted even if nothing was
        // bound.
        BindersHolder obtainedHolder = mBindersHolderReference.getAndSet(null);
        if (obtainedHolder != null) {
            obtainedHolder.mMainService.asBinder().unlinkToDeath(this, 0);
        }

        notifyServiceUnbound();
    }


    private synchronized boolean bindInternal() {
        // The main binder is looked up first. If either lookup gives null, nothing is stored and
        // the attempt counts as failed.
        T mainService = mBinderFactory.createMainBinder();
        if (mainService == null) {
            return false;
        }

        IBaseService iBaseService = mBinderFactory.createBaseBinder();
        if (iBaseService == null) {
            return false;
        }

        return onServiceBound(iBaseService, mainService);
    }

    private boolean onServiceBound(IBaseService baseService, T mainService) {
        BindersHolder holder = new BindersHolder(baseService, mainService);
        // Only the first holder stored from null wins; a losing caller discards its own pair and
        // still reports success.
        boolean updated = mBindersHolderReference.compareAndSet(null, holder);
        if (!updated) {
            //we got answer from somebody better, finishing
            return true;
        }

        //registering for binder death
        try {
            mainService.asBinder().linkToDeath(this, 0);
        } catch (RemoteException e) {
            // linkToDeath throws when the binder has already died. The holder is then cleared so
            // the next attempt starts from scratch.
            mBindersHolderReference.compareAndSet(holder, null);
            return false;
        }

        //communicate service bound only now
        if (mConnectionListener != null) {
            // Posting with zero delay runs onBound on the handler thread rather than on the
            // caller's thread, which may hold this object's lock.
            sConnectionHandler.postDelayed(mConnectionListener::onBound, mListenerUpdateToken, 0);
        }

        return true;
    }

    /**
     * Tries to bind again, rescheduling itself until binding succeeds.
     */
    private void tryRebind() {
        // Runs on the handler thread and requeues itself once per second until a lookup succeeds.
        // binderDied also calls it directly.
        boolean isBound = bindInternal();
        if (!isBound) {
            //no service is available, looping bind()
            sConnectionHandler.postDelayed(this::tryRebind, mReconnectionToken, PING_INTERVAL);
        }
    }

    @Override
    public void binderDied() {
        // Clears first so getters stop returning the dead interfaces, then reports unbound and
        // tries an immediate rebind.
        mBindersHolderReference.set(null);
        notifyServiceUnbound();
        tryRebind();
    }

    private void notifyServiceUnbound() {
        if (mConnectionListener != null) {
            sConnectionHandler.postDelayed(mConnectionListener::onUnbound, mListenerUpdateToken, 0);
        }
    }

    /**
     * Pairing both interfaces in one object lets them be published and cleared together in a
     * single atomic step.
     */
    private class BindersHolder {
        public final IBaseService mBaseService;
        public final T mMainService;

        public BindersHolder(@NonNull IBaseService baseService, @NonNull T mainService) {
            mBaseService = baseService;
            mMainService = mainService;
        }
    }

}
