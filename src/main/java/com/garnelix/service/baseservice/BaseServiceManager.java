/*
 * Exposes the remote base-service calls (init, start, stop, listener registration) on top of a
 * BinderConnection. Each remote call goes through onRemoteException on failure, which counts the
 * error and then either swallows it or rethrows it as unchecked. Subclasses supply the
 * configuration and reach their typed interface through getMainService. Listener registrations are
 * kept locally, so that each time the connection reports bound they are replayed to the newly
 * found remote service. After that, the connection listeners are told. Callers normally bind()
 * first, but every remote call also tries to bind on demand when nothing usable is cached.
 */
package com.garnelix.service.baseservice;

import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.util.Log;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garnelix.service.baseservice.binder.BinderConnection;
import com.garnelix.service.baseservice.binder.IBinderFactory;
import com.garnelix.service.baseservice.binder.IBinderListener;
import com.garnelix.service.configuration.ServiceConfiguration;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Helper class that provides API for the base service.
 */
public abstract class BaseServiceManager<T extends IInterface> implements IBaseService {

    protected static final String TAG = "Logi_LSM";

    private final BinderConnection<T> mBinderConnection;

    private final RemoteListenersManager<IBaseServiceListener> mBaseServiceListenersManager;

    private final Set<IServiceConnectionListener> mServiceConnectionListeners;

    private final boolean mIsIgnoreException;

    /**
     * Joins the package of clazz with the simple name of clazzInner. For example, com.x.FooService
     * with IBaseService gives "com.x.IBaseService", which BinderFactory uses as the
     * service-manager lookup name.
     */
    public static String getBaseServiceName(Class<?> clazz, Class<?> clazzInner) {
        return new StringBuilder(clazz.getPackage().getName()).append(".").append(clazzInner.getSimpleName()).toString();
    }

    /**
     * Null-safe, and it requires the binder to be both alive and answering a ping. A proxy whose
     * hosting process has died therefore counts as not ready.
     */
    public static <I extends IInterface> boolean isReadyInterface(@Nullable I iInterface) {
        return iInterface != null && iInterface.asBinder().isBinderAlive() && iInterface.asBinder().pingBinder();
    }

    @Override
    public IBinder asBinder() {
        // The manager is a local facade that forwards to the remote IBaseService, so it has no
        // binder of its own to return.
        return null;
    }

    protected BaseServiceManager(IBinderFactory<T> binderFactory, boolean isIgnoreException) {
        mIsIgnoreException = isIgnoreException;
        mServiceConnectionListeners = new CopyOnWriteArraySet<>();
        mBinderConnection = new BinderConnection<>(binderFactory, new BinderListener());
        // Registration changes reach the remote side only through these two private methods. The
        // local manager decides when they run: on real set changes and on resync.
        mBaseServiceListenersManager = new RemoteListenersManager<>((l) -> registerRemoteListener(l), (l) -> unregisterRemoteListener(l));
    }

    /**
     * When remote exception occurs during communication with the service side.
     */
    protected void onRemoteException(RemoteException e) {
        Log.e(TAG, "Remote Exception");
        // The counter is incremented before the ignore flag is checked, so every remote exception
        // is counted, even one that is then swallowed.
        getConfiguration().incrementCounter(ServiceConfiguration.NAME_REXCPT);

        if (mIsIgnoreException) {
            Log.e(TAG, "onRemoteException() :: mIsIgnoreException is [true] :: skipped");
            return;
        }

        // When exceptions are not ignored, a DeadObjectException is still treated as non-fatal.
        // Any other RemoteException is rethrown as a RuntimeException.
        if (e instanceof DeadObjectException) {
            Log.e(TAG, "onRemoteException() :: DeadObjectException :: skipped");
            return;
        }

        throw new RuntimeException(e);
    }

    /**
     * Get connection with the main service.
     *
     * @return {@link T}
     * @throws RemoteException when remote service is not running or not reachable
     */
    protected T getMainService() throws RemoteException {
        // May perform a synchronous bind attempt first, and throws RemoteException when that
        // attempt also fails.
        return mBinderConnection.getMainService();
    }

    /**
     * Service Configuration API
     *
     * @return {@link ServiceConfiguration}
     */
    public abstract ServiceConfiguration getConfiguration();

    /**
     * Returns true when already ready or when a fresh lookup succeeds. On false, BinderConnection
     * keeps retrying every second in the background.
     */
    public final boolean bind() {
        return mBinderConnection.bind();
    }

    public final boolean isReady() {
        return mBinderConnection.isReady();
    }

    public final void unbind() {
        mBinderConnection.unbind();
    }

    /**
     * Notifies subclass that service is connected
     */
    @CallSuper
    protected void onServiceConnected() {
        // A newly found remote service knows none of the earlier registrations, so all locally
        // held listeners are subscribed again. This runs before the external connection listeners
        // are told.
        mBaseServiceListenersManager.syncListeners();
    }

    /**
     * Data is outdated at this point, this should be used to inform users only about disconnection.
     */
    @CallSuper
    protected void onServiceDisconnected() {

    }

    public void addConnectionListener(IServiceConnectionListener serviceConnectionListener) {
        mServiceConnectionListeners.add(serviceConnectionListener);
    }

    public void removeConnectionListener(IServiceConnectionListener serviceConnectionListener) {
        mServiceConnectionListeners.remove(serviceConnectionListener);
    }

    @Override
    public boolean init() {
        try {
            // getBaseService can itself throw RemoteException when binding fails, so that case
            // also ends in onRemoteException. Both a refusal and a swallowed exception give false.
            boolean initSucceed = mBinderConnection.getBaseService().init();

            if (!initSucceed) {
                return false;
            }

        } catch (RemoteException e) {
            onRemoteException(e);
            return false;
        }

        return true;
    }

    @Override
    public boolean start() {
        try {
            return mBinderConnection.getBaseService().start();
        } catch (RemoteException e) {
            onRemoteException(e);
            return false;
        }
    }

    @Override
    public void stop(boolean isInUpdateMode) {
        try {
            mBinderConnection.getBaseService().stop(isInUpdateMode);
        } catch (RemoteException e) {
            onRemoteException(e);
        }
    }

    @Override
    public void registerListener(@NonNull IBaseServiceListener listener) {
        // Recorded locally; the remote call happens only if the listener was not already present,
        // so duplicates cost nothing.
        mBaseServiceListenersManager.registerListener(listener);
    }

    /**
     * If this remote call fails, the listener stays in the local set, so the next syncListeners
     * after a reconnection subscribes it again.
     */
    private void registerRemoteListener(@NonNull IBaseServiceListener listener) {
        try {
            mBinderConnection.getBaseService().registerListener(listener);
        } catch (RemoteException e) {
            onRemoteException(e);
        }

    }

    @Override
    public void unregisterListener(@NonNull IBaseServiceListener listener) {
        mBaseServiceListenersManager.unregisterListener(listener);
    }

    private void unregisterRemoteListener(@NonNull IBaseServiceListener listener) {
        try {
            mBinderConnection.getBaseService().unregisterListener(listener);
        } catch (RemoteException e) {
            onRemoteException(e);
        }
    }

    /**
     * Called on BinderConnection's handler thread. The subclass hook runs first, then each
     * external listener; the copy-on-write set lets listeners add or remove themselves during the
     * loop.
     */
    private class BinderListener implements IBinderListener {

        @Override
        public void onBound() {
            BaseServiceManager.this.onServiceConnected();
            mServiceConnectionListeners.forEach(IServiceConnectionListener::onServiceConnected);
        }

        @Override
        public void onUnbound() {
            BaseServiceManager.this.onServiceDisconnected();
            mServiceConnectionListeners.forEach(IServiceConnectionListener::onServiceDisconnected);
        }
    }

}
