/*
 * Keeps the device's AUDIO_IS_MUTED property in step with an IAudioService and forwards volume,
 * mute and call key events to it. start registers a listener and reads the current speaker mute
 * once. Both that first read and later onMuteChanged callbacks become a state builder inside a
 * task handed to postToHandlerCurrent, which is published with updateDeviceAndNotify. stop
 * unregisters the same listener before the base class stops.
 */
package com.garnelix.service.config.manager.audio;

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
import com.garnelix.service.config.util.ObjectUtils;
import com.garnelix.service.models.audio.AudioEvent;
import com.garnelix.service.models.audio.CallState;
import com.garnelix.service.models.audio.OptionalResult;
import com.garnelix.syncdatamodel.model.device.DeviceProperty;

@SuppressWarnings("WeakerAccess")
public class InternalAudioServiceManager extends BaseInternalSourcedManager<IAudioService>
{
    public InternalAudioServiceManager(@NonNull Handler handler,
            @NonNull IDeviceInfoManager deviceInfoManager,
            @NonNull IDeviceListener deviceListener)
    {
        super(handler, deviceInfoManager, deviceListener);
    }

    @Override
    public void start(@NonNull IAudioService service)
    {
        super.start(service);

        try
        {
            service.registerListener(mAudioListener);

            // The mute state is read here on the calling thread, and the posted task captures only
            // the result; if registerListener throws, this read is skipped and no initial value is
            // published.
            final OptionalResult optionalResult = service.getSpeakerMute();
            postToHandlerCurrent(() ->
            {
                DeviceInfoManager.StateBuilder state = mDeviceInfoManager.newStateBuilder();
                // Muted only when the call succeeded and reported 1: status true with result 0
                // publishes false, and so does status false with any result.
                if (optionalResult.getStatus() && (optionalResult.getResult() == 1))
                {
                    state.setProperty(DeviceProperty.AUDIO_IS_MUTED, String.valueOf(true));
                }
                else
                {
                    state.setProperty(DeviceProperty.AUDIO_IS_MUTED, String.valueOf(false));
                }
                updateDeviceAndNotify(state);
            });
        }
        catch (Exception exception)
        {
            Log.e(getTag(), "Failed to register audio listener.", exception);
        }

    }

    @Override
    public void stop()
    {
        // The source is read before super.stop() so the listener is removed from the service it
        // was registered with; a failure is only logged and the base stop still runs.
        IAudioService service = mSource;
        if(service != null)
        {
            try
            {
                service.unregisterListener(mAudioListener);
            }
            catch (Exception exception) {
                Log.e(getTag(), "Failed to unregister audio listener.", exception);
            }
        }
        super.stop();
    }

    /**
     * Each key method sends one AudioEvent with the pressed flag to the current source and returns
     * the service's answer; a RemoteException from sendEvent reaches the caller.
     */
    public boolean audioVolumeUp(boolean isKeyPressed)throws RemoteException {
        return ObjectUtils.getOrThrow(mSource).sendEvent(AudioEvent.VOLUME_UP, isKeyPressed);
    }

    public boolean audioVolumeDown(boolean isKeyPressed) throws RemoteException{
        return ObjectUtils.getOrThrow(mSource).sendEvent(AudioEvent.VOLUME_DOWN, isKeyPressed);
    }

    public boolean audioMute(boolean isKeyPressed) throws RemoteException{
        return ObjectUtils.getOrThrow(mSource).sendEvent(AudioEvent.MUTE, isKeyPressed);
    }

    public boolean audioCall(boolean isKeyPressed) throws RemoteException{
        return ObjectUtils.getOrThrow(mSource).sendEvent(AudioEvent.CALL, isKeyPressed);
    }

    //region Audio service handling
    @NonNull
    private final IAudioServiceListener mAudioListener = new AudioServiceListenerStub()
    {
        @Override
        public void onMuteChanged(boolean muted)
        {
            postToHandlerCurrent(() ->
            {
                Log.d(getTag(), "AudioServiceListener received onMuteChanged " + muted);
                DeviceInfoManager.StateBuilder state = mDeviceInfoManager.newStateBuilder();
                state.setProperty(DeviceProperty.AUDIO_IS_MUTED, String.valueOf(muted));
                updateDeviceAndNotify(state);
            });

        }

        // Call state is not tracked here; InternalDeviceModeCollaborationStateManager registers
        // its own audio listener for it.
        @Override
        public void onCallStateChanged(CallState state)
        {
            // nothing for now
        }

    };
    //endregion
}
