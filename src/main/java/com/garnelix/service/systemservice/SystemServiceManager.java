/*
 * Client-side proxy for the system service. bind looks the binder up in ServiceManager by the
 * interface's class name and caches it, and every interface method forwards to that cached
 * reference. This means bind has to succeed before any call. Remote failures are handled in two
 * ways: start and stop print the stack trace and return false. The other methods go through
 * onRemoteException, which counts the failure and either rethrows it or logs it, depending on the
 * constructor flag.
 */
package com.garnelix.service.systemservice;

import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

import androidx.annotation.NonNull;

import com.garnelix.service.baseservice.BaseServiceManager;
import com.garnelix.service.configuration.ServiceConfiguration;
import com.garnelix.service.models.control.SystemServiceType;

/**
 * SystemService Manager class
 */
public class SystemServiceManager implements ISystemService {
    private ISystemService mServiceInterface;
    private final String TAG = "Logi_LSM.lss";
    private boolean mIgnoreException = false;

    public SystemServiceManager() {
    }

    public SystemServiceManager(boolean ignore_remote_exception) {
        mIgnoreException = ignore_remote_exception;
    }

    /**
     * Get SystemService service configuration
     */
    public static ServiceConfiguration getServiceConfiguration() {
        // Builds a new configuration for the "lss" name on each call. Callers such as the restart
        // handler reach the same counters and limits through it by property name.
        return new ServiceConfiguration("lss");
    }

    void onRemoteException(RemoteException e) {
        // The counter is raised before the rethrow decision, so every remote exception routed here
        // is counted, including those that become a RuntimeException.
        getServiceConfiguration().incrementCounter(ServiceConfiguration.NAME_REXCPT);
        if (!mIgnoreException)
            throw new RuntimeException(e);
        else
            Log.e(TAG, "Remote Exception");
    }

    public boolean isReady() {
        return BaseServiceManager.isReadyInterface(mServiceInterface);
    }

    public boolean bind() {
        Log.v(TAG, "bind");
        // A cached interface that is still ready is reused. Otherwise a fresh lookup is made, and
        // bind returns false when no service is registered under that name.
        if (BaseServiceManager.isReadyInterface(mServiceInterface)) {
            return true;
        }
        mServiceInterface = ISystemService.Stub.asInterface(ServiceManager.getService(ISystemService.class.getName()));
        return mServiceInterface != null;
    }

    public void unbind() {
        // Only drops the cached reference, so any later call needs a new successful bind.
        mServiceInterface = null;
    }

    @Override
    public boolean start(@NonNull SystemServiceType type) {
        try {
            return mServiceInterface.start(type);
        } catch (RemoteException e) {
            // Unlike the other methods, start and stop never reach onRemoteException, so their
            // failures are neither counted nor rethrown.
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean stop(@NonNull SystemServiceType type) {
        try {
            return mServiceInterface.stop(type);
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void setInstrumentationMode(boolean enable) {
        try {
            mServiceInterface.setInstrumentationMode(enable);
        } catch (RemoteException e) {
            onRemoteException(e);
        }
    }

    @Override
    public void startFw(ISystemServiceResultListener cb) {
        try {
            mServiceInterface.startFw(cb);
        } catch (RemoteException e) {
            onRemoteException(e);
        }
    }

    @Override
    public void restartFw(ISystemServiceResultListener cb) {
        try {
            mServiceInterface.restartFw(cb);
        } catch (RemoteException e) {
            onRemoteException(e);
        }
    }

    @Override
    public boolean serviceApiInit(@NonNull SystemServiceType type) {
        try {
            return mServiceInterface.serviceApiInit(type);
        } catch (RemoteException e) {
            onRemoteException(e);
            // Reached only when exceptions are ignored, because otherwise onRemoteException
            // throws.
            return false;
        }
    }

    @Override
    public boolean serviceApiStart(SystemServiceType type) {
        try {
            return mServiceInterface.serviceApiStart(type);
        } catch (RemoteException e) {
            onRemoteException(e);
            return false;
        }
    }

    @Override
    public boolean serviceApiStop(@NonNull SystemServiceType type, boolean fw_update) {
        try {
            return mServiceInterface.serviceApiStop(type, fw_update);
        } catch (RemoteException e) {
            onRemoteException(e);
            return false;
        }
    }

    @Override
    public boolean isServiceRunning(@NonNull SystemServiceType type) {
        try {
            return mServiceInterface.isServiceRunning(type);
        } catch (RemoteException e) {
            onRemoteException(e);
            return false;
        }
    }

    @Override
    public IBinder asBinder() {
        // This proxy has no binder of its own; the remote binder is held inside mServiceInterface.
        return null;
    }
}
