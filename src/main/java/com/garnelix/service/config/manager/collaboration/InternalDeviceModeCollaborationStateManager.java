/*
 * Derives the component status in DEVICE mode from the UVC stream state and the last audio call
 * state, and publishes it through the device info manager. The UVC and audio listeners registered
 * in start each trigger updateCallState. That hands a task to postToHandlerCurrent which re-reads
 * the UVC state and the device mode and combines them with the cached call state.
 * mCurrentCallState is written only from audio callbacks and keeps its value across stop and
 * start.
 */
package com.garnelix.service.config.manager.collaboration;

import android.content.Context;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;

import androidx.annotation.NonNull;

import com.garnelix.service.audioservice.AudioServiceListenerStub;
import com.garnelix.service.audioservice.IAudioService;
import com.garnelix.service.audioservice.IAudioServiceListener;
import com.garnelix.service.config.IDeviceListener;
import com.garnelix.service.config.manager.BaseInternalSourcedManager;
import com.garnelix.service.config.manager.device.DeviceInfoManager;
import com.garnelix.service.config.manager.device.IDeviceInfoManager;
import com.garnelix.service.models.audio.CallState;
import com.garnelix.service.models.mode.DeviceMode;
import com.garnelix.service.models.uvc.UVCFormat;
import com.garnelix.service.models.uvc.UVCState;
import com.garnelix.service.modeservice.IModeService;
import com.garnelix.service.uvcservice.IUVCService;
import com.garnelix.service.uvcservice.IUVCServiceListener;
import com.garnelix.syncdatamodel.model.device.Component;

class InternalDeviceModeCollaborationStateManager extends BaseInternalSourcedManager<Context>
{
    @NonNull
    private final IModeService mModeService;

    @NonNull
    private final IAudioService mAudioService;

    @NonNull
    private final IUVCService mUvcService;

    /**
     * Starts as Idle, so before any audio callback the call-based branches report IDLE_AVAILABLE.
     */
    @NonNull
    private CallState mCurrentCallState = CallState.Idle;

    public InternalDeviceModeCollaborationStateManager(@NonNull Handler handler, @NonNull IDeviceInfoManager deviceInfoManager, @NonNull IDeviceListener deviceListener,
                                                       @NonNull IModeService modeService, @NonNull IAudioService audioService, @NonNull IUVCService uvcService)
    {
        super(handler, deviceInfoManager, deviceListener);

        mModeService = modeService;
        mAudioService = audioService;
        mUvcService = uvcService;
    }

    @Override
    public void start(@NonNull Context context)
    {
        super.start(context);

        // The update is handed to postToHandlerCurrent, so it may run after the listeners below
        // are registered; a failing registration is only logged and the update still runs.
        updateCallState();

        try
        {
            mUvcService.registerListener(mUVCServiceListener);
            mAudioService.registerListener(mAudioListener);
        }
        catch (RemoteException e) {
            Log.e(getTag(), "Failed to start", e);
        }
    }

    @Override
    public void stop()
    {
        try
        {
            // The audio listener is unregistered even if the UVC unregister throws.
            mUvcService.unregisterListener(mUVCServiceListener);
        }
        catch (RemoteException e) {
            Log.e(getTag(), "Failed to stop", e);
        }

        try
        {
            mAudioService.unregisterListener(mAudioListener);
        }
        catch (RemoteException e) {
            Log.e(getTag(), "Failed to stop", e);
        }

        super.stop();
    }

    public void updateCallState()
    {
        // A RemoteException from either service call drops this update without publishing
        // anything.
        postToHandlerCurrent(() ->
        {
            try
            {
                UVCState uvcState = mUvcService.getUVCState();
                updateCallForDeviceMode(uvcState, mCurrentCallState, mModeService.getDeviceMode());
            }
            catch (RemoteException e) {
                Log.e(getTag(), "Failed to updateCallState", e);
            }
        });
    }

    private void updateCallForDeviceMode(UVCState uvcState, CallState callState, DeviceMode devMode)
    {
        Log.d(getTag(), "updateCallForDeviceMode UVCState " + uvcState + " CallState " + callState + " DeviceMode " + devMode);
        // In HOST mode nothing is published, because the wrapper is expected to have stopped this
        // manager.
        if(devMode == DeviceMode.HOST)
        {
            Log.e(getTag(), "This manager should never work in HOST mode. Check start/stop in wrapper.");
        }
        else
        {
            DeviceInfoManager.StateBuilder stateBuilder = mDeviceInfoManager.newStateBuilder();
            // UVC state takes precedence over call state: StreamStarted gives IN_USE, and
            // StreamStopped gives IDLE_AVAILABLE even during an active call. Only a UVC state that
            // is neither, null included, lets the call state decide; for example, Active then
            // gives AUDIO_ONLY.
            if(UVCState.StreamStarted.equals(uvcState))
            {
                stateBuilder.setComponentStatus(Component.Status.IN_USE);
            }
            else if(UVCState.StreamStopped.equals(uvcState))
            {
                stateBuilder.setComponentStatus(Component.Status.IDLE_AVAILABLE);
            }
            else if(CallState.Active.equals(callState))
            {
                stateBuilder.setComponentStatus(Component.Status.AUDIO_ONLY);
            }
            else if(CallState.UsbEnumeration.equals(callState))
            {
                stateBuilder.setComponentStatus(Component.Status.ENUMERATING);
            }
            else if(CallState.Idle.equals(callState))
            {
                stateBuilder.setComponentStatus(Component.Status.IDLE_AVAILABLE);
            }
            else
            {
                Log.e(getTag(), "updateCallForDeviceMode state skipped.");
            }
            // Published even when the skipped branch set no status.
            updateDeviceAndNotify(stateBuilder);
        }
    }


    //region audio state handling
    @NonNull
    private final IAudioServiceListener mAudioListener = new AudioServiceListenerStub()
    {
        @Override
        public void onMuteChanged(boolean muted)
        {
        }

        @Override
        public void onCallStateChanged(CallState callState)
        {
            postToHandlerCurrent(() ->
            {
                Log.d(getTag(), "AudioServiceListener received state " + callState);

                // The call state is cached inside the posted task, and updateCallState then hands
                // over another task, so the recompute runs after this write and reads the new
                // value.
                mCurrentCallState = callState;
                updateCallState();
            });
        }
    };
    //endregion

    //region uvc state handling
    @NonNull
    private final IUVCServiceListener mUVCServiceListener = new IUVCServiceListener.Stub()
    {
        @Override
        public void onUVCStateUpdate(UVCState value)
        {
            // The reported value is not used; updateCallState queries getUVCState again.
            Log.d(getTag(), "UVCServiceListener received state " + value);

            updateCallState();
        }

        // Format, resolution and frame rate changes do not affect the status.
        @Override public void onUVCFormatChanged(UVCFormat format) { }
        @Override public void onUVCResolutionChanged(int width, int height) { }
        @Override public void onUVCFPSChanged(int fps) { }
    };
    //endregion
}
