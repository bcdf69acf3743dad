/*
 * Acts as the client-side handle to the housekeeping service. It implements IHouseKeepingService
 * by forwarding each call to the binder returned by getMainService, which the base class builds
 * through BinderFactory and Stub.asInterface. When a call throws RemoteException, it passes the
 * exception to onRemoteException and then returns a fixed fallback: PowerState.On, false for
 * booleans, null for the serial number and MeetingState.Idle. Listener registration goes through
 * RemoteListenersManager, which calls the private remote register and unregister methods. That
 * manager is asked to sync its listeners each time the service connects.
 */
package com.garnelix.service.housekeepingservice;

import android.os.RemoteException;

import androidx.annotation.NonNull;

import com.garnelix.service.baseservice.BaseServiceManager;
import com.garnelix.service.baseservice.RemoteListenersManager;
import com.garnelix.service.baseservice.binder.BinderFactory;
import com.garnelix.service.configuration.ServiceConfiguration;
import com.garnelix.service.models.control.MeetingState;
import com.garnelix.service.models.housekeeping.PowerState;

public class HouseKeepingServiceManager extends BaseServiceManager<IHouseKeepingService>
        implements IHouseKeepingService {

    /**
     * Service type string carried by the ServiceConfiguration that both getConfiguration and the
     * static factory return.
     */
    private static final String SERVICE_TYPE = "hk";

    private final RemoteListenersManager<IHouseKeepingListener> mHouseKeepingListenersManager =
            new RemoteListenersManager<>(this::registerRemoteListener, this::unregisterRemoteListener);

    public static ServiceConfiguration getServiceConfiguration() {
        return new ServiceConfiguration(SERVICE_TYPE);
    }

    public HouseKeepingServiceManager() {
        // The default constructor passes true for isIgnoreRemoteException. How that flag affects
        // onRemoteException is decided by the base class.
        this(true);
    }

    public HouseKeepingServiceManager(boolean isIgnoreRemoteException) {
        super(BinderFactory.create(IHouseKeepingService.class, binder ->
                        IHouseKeepingService.Stub.asInterface(binder)),
                isIgnoreRemoteException);
    }

    @Override
    public ServiceConfiguration getConfiguration() {
        return getServiceConfiguration();
    }

    @Override
    public PowerState getPowerState() {
        try {
            return getMainService().getPowerState();
        } catch (RemoteException e) {
            onRemoteException(e);
        }
        // Reached only when onRemoteException returns instead of throwing. Callers then see On,
        // which they cannot tell apart from a real On state.
        return PowerState.On;
    }

    @Override
    public boolean isTapAvailable() {
        try {
            return getMainService().isTapAvailable();
        } catch (RemoteException e) {
            onRemoteException(e);
        }
        return false;
    }

    @Override
    public String getSerialNumber() {
        try {
            return getMainService().getSerialNumber();
        } catch (RemoteException e) {
            onRemoteException(e);
        }
        // After a failed call the serial number is null, so callers must handle a null string.
        return null;
    }

    @Override
    public boolean getTapPirState() {
        try {
            return getMainService().getTapPirState();
        } catch (RemoteException e) {
            onRemoteException(e);
        }
        return false;
    }

    @Override
    public void setPirWakeUp(boolean enabled) {
        try {
            getMainService().setPirWakeUp(enabled);
        } catch (RemoteException e) {
            onRemoteException(e);
        }
    }

    @Override
    public boolean getPirWakeUp() {
        try {
            return getMainService().getPirWakeUp();
        } catch (RemoteException e) {
            onRemoteException(e);
        }
        return false;
    }

    @Override
    public MeetingState getMeetingState() {
        try {
            return getMainService().getMeetingState();
        } catch (RemoteException e) {
            onRemoteException(e);
        }
        // Idle is the fallback after a remote failure, so a failed call looks like an idle
        // meeting.
        return MeetingState.Idle;
    }

    @Override
    public void registerListener(@NonNull IHouseKeepingListener listener) {
        // Registration goes to the listener manager rather than straight to the service. The
        // manager reaches the service through registerRemoteListener, set in the field
        // initialiser.
        mHouseKeepingListenersManager.registerListener(listener);
    }

    private void registerRemoteListener(@NonNull IHouseKeepingListener listener) {
        try {
            getMainService().registerListener(listener);
        } catch (RemoteException e) {
            onRemoteException(e);
        }
    }

    @Override
    public void unregisterListener(@NonNull IHouseKeepingListener listener) {
        mHouseKeepingListenersManager.unregisterListener(listener);
    }

    private void unregisterRemoteListener(@NonNull IHouseKeepingListener listener) {
        try {
            getMainService().unregisterListener(listener);
        } catch (RemoteException e) {
            onRemoteException(e);
        }
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        // The base connection handling runs first, so getMainService refers to the new service
        // before the listener manager pushes its registrations to it.
        mHouseKeepingListenersManager.syncListeners();
    }
}
