package com.garnelix.service.modeservice;

import android.os.RemoteException;

import androidx.annotation.NonNull;

import com.garnelix.service.baseservice.BaseServiceManager;
import com.garnelix.service.baseservice.RemoteListenersManager;
import com.garnelix.service.baseservice.binder.BinderFactory;
import com.garnelix.service.configuration.ServiceConfiguration;
import com.garnelix.service.models.mode.DeviceMode;

/**
 * Manager for device mode service
 */
public class ModeServiceManager extends BaseServiceManager<IModeService> implements IModeService {

    private static final String SERVICE_TYPE = "mode";
    /**
     * Keeps listeners on the client side so they can be registered again with the service after a
     * reconnect. Both remote calls go through the private helpers below.
     */
    private RemoteListenersManager<IModeListener> mModeListenersManager;

    public ModeServiceManager() {
        this(true);
    }

    public ModeServiceManager(boolean isIgnoreRemoteException) {
        // The isIgnoreRemoteException flag goes to the base class. The no-argument constructor
        // passes true.
        super(BinderFactory.create(IModeService.class, IModeService.Stub::asInterface), isIgnoreRemoteException);
        mModeListenersManager = new RemoteListenersManager<>(this::registerRemoteListener, this::unregisterRemoteListener);
    }

    /**
     * Returns service configuration
     *
     * @return Service configuration
     */
    @Override
    public ServiceConfiguration getConfiguration() {
        return getServiceConfiguration();
    }

    /**
     * Hanler for onServiceConnected events
     */
    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        // Pushes the locally held listeners to the newly connected service. This runs after the
        // base class has handled the connection.
        mModeListenersManager.syncListeners();
    }

    /**
     * Returns service configuration
     *
     * @return Service configuration
     */
    public static ServiceConfiguration getServiceConfiguration() {
        return new ServiceConfiguration(SERVICE_TYPE);
    }

    /**
     * Returns current device mode
     *
     * @return Device mode
     */
    @Override
    public DeviceMode getDeviceMode() {
        try {
            return getMainService().getDeviceMode();
        } catch (RemoteException e) {
            onRemoteException(e);
        }
        // Reached only when the remote call failed and onRemoteException did not rethrow. UNKNOWN
        // lets callers tell a failure apart from a real mode.
        return DeviceMode.UNKNOWN;
    }

    /**
     * Register listener for device mode updates
     *
     * @param listener Listener object
     */
    @Override
    public void registerListener(@NonNull IModeListener listener) {
        // Goes through the listener manager rather than straight to the service, so the listener
        // survives a reconnect.
        mModeListenersManager.registerListener(listener);
    }

    /**
     * Register listener on device service side
     */
    private void registerRemoteListener(@NonNull IModeListener listener) {
        try {
            getMainService().registerListener(listener);
        } catch (RemoteException e) {
            onRemoteException(e);
        }
    }

    /**
     * Unregister listener for device mode updates
     *
     * @param listener Listener to be unregistered
     */
    @Override
    public void unregisterListener(@NonNull IModeListener listener) {
        mModeListenersManager.unregisterListener(listener);
    }

    /**
     * Unregister listener on device service side
     */
    private void unregisterRemoteListener(@NonNull IModeListener listener) {
        try {
            getMainService().unregisterListener(listener);
        } catch (RemoteException e) {
            onRemoteException(e);
        }
    }

    /**
     * Corrects device mode with specified device mode
     *
     * @param forceDeviceMode forcible device mode
     */
    public void setForceDeviceMode(@NonNull DeviceMode forceDeviceMode) {
        // The one-argument form always persists the forced mode.
        setForceDeviceMode(forceDeviceMode, true);
    }

    /**
     * Corrects device mode with specified device mode
     *
     * @param forceDeviceMode Forcible device mode
     * @param persistent      Defines whether force mode value should be persisted
     */
    @Override
    public void setForceDeviceMode(@NonNull DeviceMode forceDeviceMode, boolean persistent) {
        try {
            getMainService().setForceDeviceMode(forceDeviceMode, persistent);
        } catch (RemoteException e) {
            onRemoteException(e);
        }
    }

    /**
     * Return the forcible device mode.
     *
     * @return DeviceMode_Auto if the device mode isn't rectified, otherwise - AUTO/DEVICE/HOST
     */
    @Override
    public DeviceMode getForceDeviceMode() {
        try {
            return getMainService().getForceDeviceMode();
        } catch (RemoteException e) {
            onRemoteException(e);
        }
        // On failure this returns UNKNOWN rather than AUTO, so a failed call does not look like
        // "not forced".
        return DeviceMode.UNKNOWN;
    }

    /**
     * Return the status, whether is the USB Host connected with current device
     *
     * @return True if connected, false otherwise
     */
    @Override
    public boolean isUsbConnected() {
        try {
            return getMainService().isUsbConnected();
        } catch (RemoteException e) {
            onRemoteException(e);
        }
        // On failure this returns false, the same as "not connected".
        return false;
    }
}
