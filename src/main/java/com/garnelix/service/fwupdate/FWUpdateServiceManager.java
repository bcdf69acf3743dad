/*
 * Client-side proxy for the firmware update service: each IFWUpdateService call is passed
 * unchanged to the binder object from getMainService(), which the base class obtains through the
 * BinderFactory set up in the constructor. A RemoteException from any call goes to
 * onRemoteException, and if that returns, the method falls back to a fixed value: null for strings
 * and objects, FWUpdateReturnCode.Failed for commands, 0 for the period, and an empty string for
 * the two OTA getters. Listener registration is not sent straight to the service. It is kept in a
 * RemoteListenersManager, which reaches the service only through the two private register and
 * unregister methods and is synced from onServiceConnected.
 */
package com.garnelix.service.fwupdate;

import android.os.RemoteException;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garnelix.service.baseservice.BaseServiceManager;
import com.garnelix.service.baseservice.RemoteListenersManager;
import com.garnelix.service.baseservice.binder.BinderFactory;
import com.garnelix.service.configuration.ServiceConfiguration;
import com.garnelix.service.models.update.FWUpdateGlobalState;
import com.garnelix.service.models.update.FWUpdateReturnCode;
import com.garnelix.service.models.update.FWUpdateSubsystem;
import com.garnelix.service.models.update.ScheduledUpdateConfiguration;

/**
 * Extends the base manager typed to IFWUpdateService and also implements that interface, so
 * callers get the same methods as the remote service but none of them throws the checked
 * RemoteException.
 */
public class FWUpdateServiceManager extends BaseServiceManager<IFWUpdateService> implements IFWUpdateService {
    /**
     * The service type string is the only input to the shared configuration below, so changing it
     * changes the configuration every manager reports.
     */
    private static final String SERVICE_TYPE = "fwupd";
    /**
     * One configuration instance is shared by all managers; both the static
     * getServiceConfiguration and the instance getConfiguration return this same object.
     */
    public static ServiceConfiguration FW_SERVICE_CONFIG = new ServiceConfiguration(SERVICE_TYPE);

    public static ServiceConfiguration getServiceConfiguration() {
        return FW_SERVICE_CONFIG;
    }
    /**
     * Holds the listeners registered by local callers and is built with references to
     * registerRemoteListener and unregisterRemoteListener, its only ways to reach the remote
     * service.
     */
    private final RemoteListenersManager<IFWUpdateListener> mIFWUpdateListenersManager =
            new RemoteListenersManager<>(this::registerRemoteListener, this::unregisterRemoteListener);

    /**
     * Defaults isIgnoreRemoteException to true; the base class decides what the flag does.
     */
    public FWUpdateServiceManager() {
        this(true);
    }

    public FWUpdateServiceManager(boolean isIgnoreRemoteException) {
        // BinderFactory gets the interface class and the generated Stub.asInterface converter, so
        // the base class can turn a connected binder into an IFWUpdateService proxy.
        super(BinderFactory.create(IFWUpdateService.class, IFWUpdateService.Stub::asInterface), isIgnoreRemoteException);
    }

    @Override
    public ServiceConfiguration getConfiguration() {
        return FW_SERVICE_CONFIG;
    }

    @Override
    public String getVersion(boolean next) {
        // The next flag is passed through as is; null comes back both when the service returns
        // null and when the call fails, so callers cannot tell the two apart.
        try {
            return getMainService().getVersion(next);
        } catch (RemoteException e) {
            onRemoteException(e);
        }

        return null;
    }

    @Override
    public String getCollabOSVersion(boolean next) {
        try {
            return getMainService().getCollabOSVersion(next);
        } catch (RemoteException e) {
            onRemoteException(e);
        }

        return null;
    }

    @Override
    public String getVersionName(boolean next) {
        try {
            return getMainService().getVersionName(next);
        } catch (RemoteException e) {
            onRemoteException(e);
        }
        return null;
    }

    @Override
    public String getVersionDescription(boolean next) {
        try {
            return getMainService().getVersionDescription(next);
        } catch (RemoteException e) {
            onRemoteException(e);
        }

        return null;
    }

    @Override
    public String getVersionNotesURL(boolean next) {
        try {
            return getMainService().getVersionNotesURL(next);
        } catch (RemoteException e) {
            onRemoteException(e);
        }

        return null;
    }

    @Override
    public FWUpdateGlobalState getCurrentUpdateState() {
        // A null state means either that the service returned none or that the call failed.
        try {
            return getMainService().getCurrentUpdateState();
        } catch (RemoteException e) {
            onRemoteException(e);
        }

        return null;
    }

    @Override
    public FWUpdateReturnCode checkForNewVersion() {
        try {
            return getMainService().checkForNewVersion();
        } catch (RemoteException e) {
            onRemoteException(e);
            // Unlike the version getters, a failure here becomes FWUpdateReturnCode.Failed,
            // returned inside the catch block; this has the same effect as the return after the
            // catch used by the other commands.
            return FWUpdateReturnCode.Failed;
        }
    }

    @Override
    public String getSubsystemCurrentVersion(@NonNull FWUpdateSubsystem subsystem) {
        // The subsystem is annotated @NonNull but is not checked here; it is handed to the remote
        // call as given.
        try {
            return getMainService().getSubsystemCurrentVersion(subsystem);
        } catch (RemoteException e) {
            onRemoteException(e);
            return null;
        }
    }

    @Override
    public String getSubsystemHwVersion(@NonNull FWUpdateSubsystem subsystem) {
        try {
            return getMainService().getSubsystemHwVersion(subsystem);
        } catch (RemoteException e) {
            onRemoteException(e);
            return null;
        }
    }

    @Override
    public FWUpdateReturnCode updateNow(boolean ignoreMeeting, boolean ignoreUserActivity) {
        try {
            // If onRemoteException returns, control falls out of the catch to the Failed return
            // below, so Failed may come from the service itself or from a broken call.
            return getMainService().updateNow(ignoreMeeting, ignoreUserActivity);
        } catch (RemoteException e) {
            onRemoteException(e);
        }

        return FWUpdateReturnCode.Failed;
    }

    @Override
    public FWUpdateReturnCode updateNowOrPostpone(boolean ignoreMeeting, boolean ignoreUserActivity, @Nullable String updateToVersion, boolean forced, int retryWaitMinutes) {
        try {
            // updateToVersion may be null and is forwarded unchanged, as is retryWaitMinutes,
            // which is not range-checked on this side.
            return getMainService().updateNowOrPostpone(ignoreMeeting, ignoreUserActivity, updateToVersion, forced, retryWaitMinutes);
        } catch (RemoteException e) {
            onRemoteException(e);
        }
        return FWUpdateReturnCode.Failed;
    }

    @Override
    public FWUpdateReturnCode updateTo(@NonNull String version, boolean forced, boolean ignoreMeeting, boolean ignoreUserActivity) {
        try {
            return getMainService().updateTo(version, forced, ignoreMeeting, ignoreUserActivity);
        } catch (RemoteException e) {
            onRemoteException(e);
        }
        return FWUpdateReturnCode.Failed;
    }

    @Override
    public FWUpdateReturnCode updateWithZip(@NonNull String filePath, boolean forced, boolean ignoreMeeting, boolean ignoreUserActivity) {
        try {
            return getMainService().updateWithZip(filePath, forced, ignoreMeeting, ignoreUserActivity);
        } catch (RemoteException e) {
            onRemoteException(e);
        }
        return FWUpdateReturnCode.Failed;
    }

    @Override
    public FWUpdateReturnCode setSchedule(@Nullable ScheduledUpdateConfiguration conf) {
        try {
            // A null configuration is allowed by the annotation and passed straight to the
            // service, which decides what null means.
            return getMainService().setSchedule(conf);
        } catch (RemoteException e) {
            onRemoteException(e);
        }
        return FWUpdateReturnCode.Failed;
    }

    @Override
    public ScheduledUpdateConfiguration getSchedule() {
        try {
            return getMainService().getSchedule();
        } catch (RemoteException e) {
            onRemoteException(e);
        }
        return null;
    }

    @Override
    public FWUpdateReturnCode setPeriodicCheckPeriod(int mins) {
        try {
            return getMainService().setPeriodicCheckPeriod(mins);
        } catch (RemoteException e) {
            onRemoteException(e);
        }
        return FWUpdateReturnCode.Failed;
    }

    @Override
    public int getPeriodicCheckPeriod() {
        try {
            return getMainService().getPeriodicCheckPeriod();
        } catch (RemoteException e) {
            onRemoteException(e);
        }
        // On failure this returns 0, which cannot be told apart from a remote period of 0 minutes.
        return 0;
    }

    @Override
    public FWUpdateReturnCode startPeriodicVersionCheck() {
        try {
            return getMainService().startPeriodicVersionCheck();
        } catch (RemoteException e) {
            onRemoteException(e);
        }
        return FWUpdateReturnCode.Failed;
    }

    @Override
    public FWUpdateReturnCode startPeriodicDisasterCheck() {
        try {
            return getMainService().startPeriodicDisasterCheck();
        } catch (RemoteException e) {
            onRemoteException(e);
        }
        return FWUpdateReturnCode.Failed;
    }

    @Override
    public FWUpdateReturnCode startPeriodicRoutineCheck() {
        try {
            return getMainService().startPeriodicRoutineCheck();
        } catch (RemoteException e) {
            onRemoteException(e);
        }
        return FWUpdateReturnCode.Failed;
    }

    @Override
    public void registerListener(@NonNull IFWUpdateListener listener) {
        // Goes to the local listeners manager instead of the service; the manager decides when to
        // call registerRemoteListener.
        mIFWUpdateListenersManager.registerListener(listener);
    }

    /**
     * Called only through the listeners manager; a failed remote registration goes to
     * onRemoteException and is not reported back to the manager.
     */
    private void registerRemoteListener(@NonNull IFWUpdateListener listener){
        try {
            getMainService().registerListener(listener);
        } catch (RemoteException e) {
            onRemoteException(e);
        }
    }

    @Override
    public void unregisterListener(@NonNull IFWUpdateListener listener) {
        mIFWUpdateListenersManager.unregisterListener(listener);
    }

    private void unregisterRemoteListener(@NonNull IFWUpdateListener listener){
        try {
            getMainService().unregisterListener(listener);
        } catch (RemoteException e) {
            onRemoteException(e);
        }
    }

    @Override
    protected void onServiceConnected() {
        // The base class handles the connection first, so the manager's sync runs only once that
        // handling is done, and its register and unregister calls go through getMainService.
        super.onServiceConnected();
        mIFWUpdateListenersManager.syncListeners();
    }

    @Override
    public void setOtaServerUrl(@NonNull String url) {
        try {
            // Void calls return no failure result; the only trace of a failed call is the
            // onRemoteException callback.
            getMainService().setOtaServerUrl(url);
        } catch (RemoteException e) {
            onRemoteException(e);
        }
    }

    @NonNull
    @Override
    public String getOtaServerUrl() {
        try {
            return getMainService().getOtaServerUrl();
        } catch (RemoteException e) {
            onRemoteException(e);
            // An empty string keeps this getter's @NonNull promise when the call fails.
            return "";
        }
    }

    @Override
    public void setOtaChannel(@Nullable String channel) {
        // A null channel is allowed and forwarded as is.
        try {
            getMainService().setOtaChannel(channel);
        } catch (RemoteException e) {
            onRemoteException(e);
        }
    }

    @NonNull
    @Override
    public String getOtaChannel() {
        try {
            return getMainService().getOtaChannel();
        } catch (RemoteException e) {
            onRemoteException(e);
            return "";
        }
    }

    @Override
    public void cleanArtifacts() {
        try {
            getMainService().cleanArtifacts();
        } catch (RemoteException e) {
            onRemoteException(e);
        }
    }

    @Override
    public void setDesiredVersion(@NonNull String version) {
        try {
            getMainService().setDesiredVersion(version);
        } catch (RemoteException e) {
            onRemoteException(e);
        }
    }

    @Override
    public FWUpdateReturnCode checkSystem(boolean recover, boolean allowDownloading) {
        try {
            // Both flags are passed unchanged; Failed is the fallback, as with the other commands.
            return getMainService().checkSystem(recover, allowDownloading);
        } catch (RemoteException e) {
            onRemoteException(e);
        }
        return FWUpdateReturnCode.Failed;
    }

    @Override
    public FWUpdateReturnCode disasterCheckSystem(boolean forced) {
        try {
            return getMainService().disasterCheckSystem(forced);
        } catch (RemoteException e) {
            onRemoteException(e);
        }
        return FWUpdateReturnCode.Failed;
    }

    @Override
    public FWUpdateReturnCode updateWithFile(@NonNull FWUpdateSubsystem subsystem, @NonNull String filePath) {
        try {
            // The subsystem and path are forwarded as given; nothing on this side checks that the
            // file exists.
            return getMainService().updateWithFile(subsystem, filePath);
        } catch (RemoteException e) {
            onRemoteException(e);
        }
        return FWUpdateReturnCode.Failed;
    }
}
