/*
 * Client-side HDMI service wrapper that forwards each IHDMIService call to the binder returned by
 * getMainService. Every remote call catches RemoteException and hands it to onRemoteException; if
 * that returns, the method falls back to an empty list, 0 or false. Listener registration goes
 * through a RemoteListenersManager that holds registerRemoteListener and unregisterRemoteListener
 * as its callbacks, and syncListeners runs each time onServiceConnected fires. The configuration
 * is keyed by the "hdmi" type string for both the static and the instance lookup.
 */
package com.garnelix.service.hdmiservice;

import android.os.RemoteException;

import androidx.annotation.NonNull;

import com.garnelix.service.baseservice.BaseServiceManager;
import com.garnelix.service.baseservice.RemoteListenersManager;
import com.garnelix.service.baseservice.binder.BinderFactory;
import com.garnelix.service.configuration.ServiceConfiguration;
import com.garnelix.service.models.hdmi.HDMIStatus;

import java.util.Collections;
import java.util.List;

public class HDMIServiceManager extends BaseServiceManager<IHDMIService> implements IHDMIService {

    private static final String SERVICE_TYPE = "hdmi";

    /**
     * Public register and unregister calls go to this manager, not straight to the service; it is
     * handed the two remote methods below as the callbacks that make the actual binder calls.
     */
    private final RemoteListenersManager<IHDMIListener> mHDMIListeners =
            new RemoteListenersManager<>(this::registerRemoteListener, this::unregisterRemoteListener);

    public static ServiceConfiguration getServiceConfiguration() {
        // Builds a new ServiceConfiguration on each call; being static, it can be used without an
        // instance.
        return new ServiceConfiguration(SERVICE_TYPE);
    }

    public HDMIServiceManager() {
        // Defaults isIgnoreRemoteException to true.
        this(true);
    }

    public HDMIServiceManager(boolean isIgnoreRemoteException) {
        // BinderFactory gets the interface class and Stub::asInterface to turn the connected
        // binder into an IHDMIService; the flag goes to the base class unchanged.
        super(BinderFactory.create(IHDMIService.class, IHDMIService.Stub::asInterface), isIgnoreRemoteException);
    }

    @Override
    public ServiceConfiguration getConfiguration() {
        return getServiceConfiguration();
    }

    @Override
    public List<HDMIStatus> getHdmiOutStatus() {
        try {
            return getMainService().getHdmiOutStatus();
        } catch (RemoteException e) {
            onRemoteException(e);
        }
        // Reached only after a caught RemoteException; callers get an immutable empty list that
        // looks the same as a service reporting no outputs.
        return Collections.emptyList();
    }

    @Override
    public List<HDMIStatus> getHdmiInStatus() {
        try {
            return getMainService().getHdmiInStatus();
        } catch (RemoteException e) {
            onRemoteException(e);
        }
        return Collections.emptyList();
    }

    @Override
    public void registerListener(@NonNull IHDMIListener listener) {
        mHDMIListeners.registerListener(listener);
    }

    /**
     * Callback target of mHDMIListeners; performs the real binder registration.
     */
    private void registerRemoteListener(@NonNull IHDMIListener listener) {
        try {
            getMainService().registerListener(listener);
        } catch (RemoteException e) {
            onRemoteException(e);
        }
    }

    @Override
    public void unregisterListener(@NonNull IHDMIListener listener) {
        mHDMIListeners.unregisterListener(listener);
    }

    public void unregisterRemoteListener(@NonNull IHDMIListener listener) {
        try {
            getMainService().unregisterListener(listener);
        } catch (RemoteException e) {
            onRemoteException(e);
        }
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        // Runs after super, so the base connection handling finishes before the listener manager
        // may call back into registerRemoteListener or unregisterRemoteListener.
        mHDMIListeners.syncListeners();
    }

    @Override
    public void sendCecOn(int display) {
          try {
            getMainService().sendCecOn(display);
        } catch (RemoteException e) {
            onRemoteException(e);
        }
    }

    @Override
    public void sendCecOff(int display) {
        try {
            getMainService().sendCecOff(display);
        } catch (RemoteException e) {
            onRemoteException(e);
        }
    }



    @Override
    public void setCecOffSecTimer(int sec) {
        try {
            getMainService().setCecOffSecTimer(sec);
        } catch (RemoteException e) {
            onRemoteException(e);
        }
    }

    @Override
    public int getCecOffSecTimer() {
        try {
            return getMainService().getCecOffSecTimer();
        } catch (RemoteException e) {
            onRemoteException(e);
        }
        // Fallback after a caught RemoteException; callers cannot tell it from a real 0.
        return 0;
    }

    @Override
    public boolean isHdmiInEnabled() {
        try {
            return getMainService().isHdmiInEnabled();
        } catch (RemoteException e) {
            onRemoteException(e);
        }
        return false;
    }


    @Override
    public boolean setHdmiIn(boolean State) {
        try {
            return getMainService().setHdmiIn(State);
        } catch (RemoteException e) {
            onRemoteException(e);
        }
        return false;
    }


    @Override
    public void setCEC(boolean set){
        try{
            getMainService().setCEC(set);
        }catch (RemoteException e){
            onRemoteException(e);
        }
    }

    @Override
    public boolean isCECEnabled(){
        try{
           return getMainService().isCECEnabled();
        }catch (RemoteException e){
            onRemoteException(e);
        }
        return false;
    }
}
