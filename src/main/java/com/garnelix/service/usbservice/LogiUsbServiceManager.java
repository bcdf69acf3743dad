/*
 * Forwards USB whitelist queries and edits, plus listener registration, to a remote service
 * reached through getMainService(). Each remote failure goes to onRemoteException before the
 * fallback value is returned. Listener calls first go to a local RemoteListenersManager, which
 * reaches the service through the two private remote methods. After each connection,
 * onServiceConnected replays the locally kept listeners so the service holds them again.
 */
package com.garnelix.service.usbservice;

import android.os.RemoteException;

import androidx.annotation.NonNull;

import com.garnelix.service.baseservice.BaseServiceManager;
import com.garnelix.service.baseservice.RemoteListenersManager;
import com.garnelix.service.baseservice.binder.BinderFactory;
import com.garnelix.service.configuration.ServiceConfiguration;
import com.garnelix.service.models.usb.LogiUsbDevice;
import com.garnelix.service.models.usb.LogiUsbInterface;

import java.util.Collections;
import java.util.List;

/**
 * Client side of the USB service. Each call forwards to the remote service. If onRemoteException
 * returns instead of throwing, the method returns false, nothing, or an empty list.
 */
public class LogiUsbServiceManager extends BaseServiceManager<ILogiUsbService> implements ILogiUsbService {
    /**
     * Key handed to ServiceConfiguration; getServiceConfiguration builds every configuration from
     * it.
     */
    private static final String SERVICE_TYPE = "usb";

    /**
     * Listeners are kept here as well as on the service so they can be synced again. Service-side
     * add and remove go through registerRemoteListener and unregisterRemoteListener.
     */
    private final RemoteListenersManager<ILogiUsbListener> mLogiUsbListeners =
            new RemoteListenersManager<>(this::registerRemoteListener, this::unregisterRemoteListener);

    /**
     * Returns a new configuration object on each call, always for type "usb". LogiUsbService reads
     * and writes its properties through this same type.
     */
    public static ServiceConfiguration getServiceConfiguration() {
        return new ServiceConfiguration(SERVICE_TYPE);
    }

    public LogiUsbServiceManager() {
        // Passes false for isIgnoreRemoteException.
        this(false);
    }

    public LogiUsbServiceManager(boolean isIgnoreRemoteException) {
        // BinderFactory gets the interface class and Stub::asInterface, which turns the raw binder
        // into a typed ILogiUsbService proxy. The flag goes to BaseServiceManager unchanged.
        super(BinderFactory.create(ILogiUsbService.class, ILogiUsbService.Stub::asInterface), isIgnoreRemoteException);
    }

    @Override
    public ServiceConfiguration getConfiguration() {
        // Delegates to the static factory, so instance and static callers both get a fresh "usb"
        // configuration.
        return getServiceConfiguration();
    }

    @Override
    public void enableWhiteList(boolean enabled) {
        try {
            // Void call, so the caller gets no sign of whether the switch reached the service.
            getMainService().enableWhiteList(enabled);
        } catch (RemoteException e) {
            onRemoteException(e);
        }
    }

    @Override
    public boolean isWhiteListEnabled() {
        try {
            return getMainService().isWhiteListEnabled();
        } catch (RemoteException e) {
            onRemoteException(e);
        }
        // A failed call reads the same as a whitelist that is really disabled.
        return false;
    }

    @NonNull
    @Override
    public List<LogiUsbDevice> getStaticWhiteList() {
        try {
            return getMainService().getStaticWhiteList();
        } catch (RemoteException e) {
            onRemoteException(e);
        }
        // Collections.emptyList is immutable, so callers must copy it before adding to it.
        return Collections.emptyList();
    }

    @NonNull
    @Override
    public List<LogiUsbDevice> getExtendedWhiteList() {
        try {
            return getMainService().getExtendedWhiteList();
        } catch (RemoteException e) {
            onRemoteException(e);
        }
        // Same immutable empty fallback as the static list: a failed call looks like an empty
        // extended whitelist.
        return Collections.emptyList();
    }

    @Override
    public boolean addDeviceToExtendedWhiteList(@NonNull LogiUsbDevice device) {
        try {
            // Both a refusal by the service and a failed call give false.
            return getMainService().addDeviceToExtendedWhiteList(device);
        } catch (RemoteException e) {
            onRemoteException(e);
        }
        return false;
    }

    @Override
    public boolean removeDeviceFromExtendedWhiteList(@NonNull LogiUsbDevice device) {
        try {
            return getMainService().removeDeviceFromExtendedWhiteList(device);
        } catch (RemoteException e) {
            onRemoteException(e);
        }
        return false;

    }

    @Override
    public boolean addUsbClassToExtendedWhiteList(@NonNull LogiUsbInterface usbInterface) {
        try {
            // Takes a whole interface, not one device; the service's boolean result is passed
            // through as is.
            return getMainService().addUsbClassToExtendedWhiteList(usbInterface);
        } catch (RemoteException e) {
            onRemoteException(e);
        }
        return false;
    }

    @Override
    public boolean removeUsbClassFromExtendedWhiteList(@NonNull LogiUsbInterface usbInterface) {
        try {
            return getMainService().removeUsbClassFromExtendedWhiteList(usbInterface);
        } catch (RemoteException e) {
            onRemoteException(e);
        }
        return false;
    }

    @Override
    public void registerListener(@NonNull ILogiUsbListener listener) {
        // Goes through the local manager, which calls registerRemoteListener through the method
        // reference set on the field.
        mLogiUsbListeners.registerListener(listener);
    }

    private void registerRemoteListener(@NonNull ILogiUsbListener listener) {
        try {
            // Called only by mLogiUsbListeners, both on registration and during syncListeners.
            getMainService().registerListener(listener);
        } catch (RemoteException e) {
            onRemoteException(e);
        }
    }

    @Override
    public void unregisterListener(@NonNull ILogiUsbListener listener) {
        // Removal also goes through the manager, so the listener is not replayed on the next sync.
        mLogiUsbListeners.unregisterListener(listener);
    }

    private void unregisterRemoteListener(@NonNull ILogiUsbListener listener) {
        try {
            getMainService().unregisterListener(listener);
        } catch (RemoteException e) {
            onRemoteException(e);
        }
    }

    @Override
    protected void onServiceConnected() {
        // Base connection handling runs first. syncListeners then sends the kept listeners to the
        // newly connected service, so listeners added before a connection or reconnect still reach
        // it.
        super.onServiceConnected();
        mLogiUsbListeners.syncListeners();
    }
}
