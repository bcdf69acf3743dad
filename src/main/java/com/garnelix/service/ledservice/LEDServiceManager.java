/*
 * Client-side proxy for the led service: it obtains the remote ILEDService through BinderFactory
 * and forwards each ILEDService call to getMainService(), handing any RemoteException to the base
 * class's onRemoteException. The no-argument constructor passes true for isIgnoreRemoteException.
 * It also publishes string constants for pairing actions and a pairing timeout key.
 */
package com.garnelix.service.ledservice;

import android.os.RemoteException;

import androidx.annotation.NonNull;

import com.garnelix.service.baseservice.BaseServiceManager;
import com.garnelix.service.baseservice.binder.BinderFactory;
import com.garnelix.service.configuration.ServiceConfiguration;
import com.garnelix.service.models.led.LedLightId;

public class LEDServiceManager extends BaseServiceManager<ILEDService> implements ILEDService {
    private static final String SERVICE_TYPE = "led";

    /**
     * Each call builds a new configuration with the "led" service type, which getConfiguration
     * also returns.
     */
    static public ServiceConfiguration getServiceConfiguration() {
        return new ServiceConfiguration(SERVICE_TYPE);
    }

    public LEDServiceManager() {
        this(true);
    }

    public LEDServiceManager(boolean isIgnoreRemoteException) {
        super(BinderFactory.create(ILEDService.class, (ILEDService.Stub::asInterface)), isIgnoreRemoteException);
    }

    @Override
    public ServiceConfiguration getConfiguration() {
        return getServiceConfiguration();
    }

    @Override
    public void setLight(@NonNull LedLightId lightId) {
        try {
            getMainService().setLight(lightId);
        } catch (RemoteException e) {
            // The exception is not rethrown here; what follows depends on onRemoteException and
            // the isIgnoreRemoteException flag given to the base class.
            onRemoteException(e);
        }
    }

    @Override
    public void setCustomLight(int color, int stepTime, boolean isBreathing) {
        try {
            getMainService().setCustomLight(color, stepTime, isBreathing);
        } catch (RemoteException e) {
            onRemoteException(e);
        }
    }

    @Override
    public void unsetLight(@NonNull LedLightId lightId) {
        try {
            getMainService().unsetLight(lightId);
        } catch (RemoteException e) {
            onRemoteException(e);
        }
    }

    /**
     * Public string constants for use by other components; nothing in this class reads them.
     */
    public static final String ACTION_PAIRING_STARTED = "com.garnelix.service.ledservice.ACTION_PAIRING_STARTED";
    public static final String ACTION_PAIRING_SUCCEDED = "com.garnelix.service.ledservice.ACTION_PAIRING_SUCCEDED";
    public static final String ACTION_PAIRING_FAILED = "com.garnelix.service.ledservice.ACTION_PAIRING_FAILED";
    public static final String ACTION_PAIRING_STOPPED = "com.garnelix.service.ledservice.ACTION_PAIRING_STOPPED";
    public static final String PAIRING_TIMEOUT_SEC = "com.garnelix.service.ledservice.PAIRING_TIMEOUT_SEC";
}
