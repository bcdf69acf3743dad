/*
 * Client-side proxy for the UVC service: each IUVCService method forwards to the remote service
 * from getMainService and, on RemoteException, passes the exception to onRemoteException and
 * returns a fallback value. Listener registrations go through a RemoteListenersManager, which
 * reaches the service through registerRemoteListener and unregisterRemoteListener.
 * onServiceConnected asks that manager to sync its listeners once the base class has handled the
 * connection.
 */
package com.garnelix.service.uvcservice;

import android.os.RemoteException;

import androidx.annotation.NonNull;

import com.garnelix.service.baseservice.BaseServiceManager;
import com.garnelix.service.baseservice.RemoteListenersManager;
import com.garnelix.service.baseservice.binder.BinderFactory;
import com.garnelix.service.configuration.ServiceConfiguration;
import com.garnelix.service.models.uvc.UVCFormat;
import com.garnelix.service.models.uvc.UVCResolution;
import com.garnelix.service.models.uvc.UVCState;

public class UVCServiceManager extends BaseServiceManager<IUVCService>
        implements IUVCService {

    private static final String SERVICE_TYPE = "uvc";

    /**
     * Builds a new configuration from the "uvc" type on each call, and getConfiguration returns
     * the same result.
     */
    public static ServiceConfiguration getServiceConfiguration() {
        return new ServiceConfiguration(SERVICE_TYPE);
    }

    private RemoteListenersManager<IUVCServiceListener> mIUVCServiceListenersManager;

    public UVCServiceManager() {
        // The no-argument form passes true for isIgnoreRemoteException.
        this(true);
    }

    public UVCServiceManager(boolean isIgnoreRemoteException) {
        // BinderFactory receives a lambda that turns the raw IBinder into an IUVCService proxy
        // through Stub.asInterface.
        super(
                BinderFactory.create(
                        IUVCService.class, binder -> IUVCService.Stub.asInterface(binder)),
                isIgnoreRemoteException);

        // The method references route the manager's register and unregister work to the remote
        // calls below.
        mIUVCServiceListenersManager = new RemoteListenersManager<>(this::registerRemoteListener, this::unregisterRemoteListener);
    }


    @Override
    public ServiceConfiguration getConfiguration() {
        return getServiceConfiguration();
    }

    /**
     * The fallbacks match what the service itself reports when not streaming: Stopped here, null
     * for format and resolution, and 0 for FPS.
     */
    @Override
    public UVCState getUVCState() {
        try {
            return getMainService().getUVCState();
        } catch (RemoteException e) {
            onRemoteException(e);
            return UVCState.Stopped;
        }
    }

    @Override
    public UVCFormat getUVCFormat() {
        try {
            return getMainService().getUVCFormat();
        } catch (RemoteException e) {
            onRemoteException(e);
            return null;
        }
    }

    @Override
    public UVCResolution getUVCResolution() {
        try {
            return getMainService().getUVCResolution();
        } catch (RemoteException e) {
            onRemoteException(e);
            return null;
        }
    }

    @Override
    public int getUVCFPS() {
        try {
            return getMainService().getUVCFPS();
        } catch (RemoteException e) {
            onRemoteException(e);
            return 0;
        }
    }

    @Override
    public void registerListener(@NonNull IUVCServiceListener listener) {
        mIUVCServiceListenersManager.registerListener(listener);
    }

    public void registerRemoteListener(@NonNull IUVCServiceListener listener) {
        try {
            getMainService().registerListener(listener);
        } catch (RemoteException e) {
            onRemoteException(e);
        }
    }

    @Override
    public void unregisterListener(@NonNull IUVCServiceListener listener) {
        mIUVCServiceListenersManager.unregisterListener(listener);
    }

    public void unregisterRemoteListener(@NonNull IUVCServiceListener listener) {
        try {
            getMainService().unregisterListener(listener);
        } catch (RemoteException e) {
            onRemoteException(e);
        }
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        mIUVCServiceListenersManager.syncListeners();
    }
}
