/*
 * Publishes the device's collaboration status by running one of two sub-managers, chosen by the
 * mode service's device mode: the device-mode one in DEVICE, the host-mode one in HOST. start
 * applies the current mode, then subscribes to mode changes, which re-run the same switch, and to
 * the default network. When a network becomes available, the active sub-manager recomputes its
 * call state; when it is lost, this manager publishes OFFLINE itself. stop removes both
 * subscriptions and stops both sub-managers before the base class stops.
 */
package com.garnelix.service.config.manager.collaboration;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;

import androidx.annotation.NonNull;

import com.garnelix.service.audioservice.IAudioService;
import com.garnelix.service.config.IDeviceListener;
import com.garnelix.service.config.manager.BaseInternalSourcedManager;
import com.garnelix.service.config.manager.device.DeviceInfoManager;
import com.garnelix.service.config.manager.device.IDeviceInfoManager;
import com.garnelix.service.models.mode.DeviceMode;
import com.garnelix.service.modeservice.IModeService;
import com.garnelix.service.modeservice.ModeServiceListenerStub;
import com.garnelix.service.uvcservice.IUVCService;
import com.garnelix.syncdatamodel.model.device.Component;

@SuppressWarnings("WeakerAccess")
public class InternalCollaborationStateManager extends BaseInternalSourcedManager<Context>
{
	/**
	 * Used by the network callback and the unregistration log, while the other logs use getTag().
	 */
	private static final String TAG = "Logi_CfgS_" + InternalCollaborationStateManager.class.getSimpleName();

    @NonNull
    private final IModeService mModeService;

    @NonNull
    private final InternalHostModeCollaborationStateManager mHostModeCollaborationStateManager;

    @NonNull
    private final InternalDeviceModeCollaborationStateManager mDeviceModeCollaborationStateManager;

    public InternalCollaborationStateManager(@NonNull Handler handler, @NonNull IDeviceInfoManager deviceInfoManager, @NonNull IDeviceListener deviceListener,
                                      @NonNull IModeService modeService, @NonNull IAudioService audioService,
                                      @NonNull IUVCService uvcService)
    {
        super(handler, deviceInfoManager, deviceListener);

        mModeService = modeService;

        // Both sub-managers share this manager's handler, device info manager and device listener,
        // so whichever is active publishes to the same place; only the device-mode one needs the
        // mode, audio and UVC services.
        mHostModeCollaborationStateManager = new InternalHostModeCollaborationStateManager(handler, deviceInfoManager, deviceListener);
        mDeviceModeCollaborationStateManager = new InternalDeviceModeCollaborationStateManager(handler, deviceInfoManager, deviceListener,
                        modeService, audioService, uvcService);
    }

	@Override
	public void start(@NonNull Context context)
	{
		super.start(context);

        try
        {
            // The current mode is applied before the listener is registered; a RemoteException
            // from either call skips the rest, including the network callback registration.
            switchSourcesOfCallState(mModeService.getDeviceMode());
            mModeService.registerListener(mModeListener);

            ConnectivityManager connectionManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if(connectionManager != null)
            {
                connectionManager.registerDefaultNetworkCallback(mNetworkCallback);
            }
        }
        catch (RemoteException exception)
        {
            Log.e(getTag(), exception.getLocalizedMessage(), exception);
        }
	}

	@Override
	public void stop()
	{
		Context context = mSource;
        if(context != null)
        {
            try
            {
                ConnectivityManager connectionManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if(connectionManager != null)
                {
                    // unregisterNetworkCallback throws IllegalArgumentException for a callback
                    // that was never registered, as after a failed start; that case is only
                    // logged.
                    connectionManager.unregisterNetworkCallback(mNetworkCallback);
                }
            }
            catch (IllegalArgumentException exception)
            {
                Log.e(TAG, "Unable to unregister network listener.", exception);
            }
        }

		try
		{
			mModeService.unregisterListener(mModeListener);
		}
		catch (RemoteException exception)
		{
            Log.e(getTag(), exception.getLocalizedMessage(), exception);
		}

        // Both are stopped regardless of which is active, because the mode decides that and it is
        // not checked here.
        mHostModeCollaborationStateManager.stop();
        mDeviceModeCollaborationStateManager.stop();

		super.stop();
	}

	//region device mode handling
	private void switchSourcesOfCallState(@NonNull DeviceMode deviceMode)
    {
        Log.d(getTag(), "switchSourcesOfCallState " + deviceMode);

        Context context = mSource;
        if(context != null)
        {
            // The other sub-manager is stopped before the new one starts, so the two do not both
            // run after a switch; a mode other than DEVICE or HOST leaves both as they were.
            if(deviceMode == DeviceMode.DEVICE)
            {
                mHostModeCollaborationStateManager.stop();
                mDeviceModeCollaborationStateManager.start(context);
            }
            else if(deviceMode == DeviceMode.HOST)
            {
                mDeviceModeCollaborationStateManager.stop();
                mHostModeCollaborationStateManager.start(context);
            }
            else
            {
                Log.e(getTag(), "Incoming device mode is not supported " + deviceMode);
            }
        }
        else
        {
            Log.e(getTag(), "Context is null. Should never happens");
        }
    }

	@NonNull
    private final ConnectivityManager.NetworkCallback mNetworkCallback = new ConnectivityManager.NetworkCallback()
    {
        @Override
        public void onAvailable(@NonNull Network network)
        {
            super.onAvailable(network);

            Log.d(TAG, "ConnectivityManager.onAvailable");

            try
            {
                // The mode is queried fresh rather than tracked; for a mode that is neither HOST
                // nor DEVICE nothing is recomputed.
                DeviceMode currentMode = mModeService.getDeviceMode();
                if(DeviceMode.HOST.equals(currentMode))
                {
                    mHostModeCollaborationStateManager.updateCallState();
                }
                else if (DeviceMode.DEVICE.equals(currentMode))
                {
                    mDeviceModeCollaborationStateManager.updateCallState();
                }
            }
            catch (RemoteException e) {
                Log.e(getTag(), "Failed to updateCallState", e);
            }
        }

        @Override
        public void onLost(@NonNull Network network)
        {
            super.onLost(network);

            Log.v(TAG, "ConnectivityManager.onLost");

            // Network has disconnected, set corresponding state to OFFLINE
            postToHandlerCurrent(() ->
            {
                // OFFLINE replaces whatever status was last published; a later onAvailable
                // recompute, or an event in the active sub-manager, publishes a new status over
                // it.
                DeviceInfoManager.StateBuilder state = mDeviceInfoManager.newStateBuilder().setComponentStatus(Component.Status.OFFLINE);
                updateDeviceAndNotify(state);
            });
        }
    };
	
	@NonNull
	private final ModeServiceListenerStub mModeListener = new ModeServiceListenerStub()
    {
        @Override
        public void onModeChanged(DeviceMode deviceMode)
        {
            Log.e(getTag(), "modeChanged " + deviceMode);

            // A null mode is ignored, keeping the currently running sub-manager.
            if(deviceMode != null)
            {
                switchSourcesOfCallState(deviceMode);
            }
            else
            {
                Log.e(getTag(), "Mode is null. Should never happen.");
            }
        }
    };
	//endregion
}
