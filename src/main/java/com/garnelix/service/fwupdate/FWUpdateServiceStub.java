/*
 * Gives each IFWUpdateService method declared here a do-nothing default, so an implementation can
 * override only the calls it needs. Getters and commands return null, including those typed
 * FWUpdateReturnCode, getPeriodicCheckPeriod returns 0, and the void methods have empty bodies. No
 * default throws; the RemoteException clauses only match the interface signatures.
 */
package com.garnelix.service.fwupdate;

import android.os.RemoteException;

import com.garnelix.service.models.update.FWUpdateGlobalState;
import com.garnelix.service.models.update.FWUpdateReturnCode;
import com.garnelix.service.models.update.FWUpdateSubsystem;
import com.garnelix.service.models.update.ScheduledUpdateConfiguration;

/**
 * Because this is an interface, it can be added to a class that already extends another base type,
 * and the listed service methods come already supplied.
 */
public interface FWUpdateServiceStub extends IFWUpdateService {

    @Override
    default String getVersion(boolean next) throws RemoteException {
        return null;
    }

    @Override
    default String getCollabOSVersion(boolean next) throws RemoteException {
        return null;
    }

    @Override
    default String getVersionName(boolean next) throws RemoteException {
        return null;
    }

    @Override
    default String getVersionDescription(boolean next) throws RemoteException {
        return null;
    }

    @Override
    default String getVersionNotesURL(boolean next) throws RemoteException {
        return null;
    }

    @Override
    default FWUpdateGlobalState getCurrentUpdateState() throws RemoteException {
        return null;
    }

    @Override
    default FWUpdateReturnCode checkForNewVersion() throws RemoteException {
        // Returns null, not FWUpdateReturnCode.Failed, so code that compares the result with
        // Failed will not treat a stub call as a failure.
        return null;
    }

    @Override
    default String getSubsystemCurrentVersion(FWUpdateSubsystem subsystem) throws RemoteException {
        return null;
    }

    @Override
    default String getSubsystemHwVersion(FWUpdateSubsystem subsystem) throws RemoteException {
        return null;
    }

    @Override
    default FWUpdateReturnCode updateNow(boolean ignoreMeeting, boolean ignoreUserActivity) throws RemoteException {
        return null;
    }

    @Override
    default FWUpdateReturnCode updateNowOrPostpone(boolean ignoreMeeting, boolean ignoreUserActivity, String updateToVersion, boolean forced, int retryWaitMinutes) throws RemoteException {
        return null;
    }

    @Override
    default FWUpdateReturnCode updateTo(String version, boolean forced, boolean ignoreMeeting, boolean ignoreUserActivity) throws RemoteException {
        return null;
    }

    @Override
    default FWUpdateReturnCode updateWithZip(String filePath, boolean forced, boolean ignoreMeeting, boolean ignoreUserActivity) throws RemoteException {
        return null;
    }

    @Override
    default FWUpdateReturnCode setSchedule(ScheduledUpdateConfiguration conf) throws RemoteException {
        return null;
    }

    @Override
    default ScheduledUpdateConfiguration getSchedule() throws RemoteException {
        return null;
    }

    @Override
    default FWUpdateReturnCode setPeriodicCheckPeriod(int mins) throws RemoteException {
        return null;
    }

    @Override
    default int getPeriodicCheckPeriod() throws RemoteException {
        // Zero is also the value FWUpdateServiceManager falls back to when its remote call fails.
        return 0;
    }

    @Override
    default FWUpdateReturnCode startPeriodicVersionCheck() throws RemoteException {
        return null;
    }

    @Override
    default FWUpdateReturnCode startPeriodicDisasterCheck() throws RemoteException {
        return null;
    }

    @Override
    default FWUpdateReturnCode startPeriodicRoutineCheck() throws RemoteException {
        return null;
    }

    @Override
    default void registerListener(IFWUpdateListener listener) throws RemoteException {

    }

    @Override
    default void unregisterListener(IFWUpdateListener listener) throws RemoteException {

    }

    @Override
    default void setOtaServerUrl(String url) throws RemoteException {

    }

    @Override
    default String getOtaServerUrl() throws RemoteException {
        // Returns null, although FWUpdateServiceManager's version of this getter is @NonNull and
        // falls back to an empty string.
        return null;
    }

    @Override
    default void setOtaChannel(String channel) throws RemoteException {

    }

    @Override
    default String getOtaChannel() throws RemoteException {
        return null;
    }

    @Override
    default void cleanArtifacts() throws RemoteException {

    }

    @Override
    default void setDesiredVersion(String version) throws RemoteException {

    }

    @Override
    default FWUpdateReturnCode checkSystem(boolean recover, boolean allowDownloading) throws RemoteException {
        return null;
    }

    @Override
    default FWUpdateReturnCode disasterCheckSystem(boolean forced) throws RemoteException {
        return null;
    }

    @Override
    default FWUpdateReturnCode updateWithFile(FWUpdateSubsystem subsystem, String filePath) throws RemoteException {
        return null;
    }
}
