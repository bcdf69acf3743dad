/*
 * Gives callers the IDummyService interface by forwarding each call to the remote service from
 * getMainService. BinderFactory turns the binder into a proxy using the stub's asInterface. A
 * RemoteException from any call is passed to onRemoteException instead of propagating. The dummy
 * configuration is one static instance shared by every manager and by the service itself.
 */
package com.garnelix.service.systemservice.dummy;

import android.os.RemoteException;

import com.garnelix.service.baseservice.BaseServiceManager;
import com.garnelix.service.baseservice.binder.BinderFactory;
import com.garnelix.service.configuration.ServiceConfiguration;

public class DummyServiceManager extends BaseServiceManager<IDummyService> implements IDummyService {

    /**
     * Created once when the class loads, under the name dummy; both getters return this same
     * object.
     */
    private static final ServiceConfiguration sServiceConfiguration = new ServiceConfiguration("dummy");

    public DummyServiceManager() {
        this(true);
    }

    public DummyServiceManager(boolean init) {
        super(BinderFactory.create(IDummyService.class, IDummyService.Stub::asInterface), init);
    }

    public static ServiceConfiguration getServiceConfiguration() {
        return sServiceConfiguration;
    }

    @Override
    public ServiceConfiguration getConfiguration() {
        return sServiceConfiguration;
    }

    @Override
    public void hang() {
        try {
            getMainService().hang();
        } catch (RemoteException e) {
            onRemoteException(e);
        }
    }

    @Override
    public void hangLoop() {
        try {
            getMainService().hangLoop();
        } catch (RemoteException e) {
            onRemoteException(e);
        }
    }

    @Override
    public void crash() {
        try {
            getMainService().crash();
        } catch (RemoteException e) {
            onRemoteException(e);
        }
    }

    @Override
    public void simpleCall() {
        try {
            getMainService().simpleCall();
        } catch (RemoteException e) {
            onRemoteException(e);
        }
    }

    @Override
    public void throwException() {
        try {
            getMainService().throwException();
        } catch (RemoteException e) {
            onRemoteException(e);
        }
    }

    @Override
    public void setDummyValue(int value) {
        try {
            getMainService().setDummyValue(value);
        } catch (RemoteException e) {
            onRemoteException(e);
        }
    }

    @Override
    public int getDummyValue() {
        try {
            return getMainService().getDummyValue();
        } catch (RemoteException e) {
            onRemoteException(e);
        }
        // Reached only when the remote call threw and onRemoteException returned normally. Callers
        // then see 0, the same result as a stored value of 0.
        return 0;
    }

    @Override
    public void callReboot() {
        try {
            getMainService().callReboot();
        } catch (RemoteException e) {
            onRemoteException(e);
        }
    }
}
