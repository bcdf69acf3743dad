/*
 * Forwards every audio query and command to a remote audio service, which it gets from
 * getMainService() in the base manager. Each forwarding method catches RemoteException and passes
 * it to onRemoteException. If that call returns, the method falls back to an empty OptionalResult
 * for queries or to false for setters and actions. Listener registration does not go straight to
 * the service: it passes through a RemoteListenersManager that holds this class's private register
 * and unregister callbacks. onServiceConnected asks that manager to sync its listeners once the
 * base class has handled the new connection.
 */
package com.garnelix.service.audioservice;

import android.os.RemoteException;

import androidx.annotation.NonNull;

import com.garnelix.service.baseservice.BaseServiceManager;
import com.garnelix.service.baseservice.RemoteListenersManager;
import com.garnelix.service.baseservice.binder.BinderFactory;
import com.garnelix.service.configuration.ServiceConfiguration;
import com.garnelix.service.models.audio.AudioEvent;
import com.garnelix.service.models.audio.OptionalResult;
import com.garnelix.service.models.audio.Tone;

public class AudioServiceManager
        extends BaseServiceManager<IAudioService> implements IAudioService {

    /**
     * Tracks the listeners the app has registered. It reaches the remote service only through the
     * two private method references given here, so registration logic stays in one place. The
     * field initializer runs after the super constructor returns.
     */
    private final RemoteListenersManager<IAudioServiceListener>
            mAudioServiceListenersManager
            = new RemoteListenersManager<>(this::registerRemoteListener,
            this::unregisterRemoteListener);

    /**
     * The one key both getServiceConfiguration and getConfiguration use to build their
     * ServiceConfiguration.
     */
    private static final String SERVICE_TYPE = "audio";

    /**
     * Defaults ignoreRemoteException to true and hands it on to the base manager.
     */
    public AudioServiceManager() {
        this(true);
    }

    /**
     * Gives BinderFactory the interface class and the Stub::asInterface converter, which turns a
     * raw binder into an IAudioService.
     */
    public AudioServiceManager(boolean ignoreRemoteException) {
        super(BinderFactory.create(IAudioService.class,
                IAudioService.Stub::asInterface),
                ignoreRemoteException);
    }

    /**
     * Static so callers can get the configuration without an instance; each call builds a new
     * object.
     */
    public static ServiceConfiguration getServiceConfiguration() {
        return new ServiceConfiguration(SERVICE_TYPE);
    }

    @Override
    public ServiceConfiguration getConfiguration() {
        return getServiceConfiguration();
    }

    /**
     * Every query below follows this pattern: a successful remote call returns the service's
     * result; after a RemoteException that onRemoteException does not rethrow, the caller gets a
     * new, empty OptionalResult.
     */
    @Override
    public OptionalResult isAudioStreamActive() {
        try {
            return getMainService().isAudioStreamActive();
        } catch (RemoteException e) {
            onRemoteException(e);
        }
        return new OptionalResult();
    }

    @Override
    public OptionalResult getMicGainCapability() {
        try {
            return getMainService().getMicGainCapability();
        } catch (RemoteException e) {
            onRemoteException(e);
        }
        return new OptionalResult();
    }



    @Override
    public OptionalResult getMicMute() {
        try {
            return getMainService().getMicMute();
        } catch (RemoteException e) {
            onRemoteException(e);
        }
        return new OptionalResult();
    }

    /**
     * Setters return the service's boolean, or false when the remote call failed, so false can
     * mean either a refusal or a lost connection.
     */
    @Override
    public boolean setMicMute(boolean mute) {
        try {
            return getMainService().setMicMute(mute);
        } catch (RemoteException e) {
            onRemoteException(e);
        }
        return false;
    }

    @Override
    public OptionalResult getSpeakerGainCapability() {
        try {
            return getMainService().getSpeakerGainCapability();
        } catch (RemoteException e) {
            onRemoteException(e);
        }
        return new OptionalResult();
    }

    @Override
    public OptionalResult getSpeakerMute() {
        try {
            return getMainService().getSpeakerMute();
        } catch (RemoteException e) {
            onRemoteException(e);
        }
        return new OptionalResult();
    }

    @Override
    public boolean setSpeakerMute(boolean mute) {
        try {
            return getMainService().setSpeakerMute(mute);
        } catch (RemoteException e) {
            onRemoteException(e);
        }
        return false;
    }

    @Override
    public boolean setAudioProcessing(boolean enable) {
        try {
            return getMainService().setAudioProcessing(enable);
        } catch (RemoteException e) {
            onRemoteException(e);
        }
        return false;
    }

    @Override
    public OptionalResult getAudioProcessing() {
        try {
            return getMainService().getAudioProcessing();
        } catch (RemoteException e) {
            onRemoteException(e);
        }
        return new OptionalResult();
    }

    /**
     * The percentage goes through unchanged, with no range check on this side.
     */
    @Override
    public boolean setMicLevelPercentage(int percent) {
        try {
            return getMainService().setMicLevelPercentage(percent);
        } catch (RemoteException e) {
            onRemoteException(e);
        }
        return false;
    }

    @Override
    public OptionalResult getMicLevelPercentage() {
        try {
            return getMainService().getMicLevelPercentage();
        } catch (RemoteException e) {
            onRemoteException(e);
        }
        return new OptionalResult();
    }

    @Override
    public boolean setSpeakerLevelPercentage(int percent) {
        try {
            return getMainService().setSpeakerLevelPercentage(percent);
        } catch (RemoteException e) {
            onRemoteException(e);
        }
        return false;
    }

    @Override
    public OptionalResult getSpeakerLevelPercentage() {
        try {
            return getMainService().getSpeakerLevelPercentage();
        } catch (RemoteException e) {
            onRemoteException(e);
        }
        return new OptionalResult();
    }

    @Override
    public boolean setDeviceMode(boolean deviceMode) {
        try {
            return getMainService().setDeviceMode(deviceMode);
        } catch (RemoteException e) {
            onRemoteException(e);
        }
        return false;
    }

    @Override
    public OptionalResult getDeviceMode() {
        try {
            return getMainService().getDeviceMode();
        } catch (RemoteException e) {
            onRemoteException(e);
        }
        return new OptionalResult();
    }

    /**
     * Goes through the listener manager instead of the service, so the manager decides when the
     * remote registration happens.
     */
    @Override
    public void registerListener(@NonNull IAudioServiceListener listener) {
        mAudioServiceListenersManager.registerListener(listener);
    }

    /**
     * Callback for the listener manager. A RemoteException is handed to onRemoteException and is
     * not surfaced to the manager if that call returns.
     */
    private void registerRemoteListener(@NonNull IAudioServiceListener listener) {
        try {
            getMainService().registerListener(listener);
        } catch (RemoteException e) {
            onRemoteException(e);
        }
    }

    @Override
    public void unregisterListener(@NonNull IAudioServiceListener listener) {
        mAudioServiceListenersManager.unregisterListener(listener);
    }

    /**
     * Mirror of registerRemoteListener, reached only through the listener manager.
     */
    private void unregisterRemoteListener(@NonNull IAudioServiceListener listener) {
        try {
            getMainService().unregisterListener(listener);
        } catch (RemoteException e) {
            onRemoteException(e);
        }
    }

    /**
     * The base handling runs first, so the listener sync only starts after the base class has
     * processed the new connection.
     */
    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();

        mAudioServiceListenersManager.syncListeners();
    }

    /**
     * isButtonDown goes along with the event, so press and release are separate calls.
     */
    @Override
    public boolean sendEvent(@NonNull AudioEvent event, boolean isButtonDown) {
        try {
            return getMainService().sendEvent(event, isButtonDown);
        } catch (RemoteException e) {
            onRemoteException(e);
        }
        return false;
    }

    @Override
    public OptionalResult getTopology() {
        try {
            return getMainService().getTopology();
        } catch (RemoteException e) {
            onRemoteException(e);
        }
        return new OptionalResult();
    }

    /**
     * The int state is forwarded as is, with no validation here.
     */
    @Override
    public boolean setMotorState(int state) {
        try {
            return getMainService().setMotorState(state);
        } catch (RemoteException e) {
            onRemoteException(e);
        }
        return false;
    }

    @Override
    public OptionalResult getMotorState() {
        try {
            return getMainService().getMotorState();
        } catch (RemoteException e) {
            onRemoteException(e);
        }
        return new OptionalResult();
    }

    @Override
    public boolean playTone(Tone tone) {
        try {
            return getMainService().playTone(tone);
        } catch (RemoteException e) {
            onRemoteException(e);
        }
        return false;
    }
}
