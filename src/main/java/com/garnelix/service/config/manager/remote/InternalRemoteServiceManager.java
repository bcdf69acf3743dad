/*
 * Mirrors the remote service's current mode and saved preset type into device state, and passes
 * mode binding calls through to that service. start registers a listener with the service and
 * posts a one-off read of the current mode to mHandler. The listener's mode and preset callbacks
 * also post to mHandler, where each builds a one-property state and calls updateDeviceAndNotify.
 * bindMode and unbindMode forward to mSource, converting between the two mode enums with
 * SyncDeviceRemoteMode2LssRemoteMode, and throw RemoteException when there is no source. stop
 * unregisters the listener before calling the base stop.
 */
package com.garnelix.service.config.manager.remote;

import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import androidx.annotation.NonNull;

import com.garnelix.service.config.IDeviceListener;
import com.garnelix.service.config.manager.BaseInternalSourcedManager;
import com.garnelix.service.config.manager.device.DeviceInfoManager;
import com.garnelix.service.models.remote.PresetType;
import com.garnelix.service.models.remote.RemoteMode;
import com.garnelix.service.remoteservice.IRemoteListener;
import com.garnelix.service.remoteservice.IRemoteService;
import com.garnelix.service.remoteservice.RemoteListenerStub;
import com.garnelix.syncdatamodel.model.device.DeviceProperty;
import com.garnelix.syncdatamodel.model.device.DeviceRemoteMode;

public class InternalRemoteServiceManager extends BaseInternalSourcedManager<IRemoteService> {

    public InternalRemoteServiceManager(@NonNull Handler handler,
                                        @NonNull DeviceInfoManager infoManager,
                                        @NonNull IDeviceListener updateChangingListener) {
        super(handler, infoManager, updateChangingListener);
    }


    @Override
    public void start(@NonNull IRemoteService source) {
        super.start(source);

        try {
            // A failed registration is only logged and start carries on, so the initial mode read
            // below still sets a starting value even though no change callbacks will arrive.
            source.registerListener(mRemoteListener);
        } catch (RemoteException re) {
            Log.e(getTag(), "Unable to register listener", re);
        }

        // The read is posted to mHandler so it runs on the same handler as the listener callbacks,
        // and device state updates happen one after another there.
        mHandler.post(() -> {
            try {
                RemoteMode currentMode = source.getRemoteMode();
                // A null mode is logged and REMOTE_MODE is left as it was rather than being
                // written.
                if (currentMode == null) {
                    Log.e(getTag(), "getRemoteMode() return null");
                } else {
                    Log.d(getTag(), "Current remote mode " + currentMode);

                    DeviceInfoManager.StateBuilder stateBuilder = mDeviceInfoManager.newStateBuilder();
                    // The property holds the enum constant's name, e.g. RemoteMode.teams is stored
                    // as "teams".
                    stateBuilder.setProperty(DeviceProperty.REMOTE_MODE, currentMode.name());

                    updateDeviceAndNotify(stateBuilder);
                }
            } catch (RemoteException re) {
                Log.e(getTag(), re.getLocalizedMessage(), re);
            }
        });
    }

    @Override
    public void stop() {
        // Without a source there is nothing to unregister from, but the base stop still runs.
        if (mSource != null) {
            try {
                mSource.unregisterListener(mRemoteListener);
            } catch (RemoteException re) {
                Log.e(getTag(), "Unable to unregister listener", re);
            }
        }

        super.stop();
    }


    /**
     * Each callback posts its update to mHandler instead of touching device state on the calling
     * thread.
     */
    private final IRemoteListener mRemoteListener = new RemoteListenerStub() {
        @Override
        public void onModeChanged(RemoteMode deviceMode) {
            mHandler.post(() -> {
                DeviceInfoManager.StateBuilder stateBuilder = mDeviceInfoManager.newStateBuilder();
                stateBuilder.setProperty(DeviceProperty.REMOTE_MODE, deviceMode.name());

                updateDeviceAndNotify(stateBuilder);
            });
        }

        @Override
        public void onPresetSaved(PresetType presetType) {
            mHandler.post(() -> {
                // Preset saves write REMOTE_PRESET_TYPE only and leave REMOTE_MODE unchanged.
                DeviceInfoManager.StateBuilder stateBuilder = mDeviceInfoManager.newStateBuilder();
                stateBuilder.setProperty(DeviceProperty.REMOTE_PRESET_TYPE, presetType.name());

                updateDeviceAndNotify(stateBuilder);
            });
        }
    };


    @NonNull
    public DeviceRemoteMode bindMode(@NonNull DeviceRemoteMode syncRemoteMode, @NonNull IBinder modeBinder) throws RemoteException {
        if (mSource != null) {
            RemoteMode lssRemoteMode = SyncDeviceRemoteMode2LssRemoteMode.convert(syncRemoteMode);
            if (lssRemoteMode != null) {
                RemoteMode resultRemoteMode = mSource.bindMode(lssRemoteMode, modeBinder);
                return SyncDeviceRemoteMode2LssRemoteMode.convert(resultRemoteMode);
            } else {
                Log.e(getTag(), "Can't convert " + syncRemoteMode + " LSS RemoteMode");
            }
        } else {
            Log.e(getTag(), "bindMode failed. Connected?");
        }
        // Reached both when there is no source and when the mode cannot be converted, with the
        // same message in either case.
        throw new RemoteException("bindMode failed. Connected?");
    }

    public void unbindMode(@NonNull IBinder modeBinder) throws RemoteException {
        if (mSource != null) {
            mSource.unbindMode(modeBinder);
        } else {
            Log.e(getTag(), "unbindMode failed. Connected?");
            throw new RemoteException("unbindMode failed. Connected?");
        }
    }
}
