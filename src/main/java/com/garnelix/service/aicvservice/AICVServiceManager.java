/*
 * Client-side wrapper that implements IAICVService itself and forwards each call to the bound
 * service returned by getMainService() from BaseServiceManager. Each remote call except
 * setVfFrameForTest catches RemoteException and hands it to onRemoteException, and getters then
 * return a neutral fallback instead of throwing. Listener registration goes through a
 * RemoteListenersManager. That manager is given two private callbacks that do the real remote
 * register and unregister, and it is asked to sync on every service connection.
 */
package com.garnelix.service.aicvservice;

import android.os.IBinder;
import android.os.RemoteException;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;

import com.garnelix.service.baseservice.BaseServiceManager;
import com.garnelix.service.baseservice.RemoteListenersManager;
import com.garnelix.service.baseservice.binder.BinderFactory;
import com.garnelix.service.configuration.ServiceConfiguration;
import com.garnelix.service.models.aicv.AICVExecutionMode;
import com.garnelix.service.models.aicv.AICVPersonCounterMode;
import com.garnelix.service.models.video.IpcFrame;

public class AICVServiceManager extends BaseServiceManager<IAICVService> implements
        IAICVService {

    /**
     * Service type key from which every ServiceConfiguration of this manager is built.
     */
    private static final String SERVICE_TYPE = "aicv";

    /**
     * Its two callbacks are this class's private methods that perform the actual remote register
     * and unregister calls.
     */
    private final RemoteListenersManager<IAICVServiceListener> mAICVServiceListenersManager;

    {
        // An instance initializer runs after the superclass constructor and before either
        // constructor body, so the field is set by the time construction returns; the method
        // references capture this instance.
        mAICVServiceListenersManager = new RemoteListenersManager<>(
                this::registerRemoteListener,
                this::unregisterRemoteListener);
    }

    /**
     * Static so the configuration can be obtained without an instance; a new object is built on
     * each call.
     */
    public static ServiceConfiguration getServiceConfiguration() {
        return new ServiceConfiguration(SERVICE_TYPE);
    }

    public AICVServiceManager() {
        // Passes true for isIgnoreRemoteException to the two-argument constructor.
        this(true);
    }

    public AICVServiceManager(boolean isIgnoreRemoteException) {
        // BinderFactory receives the interface class and Stub::asInterface, the function that
        // turns a raw IBinder into an IAICVService.
        super(BinderFactory.create(IAICVService.class, IAICVService.Stub::asInterface),
                isIgnoreRemoteException);
    }

    @Override
    public ServiceConfiguration getConfiguration() {
        // Delegates to the static factory so instance and static lookups are built from the same
        // SERVICE_TYPE.
        return getServiceConfiguration();
    }

    /**
     * Registers a listener for AICV service callbacks. Registered listeners are synced with the
     * service whenever it connects.
     *
     * @param listener a {@link IAICVServiceListener} object to register.
     */
    @Override
    public void registerListener(@NonNull IAICVServiceListener listener) {
        // Registration goes through the listener manager rather than straight to the service; the
        // manager reaches the service through registerRemoteListener.
        mAICVServiceListenersManager.registerListener(listener);
    }

    /**
     * Callback given to the listener manager; a RemoteException from the service is reported
     * through onRemoteException instead of thrown.
     */
    private void registerRemoteListener(@NonNull IAICVServiceListener listener) {
        try {
            getMainService().registerListener(listener);
        } catch (RemoteException e) {
            onRemoteException(e);
        }
    }

    /**
     * Unregisters a listener for AICV service callbacks.
     *
     * @param listener a {@link IAICVServiceListener} object to unregister.
     */
    @Override
    public void unregisterListener(@NonNull IAICVServiceListener listener) {
        mAICVServiceListenersManager.unregisterListener(listener);
    }

    /**
     * Counterpart of registerRemoteListener, used by the listener manager for removals.
     */
    private void unregisterRemoteListener(@NonNull IAICVServiceListener listener) {
        try {
            getMainService().unregisterListener(listener);
        } catch (RemoteException e) {
            onRemoteException(e);
        }
    }

    @Override
    protected void onServiceConnected() {
        // super runs first, so whatever the base class does on connection is in place before the
        // listener manager syncs against the newly connected service.
        super.onServiceConnected();
        mAICVServiceListenersManager.syncListeners();
    }

    @Override
    public void setPersonCounterMode(AICVPersonCounterMode mode) {
        try {
            getMainService().setPersonCounterMode(mode);
        } catch (RemoteException e) {
            onRemoteException(e);
        }
    }

    @Override
    public AICVPersonCounterMode getPersonCounterMode() {
        // After a failed call the getters return DISABLED, 0 or false, so a caller cannot tell a
        // remote failure from a real result with that value.
        try {
            return getMainService().getPersonCounterMode();
        } catch (RemoteException e) {
            onRemoteException(e);
            return AICVPersonCounterMode.DISABLED;
        }
    }

    @Override
    public int getPersonCountAverage() {
        try {
            return getMainService().getPersonCountAverage();
        } catch (RemoteException e) {
            onRemoteException(e);
            return 0;
        }
    }

    @Override
    public int getPersonCountInstant() {
        try {
            return getMainService().getPersonCountInstant();
        } catch (RemoteException e) {
            onRemoteException(e);
            return 0;
        }
    }

    @Override
    public void notifyMainstreamStart() {
        try {
            getMainService().notifyMainstreamStart();
        } catch (RemoteException e) {
            onRemoteException(e);
        }
    }

    @Override
    public void notifyMainstreamStop() {
        try {
            getMainService().notifyMainstreamStop();
        } catch (RemoteException e) {
            onRemoteException(e);
        }
    }

    @Override
    public void setExecutionMode(AICVExecutionMode executionMode) {
        try {
            getMainService().setExecutionMode(executionMode);
        } catch (RemoteException e) {
            onRemoteException(e);
        }
    }

    @Override
    public AICVExecutionMode getExecutionMode() {
        try {
            return getMainService().getExecutionMode();
        } catch (RemoteException e) {
            onRemoteException(e);
            return AICVExecutionMode.DISABLED;
        }
    }

    @Override
    public void pause(@NonNull IBinder token) {
        try {
            getMainService().pause(token);
        } catch (RemoteException e) {
            onRemoteException(e);
        }
    }

    @Override
    public boolean resume(@NonNull IBinder token) {
        // Returns false both when the service returns false and when the remote call fails.
        try {
            return getMainService().resume(token);
        } catch (RemoteException e) {
            onRemoteException(e);
            return false;
        }
    }

    @Override
    public boolean isPaused() {
        try {
            return getMainService().isPaused();
        } catch (RemoteException e) {
            onRemoteException(e);
            return false;
        }
    }

    @Override
    public boolean resumeWithoutToken() {
        try {
            return getMainService().resumeWithoutToken();
        } catch (RemoteException e) {
            onRemoteException(e);
            return false;
        }
    }

    @Override
    public void setVfFrameForTest(@NonNull IpcFrame frame) {
        try {
            getMainService().setVfFrameForTest(frame);
        } catch (RemoteException e) {
            // Unlike the other calls, a failure here is only printed and never passed to
            // onRemoteException.
            e.printStackTrace();
        }
    }

    @Override
    public boolean recordVf(@NonNull String filepath,
                            float fps,
                            float durationSec,
                            @IntRange(from = 0, to = 100) int qualityPercentage) {
        try {
            // The 0..100 range annotation is only checked by lint; the value is passed to the
            // service unchanged, and false is returned if the call fails.
            return getMainService().recordVf(filepath,
                    fps,
                    durationSec,
                    qualityPercentage);
        } catch (RemoteException e) {
            onRemoteException(e);
            return false;
        }
    }
}
