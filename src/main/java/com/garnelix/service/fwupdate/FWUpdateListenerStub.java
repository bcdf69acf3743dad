/*
 * Gives empty bodies for the state, download, job-start, job-progress and job-finish callbacks of
 * the firmware-update listener binder stub. A subclass can then override only the events it cares
 * about. Each body does nothing and throws nothing, so events a subclass leaves alone are dropped
 * when they arrive over binder.
 */
package com.garnelix.service.fwupdate;

import android.os.RemoteException;

import androidx.annotation.NonNull;

import com.garnelix.service.models.update.FWUpdateFlow;
import com.garnelix.service.models.update.FWUpdateGlobalState;
import com.garnelix.service.models.update.UpdateState;

import java.util.List;

public class FWUpdateListenerStub extends IFWUpdateListener.Stub {
    @Override
    public void onStateUpdate(@NonNull FWUpdateFlow updateFlow, @NonNull FWUpdateGlobalState state) throws RemoteException
    {

    }

    @Override
    public void onDownloadProgress(@NonNull FWUpdateFlow updateFlow, float progress) throws RemoteException
    {

    }

    /**
     * The job list arrives as a raw List; its elements are neither checked nor used here.
     */
    @Override
    public void onUpdateStarted(@NonNull FWUpdateFlow updateFlow, @NonNull List updateJobs) throws RemoteException
    {

    }

    @Override
    public void onUpdateProgress(@NonNull FWUpdateFlow updateFlow, int curJobIdx, @NonNull UpdateState updateState, float progress, int globalProgress) throws RemoteException
    {

    }

    @Override
    public void onUpdateFinished(@NonNull FWUpdateFlow updateFlow, @NonNull List updateJobs) throws RemoteException
    {

    }
}
