/*
 * Client-side access to the remote PTZF service. Each IPTZFService method is forwarded to the
 * binder from getMainService. A RemoteException goes to onRemoteException and is replaced by a
 * neutral result: null, 0 or false, or nothing for void calls. Listener registration goes through
 * a RemoteListenersManager, which calls back into registerRemoteListener and
 * unregisterRemoteListener to reach the service. When the base class reports a connection, that
 * manager is synced. Death notifications can be attached to the same binder through linkToDeath
 * and unlinkToDeath.
 */
package com.garnelix.service.ptzfservice;

import android.os.IBinder;
import android.os.RemoteException;

import androidx.annotation.NonNull;

import com.garnelix.service.baseservice.BaseServiceManager;
import com.garnelix.service.baseservice.RemoteListenersManager;
import com.garnelix.service.baseservice.binder.BinderFactory;
import com.garnelix.service.configuration.ServiceConfiguration;
import com.garnelix.service.models.ptzf.PtData;
import com.garnelix.service.models.ptzf.PtzData;
import com.garnelix.service.models.ptzf.PtzfData;
import com.garnelix.service.models.ptzf.PtzfInput;
import com.garnelix.service.models.ptzf.PtzfRange;
import com.garnelix.service.models.ptzf.PtzfType;

public class PtzfServiceManager extends BaseServiceManager<IPTZFService> implements IPTZFService {

    /**
     * Service type passed to every ServiceConfiguration this class builds.
     */
    private static final String SERVICE_TYPE = "ptzf";

    /**
     * Built with the two private remote methods as callbacks, so the public register and
     * unregister calls reach the service only through this manager.
     */
    private final RemoteListenersManager<IPtzfServiceListener> mIPtzfServiceListenersManager = new RemoteListenersManager<>(this::registerRemoteListener, this::unregisterRemoteListener);

    public PtzfServiceManager() {
        // Passes true as the isIgnoreRemoteException flag to the base class.
        this(true);
    }

    public PtzfServiceManager(boolean isIgnoreRemoteException) {
        // BinderFactory gets IPTZFService.Stub::asInterface to turn a raw binder into an
        // IPTZFService.
        super(BinderFactory.create(IPTZFService.class, IPTZFService.Stub::asInterface), isIgnoreRemoteException);
    }

    public static ServiceConfiguration getServiceConfiguration() {
        // Static so the configuration is available without an instance; getConfiguration delegates
        // here, and each call builds a new object.
        return new ServiceConfiguration(SERVICE_TYPE);
    }

    @Override
    public ServiceConfiguration getConfiguration() {
        return getServiceConfiguration();
    }

    /**
     * Returns true once the recipient is attached to the service binder, and false if a
     * RemoteException occurred, for example when that binder is already dead.
     */
    public boolean linkToDeath(final IBinder.DeathRecipient recipient, int flags) {
        try {
            getMainService().asBinder().linkToDeath(recipient, flags);
            return true;
        } catch (RemoteException e) {
            onRemoteException(e);
        }
        return false;
    }

    public boolean unlinkToDeath(final IBinder.DeathRecipient recipient, int flags) {
        try {
            // Unlike linkToDeath, the result comes from the binder's own unlinkToDeath, which
            // reports whether the recipient was registered.
            return getMainService().asBinder().unlinkToDeath(recipient, flags);
        } catch (RemoteException e) {
            onRemoteException(e);
        }
        return false;
    }

    @Override
    public void registerListener(@NonNull IPtzfServiceListener listener) {
        mIPtzfServiceListenersManager.registerListener(listener);
    }

    private void registerRemoteListener(@NonNull  IPtzfServiceListener listener) {
        try {
            getMainService().registerListener(listener);
        } catch (RemoteException e) {
            onRemoteException(e);
        }
    }

    @Override
    public void unregisterListener(@NonNull IPtzfServiceListener listener) {
        mIPtzfServiceListenersManager.unregisterListener(listener);
    }

    private void unregisterRemoteListener(@NonNull IPtzfServiceListener listener) {
        try {
            getMainService().unregisterListener(listener);
        } catch (RemoteException e) {
            onRemoteException(e);
        }
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        // Runs after the base handling, so any registration the listeners manager triggers goes to
        // the newly connected service.
        mIPtzfServiceListenersManager.syncListeners();
    }

    @Override
    public PtzfRange getRange(@NonNull PtzfType ptzfType) {
        try {
            return getMainService().getRange(ptzfType);
        } catch (RemoteException e) {
            onRemoteException(e);
        }
        return null;
    }

    @Override
    public int getAbsolute(@NonNull PtzfType ptzfType) {
        try {
            return getMainService().getAbsolute(ptzfType);
        } catch (RemoteException e) {
            onRemoteException(e);
        }
        // The service can also return 0 as a real value, so this result alone does not show that
        // the call failed.
        return 0;
    }

    @Override
    public PtzfData getMotion() {
        try {
            return getMainService().getMotion();
        } catch (RemoteException e) {
            onRemoteException(e);
        }
        return null;
    }

    @Override
    public void setAbsolute(@NonNull PtzfInput ptzfInput, @NonNull PtzfType ptzfType, int value) {
        try {
            getMainService().setAbsolute(ptzfInput, ptzfType, value);
        } catch (RemoteException e) {
            onRemoteException(e);
        }
    }

    @Override
    public void setAbsolutePt(@NonNull PtzfInput ptzfInput, @NonNull PtData position) {
        try {
            getMainService().setAbsolutePt(ptzfInput, position);
        } catch (RemoteException e) {
            onRemoteException(e);
        }
    }

    @Override
    public void setAbsolutePtz(@NonNull PtzfInput ptzfInput, @NonNull PtzData position) {
        try {
            getMainService().setAbsolutePtz(ptzfInput, position);
        } catch (RemoteException e) {
            onRemoteException(e);
        }
    }

    @Override
    public void moveRelative(@NonNull PtzfInput ptzfInput, @NonNull PtzfType ptzfType, int value) {
        try {
            getMainService().moveRelative(ptzfInput, ptzfType, value);
        } catch (RemoteException e) {
            onRemoteException(e);
        }
    }

    @Override
    public void moveRelativePtz(@NonNull PtzfInput ptzfInput, @NonNull PtzData directions) {
        try {
            getMainService().moveRelativePtz(ptzfInput, directions);
        } catch (RemoteException e) {
            onRemoteException(e);
        }
    }

    @Override
    public void stopMoveOfType(@NonNull PtzfType ptzfType) {
        try {
            getMainService().stopMoveOfType(ptzfType);
        } catch (RemoteException e) {
            onRemoteException(e);
        }
    }

    @Override
    public void stopMovePtz() {
        try {
            getMainService().stopMovePtz();
        } catch (RemoteException e) {
            onRemoteException(e);
        }
    }

    @Override
    public boolean goCosmeticCenter() {
        try {
            return getMainService().goCosmeticCenter();
        } catch (RemoteException e) {
            onRemoteException(e);
        }
        // false covers both a refusal from the service and a failed remote call.
        return false;
    }

    @Override
    public PtData getCosmeticCenter() {
        try {
            return getMainService().getCosmeticCenter();
        } catch (RemoteException e) {
            onRemoteException(e);
        }
        return null;
    }
}
