/*
 * Client-side proxy for the remote service: each IRemoteService call is forwarded to the binder
 * from getMainService. A RemoteException goes to onRemoteException and is replaced by a fallback:
 * ptz for bindMode, null for the getters, nothing for void calls. Listeners are held in
 * RemoteListenersManager, which sends them through registerRemoteListener and
 * unregisterRemoteListener and replays them when the service connects. The service itself also
 * uses getServiceConfiguration to write its properties.
 */
package com.garnelix.service.remoteservice;

import android.os.IBinder;
import android.os.RemoteException;

import androidx.annotation.NonNull;

import com.garnelix.service.baseservice.BaseServiceManager;
import com.garnelix.service.baseservice.RemoteListenersManager;
import com.garnelix.service.baseservice.binder.BinderFactory;
import com.garnelix.service.configuration.ServiceConfiguration;
import com.garnelix.service.models.ptzf.PtzData;
import com.garnelix.service.models.remote.RemoteMode;

/**
 * Service Manager class for the Remote service
 */
public class RemoteServiceManager extends BaseServiceManager<IRemoteService> implements IRemoteService {

    private static final String SERVICE_TYPE = "remote";

    /**
     * Get the Remote Service Configuration
     */
    public static ServiceConfiguration getServiceConfiguration() {
        // Returns a new ServiceConfiguration on each call, keyed by the remote service type.
        return new ServiceConfiguration(SERVICE_TYPE);
    }


    /**
     * Holds the client's listeners locally so they can be re-sent after a connection; the two
     * method references make the actual service calls.
     */
    private RemoteListenersManager<IRemoteListener> mRemoteServiceListeners = new RemoteListenersManager<>(this::registerRemoteListener, this::unregisterRemoteListener);


    /**
     * Constructor - default which ignores remote exceptions
     */
    public RemoteServiceManager() {
        // Passes true, so by default remote exceptions are ignored as the base class defines.
        this(true);
    }

    /**
     * Constructor - chooses whether remote exceptions are ignored
     */
    public RemoteServiceManager(boolean isIgnoreRemoteException) {
        super(BinderFactory.create(IRemoteService.class, IRemoteService.Stub::asInterface), isIgnoreRemoteException);
    }

    @Override
    public ServiceConfiguration getConfiguration() {
        return getServiceConfiguration();
    }

    @Override
    public RemoteMode bindMode(@NonNull RemoteMode remoteModeBinding, @NonNull IBinder modeBinder) {
        try {
            return getMainService().bindMode(remoteModeBinding, modeBinder);
        } catch (RemoteException e) {
            onRemoteException(e);
            // On failure the caller is told ptz, matching the service's default mode.
            return RemoteMode.ptz;
        }
    }

    @Override
    public void unbindMode(@NonNull IBinder modeBinder) {
        try {
            getMainService().unbindMode(modeBinder);
        } catch (RemoteException e) {
            onRemoteException(e);
        }
    }

    @Override
    public RemoteMode getRemoteMode() {
        try {
            return getMainService().getRemoteMode();
        } catch (RemoteException e) {
            onRemoteException(e);
            return null;
        }
    }

    @Override
    public void registerListener(@NonNull IRemoteListener listener) {
        mRemoteServiceListeners.registerListener(listener);
    }

    /**
     * Called only through mRemoteServiceListeners, which decides when a listener reaches the
     * service.
     */
    private void registerRemoteListener(@NonNull IRemoteListener listener) {
        try {
            getMainService().registerListener(listener);
        } catch (RemoteException e) {
            onRemoteException(e);
        }
    }

    @Override
    public void unregisterListener(@NonNull IRemoteListener listener) {
        mRemoteServiceListeners.unregisterListener(listener);
    }

    private void unregisterRemoteListener(@NonNull IRemoteListener listener) {
        try {
            getMainService().unregisterListener(listener);
        } catch (RemoteException e) {
            onRemoteException(e);
        }
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        // Re-sends the locally held listeners on each connection, so registrations made while
        // disconnected reach the service.
        mRemoteServiceListeners.syncListeners();
    }

    @Override
    public PtzData getHomePosition(){
        try {
            return getMainService().getHomePosition();
        }catch (RemoteException e){
            onRemoteException(e);
            return null;
        }
    }

    @Override
    public void setHomePosition(PtzData ptzData){
        try {
            getMainService().setHomePosition(ptzData);
        }catch (RemoteException e){
            onRemoteException(e);
        }
    }
    @Override
    public void setPresetPosition(PtzData ptzData){
        try {
            getMainService().setPresetPosition(ptzData);
        }catch (RemoteException e){
            onRemoteException(e);
        }
    }

    @Override
    public PtzData getPresetPosition(){
        try {
            return getMainService().getPresetPosition();
        }catch (RemoteException e){
            onRemoteException(e);
            return null;
        }
    }
}
