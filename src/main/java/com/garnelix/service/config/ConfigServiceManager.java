/*
 * Android client for a remote configuration service that exposes firmware updates, update
 * scheduling, reboot and shutdown, Wi-Fi, Bluetooth, audio keys and device modes. The constructor
 * wires a binder factory into the base manager and creates a listener manager whose two callbacks
 * reach the remote service. Listener calls go through that manager, while every other call is a
 * one-line delegation to getMainService(). After onServiceConnected, syncListeners sends the
 * locally held device listeners to the service.
 */
package com.garnelix.service.config;

import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import androidx.annotation.NonNull;

import com.garnelix.service.baseservice.BaseServiceManager;
import com.garnelix.service.baseservice.RemoteListenersManager;
import com.garnelix.service.baseservice.binder.BinderFactory;
import com.garnelix.service.configuration.ServiceConfiguration;
import com.garnelix.syncdatamodel.model.device.Device;
import com.garnelix.syncdatamodel.model.device.DeviceAICVMode;
import com.garnelix.syncdatamodel.model.device.DeviceControlResponse;
import com.garnelix.syncdatamodel.model.device.DeviceMode;
import com.garnelix.syncdatamodel.model.device.DeviceRemoteMode;
import com.garnelix.syncdatamodel.model.device.UpdateSchedule;

/**
 * Client-side proxy. Each IConfigurationService call is forwarded through getMainService(), which
 * binds on demand and throws RemoteException when the service is not ready. Device listeners are
 * held locally and pushed to the remote service on connection.
 */
public class ConfigServiceManager extends BaseServiceManager<IConfigurationService> implements IConfigurationService {
    /**
     * Only getConfiguration, the listener methods, updateFirmware, getLastKnownDevice,
     * checkNewFirmware and setForceDeviceMode log with this tag; the other forwarding methods log
     * nothing.
     */
    private static final String TAG = "Logi_CfgM";
    /**
     * The static getServiceConfiguration and the instance getConfiguration both build their
     * ServiceConfiguration from this same string.
     */
    private static final String SERVICE_TYPE = "cfg";

    @NonNull
    private final RemoteListenersManager<IDeviceListener> mIDeviceChangedListenersManager;

    public ConfigServiceManager() {
        // Stub::asInterface is the standard AIDL conversion from a raw IBinder to the typed
        // IConfigurationService proxy that getMainService later returns.
        super(BinderFactory.create(IConfigurationService.class, IConfigurationService.Stub::asInterface),
                true);
        // Register and unregister calls go through this manager, which uses the two private
        // methods below to reach the remote service.
        mIDeviceChangedListenersManager = new RemoteListenersManager<>(
                this::registerRemoteDeviceChangeListener,
                this::unregisterRemoteDeviceChangeListener);
    }

    /**
     * Static, so a caller can get the configuration without creating a manager or binding.
     */
    public static ServiceConfiguration getServiceConfiguration() {
        return new ServiceConfiguration(SERVICE_TYPE);
    }

    @Override
    public ServiceConfiguration getConfiguration() {
        Log.v(TAG, "getConfiguration");
        // A new object is built on every call.
        return new ServiceConfiguration(SERVICE_TYPE);
    }

    @Override
    public void registerDeviceChangedListener(@NonNull IDeviceListener deviceListener) {
        Log.v(TAG, "registerDeviceChangedListener: " + deviceListener);
        // Only hands the listener to the listeners manager; that manager decides when
        // registerRemoteDeviceChangeListener actually runs.
        mIDeviceChangedListenersManager.registerListener(deviceListener);
    }

    @Override
    public void unregisterDeviceChangedListener(@NonNull IDeviceListener deviceListener) {
        Log.v(TAG, "unregisterDeviceChangedListener: " + deviceListener);
        mIDeviceChangedListenersManager.unregisterListener(deviceListener);
    }

    /**
     * A RemoteException is passed to onRemoteException rather than thrown back to the listeners
     * manager.
     */
    private void registerRemoteDeviceChangeListener(@NonNull IDeviceListener deviceListener) {
        try {
            getMainService().registerDeviceChangedListener(deviceListener);
        } catch (RemoteException e) {
            // The method then returns normally, so the listeners manager sees no failure.
            onRemoteException(e);
        }
    }

    /**
     * Errors are handled the same way as registration: passed to onRemoteException, not thrown.
     */
    private void unregisterRemoteDeviceChangeListener(@NonNull IDeviceListener deviceListener) {
        try {
            getMainService().unregisterDeviceChangedListener(deviceListener);
        } catch (RemoteException e) {
            onRemoteException(e);
        }
    }

    @Override
    protected void onServiceConnected() {
        // Runs first so the base class handles the connection before any listener is pushed to the
        // remote.
        super.onServiceConnected();
        // Listeners registered while the service was unavailable reach it here, through
        // registerRemoteDeviceChangeListener.
        mIDeviceChangedListenersManager.syncListeners();
    }

    /**
     * From here on, every method forwards its arguments unchanged. If the service is not ready,
     * the RemoteException from getMainService reaches the caller.
     */
    @Override
    public void updateFirmware(int reportingPeriodSeconds) throws RemoteException {
        // The logged value is the same int passed to the remote updateFirmware call.
        Log.v(TAG, "updateFirmware " + reportingPeriodSeconds);
        getMainService().updateFirmware(reportingPeriodSeconds);
    }

    @Override
    public Device getLastKnownDevice() throws RemoteException {
        Log.v(TAG, "getLastKnownDevice ");
        return getMainService().getLastKnownDevice();
    }

    @Override
    public void checkNewFirmware() throws RemoteException {
        Log.v(TAG, "checkNewFirmware");
        getMainService().checkNewFirmware();
    }

    @Override
    public void setForceDeviceMode(@NonNull DeviceMode deviceMode) throws RemoteException {
        Log.v(TAG, "setForceDeviceMode");
        // The log line leaves out the mode, so the requested DeviceMode does not appear in the
        // logs.
        getMainService().setForceDeviceMode(deviceMode);
    }

    @NonNull
    @Override
    public DeviceControlResponse rebootDevice(boolean isForced) throws RemoteException {
        // The isForced flag and the DeviceControlResponse go through unchanged. The @NonNull on
        // the result depends on what the remote service returns, because nothing here checks it.
        return getMainService().rebootDevice(isForced);
    }

    @NonNull
    @Override
    public DeviceControlResponse shutdownDevice(boolean isForced) throws RemoteException {
        return getMainService().shutdownDevice(isForced);
    }

    @NonNull
    @Override
    public DeviceControlResponse enableWiFi(boolean isForced) throws RemoteException {
        return getMainService().enableWiFi(isForced);
    }

    @NonNull
    @Override
    public DeviceControlResponse disableWiFi(boolean isForced) throws RemoteException {
        return getMainService().disableWiFi(isForced);
    }

    @Override
    @NonNull
    public DeviceRemoteMode bindMode(@NonNull DeviceRemoteMode mode, @NonNull IBinder modeBinder) throws RemoteException {
        // Returns whatever DeviceRemoteMode the service sends back, which need not equal the
        // requested mode.
        return getMainService().bindMode(mode, modeBinder);
    }

    @Override
    public void unbindMode(@NonNull IBinder modeBinder) throws RemoteException {
        // Takes only the binder, not the mode that was passed to bindMode.
        getMainService().unbindMode(modeBinder);
    }


    @Override
    public boolean setPeriodicCheckPeriod(int minutes) throws RemoteException {
        // The minutes value is not converted or range-checked here, and the boolean comes straight
        // from the service.
        return getMainService().setPeriodicCheckPeriod(minutes);
    }

    @Override
    public int updateTo(String version, boolean ignoreMeeting, boolean ignoreUserActivity) throws RemoteException {
        // The int result is the service's own status code; this proxy does not interpret it.
        return getMainService().updateTo(version, ignoreMeeting, ignoreUserActivity);
    }

    @Override
    public int scheduleUpdate(UpdateSchedule updateSchedule) throws RemoteException {
        return getMainService().scheduleUpdate(updateSchedule);
    }

    @Override
    public boolean clearUpdateSchedule() throws RemoteException {
        return getMainService().clearUpdateSchedule();
    }

    @Override
    public boolean audioVolumeUp(boolean isKeyPressed) throws RemoteException {
        // The audio methods pass isKeyPressed through and return the service's boolean without
        // changing it.
        return getMainService().audioVolumeUp(isKeyPressed);
    }

    @Override
    public boolean audioVolumeDown(boolean isKeyPressed) throws RemoteException {
        return getMainService().audioVolumeDown(isKeyPressed);
    }

    @Override
    public boolean audioMute(boolean isKeyPressed) throws RemoteException {
        return getMainService().audioMute(isKeyPressed);
    }

    @Override
    public boolean audioCall(boolean isKeyPressed) throws RemoteException {
        return getMainService().audioCall(isKeyPressed);
    }

    @Override
    public void setAICVMode(DeviceAICVMode mode) throws RemoteException {
        getMainService().setAICVMode(mode);
    }

    @Override
    public boolean enableBluetooth() throws RemoteException {
        // Unlike the Wi-Fi methods, the Bluetooth calls take no isForced flag and return a boolean
        // rather than a DeviceControlResponse.
        return getMainService().enableBluetooth();
    }

    @Override
    public boolean disableBluetooth() throws RemoteException {
        return getMainService().disableBluetooth();
    }
}
