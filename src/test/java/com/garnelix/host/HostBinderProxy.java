package com.garnelix.host;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Host part (Robolectric): a service's binder as another process gets it from ServiceManager on a
 * device. It offers no local interface, so a client's calls are parcelled, and each call is
 * delivered to the service on a binder thread (a thread without a looper) while the caller waits
 * for the reply. Called in-process, the service would run on the caller's thread and looper.
 */
final class HostBinderProxy extends Binder {
    private static final ExecutorService sBinderThreads = Executors.newCachedThreadPool(call -> {
        final Thread thread = new Thread(call, "binder");
        thread.setDaemon(true);
        return thread;
    });

    private final IBinder mService;

    HostBinderProxy(IBinder service) {
        mService = service;
    }

    @Override
    public IInterface queryLocalInterface(String descriptor) {
        return null;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        try {
            return sBinderThreads.submit(() -> mService.transact(code, data, reply, flags)).get();
        } catch (ExecutionException e) {
            if (e.getCause() instanceof RemoteException) {
                throw (RemoteException) e.getCause();
            }
            throw new RuntimeException(e.getCause());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RemoteException("interrupted");
        }
    }
}
