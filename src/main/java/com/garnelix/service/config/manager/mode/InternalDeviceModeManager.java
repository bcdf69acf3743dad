/*
 * Mirrors the mode service's current and forced device mode into the device state and sends
 * forced-mode requests back to the service. start reads the current mode, posts a state update and
 * registers a listener whose mode-change callback posts the same update. Each update runs on the
 * handler, converts the service's mode enum to the sync model enum and reads the forced mode from
 * mSource at that moment. setForceMode converts in the other direction and sends the request
 * straight to the service.
 */
package com.garnelix.service.config.manager.mode;

import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;

import androidx.annotation.NonNull;

import com.garnelix.service.config.IDeviceListener;
import com.garnelix.service.config.manager.BaseInternalSourcedManager;
import com.garnelix.service.config.manager.device.DeviceInfoManager;
import com.garnelix.service.config.manager.device.IDeviceInfoManager;
import com.garnelix.service.models.mode.DeviceMode;
import com.garnelix.service.modeservice.IModeService;
import com.garnelix.service.modeservice.ModeServiceListenerStub;
import com.garnelix.syncdatamodel.model.device.DeviceProperty;

/**
 * The responsibility of this class is get and handle device mode of LSS.
 * This implementation works with {@link IModeService} to
 * exchange information about the current and forced device mode.
 */
public class InternalDeviceModeManager extends BaseInternalSourcedManager<IModeService> {

    public InternalDeviceModeManager(
            @NonNull Handler handler,
            @NonNull IDeviceInfoManager deviceInfoManager,
            @NonNull IDeviceListener updateChangingListener
    ) {
        super(handler, deviceInfoManager, updateChangingListener);
    }

    @Override
    public void start(@NonNull IModeService modeService) {
        super.start(modeService);

        // All three remote steps share one try block. If getDeviceMode fails, no update is posted,
        // the listener is not registered and mSource is not assigned here.
        try {
            final DeviceMode deviceMode = modeService.getDeviceMode();
            Log.d(getTag(), "setService: current mode " + deviceMode);

            updateDeviceWithMode(deviceMode);

            modeService.registerListener(mModeListener);

            mSource = modeService;
        } catch (RemoteException e) {
            Log.e(getTag(), e.getLocalizedMessage(), e);
        }
    }

    @Override
    public void stop() {
        // mSource is read once into a local, so the null check and the call use the same
        // reference.
        final IModeService fModelService = mSource;
        if (fModelService != null) {
            try {
                fModelService.unregisterListener(mModeListener);
                Log.d(getTag(), "setService null. Previous unregistered");
            } catch (RemoteException e) {
                Log.e(getTag(), e.getLocalizedMessage(), e);
            }
        }
        super.stop();
    }

    public void setForceMode(com.garnelix.syncdatamodel.model.device.DeviceMode deviceMode) {
        IModeService modeService = mSource;
        Log.d(getTag(), "setForceMode: " + deviceMode);
        // With no service, the request is dropped after logging; nothing is queued for later.
        if (modeService != null) {
            try {
                final DeviceMode lssDeviceMode = SyncDeviceMode2LssDeviceMode.convert(deviceMode);
                modeService.setForceDeviceMode(lssDeviceMode, true);
            } catch (RemoteException e) {
                Log.e(getTag(), "setForceMode exception. Connected?", e);
            }
        } else {
            Log.e(getTag(), "setForceMode modeService is NULL. Connected?");
        }
    }

    private void updateDeviceWithMode(final DeviceMode deviceMode) {
        mHandler.post(() -> {
            Log.d(getTag(), "updateDeviceWithMode: " + deviceMode);
            // An unmapped or null mode becomes UNKNOWN, so name() is never called on null here.
            final com.garnelix.syncdatamodel.model.device.DeviceMode syncDeviceMode = SyncDeviceMode2LssDeviceMode.convert(deviceMode);

            final DeviceInfoManager.StateBuilder stateBuilder = mDeviceInfoManager
                    .newStateBuilder()
                    .setProperty(DeviceProperty.DEVICE_MODE, syncDeviceMode.name());

            // This is read inside the posted runnable. If the service is missing or the call
            // fails, DEVICE_MODE is still published, only without DEVICE_FORCE_MODE.
            final IModeService service = mSource;
            if (service != null) {
                try {
                    final com.garnelix.syncdatamodel.model.device.DeviceMode forceDeviceMode = SyncDeviceMode2LssDeviceMode
                            .convert(service.getForceDeviceMode());

                    stateBuilder.setProperty(DeviceProperty.DEVICE_FORCE_MODE, forceDeviceMode.name());
                } catch (RemoteException e) {
                    Log.e(getTag(), "An error occurred when trying to get force mode", e);
                }
            }

            updateDeviceAndNotify(stateBuilder);
        });
    }

    @NonNull
    private final ModeServiceListenerStub mModeListener = new ModeServiceListenerStub() {
        @Override
        public void onModeChanged(DeviceMode deviceMode) {
            Log.d(getTag(), "onModeChanged: " + deviceMode);
            // The new mode comes from the callback, while the forced mode is read again from the
            // service when the posted update runs.
            updateDeviceWithMode(deviceMode);
        }
    };

}
