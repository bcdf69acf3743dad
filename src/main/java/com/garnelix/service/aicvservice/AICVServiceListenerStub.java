/*
 * Gives each AICV listener callback an empty body, so a caller can extend this class and override
 * only the events it needs. As a Stub subclass, each instance is a local Binder that can be handed
 * to the service's registerListener.
 */
package com.garnelix.service.aicvservice;

import android.os.RemoteException;

import com.garnelix.service.models.aicv.AICVExecutionMode;
import com.garnelix.service.models.aicv.AICVPersonCounterMode;

public class AICVServiceListenerStub extends IAICVServiceListener.Stub {
    @Override
    public void onPersonCounterModeChanged(AICVPersonCounterMode mode) throws RemoteException {

    }

    @Override
    public void onPersonAverageCounterUpdated(int averagePeopleCount) throws RemoteException {

    }

    @Override
    public void onPersonInstantCounterUpdated(int personCount) throws RemoteException {

    }

    @Override
    public void onExecutionModeChanged(AICVExecutionMode mode) throws RemoteException {

    }

    @Override
    public void onVfRecordingCompleted(int status) throws RemoteException {

    }
}
