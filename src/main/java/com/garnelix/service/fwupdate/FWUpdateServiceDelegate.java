/*
 * Coordinates firmware updates for the device: it builds the network, USB and zip communicators,
 * one update engine per subsystem and the schedule helpers, and hands all of them to a single
 * FWUpdateManager. The public entry points for version checks and updates first check whether a
 * meeting or user activity should block them, cancel any pending resumption and then call the
 * manager. The manager and the USB receiver call back into this object, which records the state
 * and forwards it to the delegate listener, analytics and a dialog controller created only when
 * needed. The expected order is construction, init(), start(), then requests, and finally stop().
 */
package com.garnelix.service.fwupdate;

import android.content.Context;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garnelix.service.baseservice.IBaseServiceListenersNotifier;
import com.garnelix.service.baseservice.ICompletionCallback;
import com.garnelix.service.configuration.ServiceConfiguration;
import com.garnelix.service.fwupdate.analytics.FWUpdateAnalytics;
import com.garnelix.service.fwupdate.analytics.FWUpdateAnalyticsEventType;
import com.garnelix.service.fwupdate.comm.net.NetOTACommunicator;
import com.garnelix.service.fwupdate.comm.usb.IUpdateFileReceiverListener;
import com.garnelix.service.fwupdate.comm.usb.UsbOTACommunicator;
import com.garnelix.service.fwupdate.comm.usb.UsbTransmissionResult;
import com.garnelix.service.fwupdate.comm.usb.state.UsbPushReceiverSM;
import com.garnelix.service.fwupdate.comm.zip.ZipOTACommunicator;
import com.garnelix.service.fwupdate.dump.FWUpdateDumpInfo;
import com.garnelix.service.fwupdate.dump.FWUpdateDumpReader;
import com.garnelix.service.fwupdate.dump.FWUpdateDumpWriter;
import com.garnelix.service.fwupdate.engine.LogiAndroidUpdateEngine;
import com.garnelix.service.fwupdate.engine.LogiApplicationUpdateEngine;
import com.garnelix.service.fwupdate.engine.LogiAudioUpdateEngine;
import com.garnelix.service.fwupdate.engine.LogiSTMUpdateEngine;
import com.garnelix.service.fwupdate.engine.LogiTapMcuUpdateEngine;
import com.garnelix.service.fwupdate.engine.LogiUpdateEngineDecorator;
import com.garnelix.service.fwupdate.manager.FWUpdateManager;
import com.garnelix.service.fwupdate.manifest.FWManifest;
import com.garnelix.service.fwupdate.manifest.FWVersion;
import com.garnelix.service.fwupdate.schedule.FWPeriodicCheckManager;
import com.garnelix.service.fwupdate.schedule.FWScheduleConstants;
import com.garnelix.service.fwupdate.schedule.FWScheduleUpdateBlocker;
import com.garnelix.service.fwupdate.schedule.FWScheduleUpdateManager;
import com.garnelix.service.fwupdate.utils.CurrentTime;
import com.garnelix.service.fwupdate.utils.FWImagesStorage;
import com.garnelix.service.fwupdate.utils.FWShellUpdateUtil;
import com.garnelix.service.fwupdate.utils.FWTestsUtil;
import com.garnelix.service.fwupdate.utils.FWUpdateStatesTracker;
import com.garnelix.service.fwupdate.utils.FWVersionsUtil;
import com.garnelix.service.models.control.RebootReason;
import com.garnelix.service.models.control.ServicesStopReason;
import com.garnelix.service.models.update.FWUpdateFlow;
import com.garnelix.service.models.update.FWUpdateGlobalState;
import com.garnelix.service.models.update.FWUpdateJobDescription;
import com.garnelix.service.models.update.FWUpdateReturnCode;
import com.garnelix.service.models.update.FWUpdateSource;
import com.garnelix.service.models.update.FWUpdateSubsystem;
import com.garnelix.service.models.update.ScheduledUpdateConfiguration;
import com.garnelix.service.models.update.UpdateState;
import com.garnelix.service.ui.dialog.DialogType;
import com.garnelix.service.utils.ServiceUtils;
import com.garnelix.service.utils.analytics.AnalyticsManager;
import com.garnelix.service.utils.log.Logger;
import com.garnelix.service.utils.log.LoggerManager;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public class FWUpdateServiceDelegate implements FWUpdateManager.IFWUpdateManagerListener, IUpdateFileReceiverListener, CurrentTime {
    /**
     * One tag serves both the plain Log calls and the traced logger, so all output from this class
     * can be filtered together.
     */
    private static final String TAG = "Logi_FWUPDS_" + FWUpdateServiceDelegate.class.getSimpleName();
    private static final Logger LOGGER = LoggerManager.getDefault().getLogger(TAG);

    /**
     * Fallback returned by getOtaServerUrl while the "ota-server-url" property has no stored
     * value.
     */
    private static final String DEFAULT_OTA_SERVER_URL = "ota-updates.example";

    /**
     * Upper bound on how long onRequestServicesStop blocks while waiting for other services to
     * stop: 5 seconds, which is 5000 ms.
     */
    private static final long SERVICES_STOP_MAX_WAIT_MILLIS = TimeUnit.SECONDS.toMillis(5);

    /**
     * Callbacks to the owning service. They mostly mirror the manager callbacks, but
     * onUpdateProgress adds the overall percentage and onDownloadProgress leaves out the version.
     */
    public interface IFWUpdateServiceDelegateListener {
        void onUpdateStarted(FWUpdateFlow updateFlow, List<FWUpdateJobDescription> updateJobs);
        void onUpdateProgress(FWUpdateFlow updateFlow, int index, UpdateState state, float progress, int totalProgress);
        void onUpdateFinished(FWUpdateFlow updateFlow, List<FWUpdateJobDescription> updateJobs);
        void onStateUpdate(FWUpdateFlow updateFlow, @NonNull FWUpdateGlobalState state);
        void onDownloadProgress(FWUpdateFlow updateFlow, float progress);
    }

    /**
     * Read once when the class loads. The constructor registers an STM_ZF engine only when this is
     * true and the device is not an NXP dev kit.
     */
    public static final boolean IS_STM_ZF_AVAILABLE = ServiceConfiguration.isStmZFAvailable();

    /**
     * Last state passed through onStateUpdate, starting at Idle. The USB callbacks send their
     * states straight to the delegate listener, so they never change this value.
     */
    private final AtomicReference<FWUpdateGlobalState> mCurrentUpdateState =
            new AtomicReference<>(FWUpdateGlobalState.Idle);

    /**
     * Subsystem to engine map, filled only in the constructor. Which keys exist depends on the
     * device, so lookups may return null.
     */
    private final HashMap<FWUpdateSubsystem, LogiUpdateEngineDecorator> mEngines = new HashMap<>();
    /**
     * Version of the update in progress. onUpdateStarted sets it, and terminal or dialog-hiding
     * states take and clear it with getAndSet(null).
     */
    private final AtomicReference<String> mUpdateVersion = new AtomicReference<>();

    @NonNull private final IFWUpdateServiceDelegateListener mDelegateListener;
    @NonNull private final IBaseServiceListenersNotifier mBaseServiceListenersNotifier;
    @NonNull private final FWUpdateAnalytics mAnalyticsManager;
    @NonNull private final ServiceConfiguration mServiceConfiguration;
    @NonNull private final NetOTACommunicator mNetOTACommunicator;
    @NonNull private final UsbOTACommunicator mUsbOTACommunicator;
    @NonNull private final ZipOTACommunicator mZipOTACommunicator;
    @NonNull private final FWScheduleUpdateManager mScheduleUpdateManager;
    @NonNull private final FWPeriodicCheckManager mPeriodicCheckManager;
    @NonNull private final FWScheduleUpdateBlocker mScheduleUpdateLocker;
    @NonNull private final FWUpdateManager mUpdateManager;
    @NonNull private final Context mContext;

    /**
     * Outcome of the last USB push. onUsbTransmissionFinished records it,
     * onUsbConnectionUninitialized acts on it, and every error or new-connection path resets it to
     * null.
     */
    @Nullable private UsbTransmissionResult mUsbTransmissionResult;
    /**
     * Created on first need by showDialog or updateWithFile, and dropped by hideDialog, so each
     * dialog sequence may get a new controller.
     */
    @Nullable private FWUpdateDlgController mDlgController;
    /**
     * Per-job progress aggregate. It is non-null only between onUpdateStarted and
     * onUpdateFinished, and onUpdateProgress relies on that.
     */
    @Nullable private FWUpdateProgress mUpdateProgress;
    /**
     * Present only for a non-recovery update that has started. The Idle state erases its info and
     * clears it.
     */
    @Nullable private FWUpdateDumpWriter mUpdateDumpWriter;
    /**
     * Set by start() only when stored dump info was found, and cleared by cancelDumpReader.
     */
    @Nullable private FWUpdateDumpReader mUpdateDumpReader;

    /**
     * The communicators are created before the manager so they can be attached to it, and the
     * manager gets this object as its listener. Engines are added to the manager only after the
     * map is complete. The three scheduling helpers also receive this object as their owner and as
     * their CurrentTime source.
     */
    FWUpdateServiceDelegate(
            @NonNull Context context,
            @NonNull ServiceConfiguration serviceConfiguration,
            @NonNull IFWUpdateServiceDelegateListener delegateListener,
            @NonNull IBaseServiceListenersNotifier baseServiceListenersNotifier,
            @NonNull AnalyticsManager analyticsManager) {

        mServiceConfiguration = serviceConfiguration;
        mContext = context;
        mDelegateListener = delegateListener;
        mBaseServiceListenersNotifier = baseServiceListenersNotifier;
        mAnalyticsManager = new FWUpdateAnalytics(analyticsManager);

        mNetOTACommunicator = new NetOTACommunicator(context, mServiceConfiguration, mAnalyticsManager);
        // Passing this as the receiver listener routes every USB push callback to the onUsb*
        // methods below.
        mUsbOTACommunicator = new UsbOTACommunicator(context, this);
        mZipOTACommunicator = new ZipOTACommunicator(context);

        mUpdateManager = new FWUpdateManager(context, serviceConfiguration, mAnalyticsManager);
        mUpdateManager.setNetCommunicator(mNetOTACommunicator);
        mUpdateManager.setUsbCommunicator(mUsbOTACommunicator);
        mUpdateManager.setZipCommunicator(mZipOTACommunicator);
        mUpdateManager.setListener(this);

        LogiAndroidUpdateEngine ueAndroid = new LogiAndroidUpdateEngine();
        LogiAudioUpdateEngine ueAudio = new LogiAudioUpdateEngine(context);
        LogiSTMUpdateEngine ueStm = new LogiSTMUpdateEngine();
        LogiApplicationUpdateEngine ueApp = new LogiApplicationUpdateEngine(mContext);
        LogiTapMcuUpdateEngine ueTapMcu = new LogiTapMcuUpdateEngine(mContext);

        // The Android, Application and TAP_MCU engines are registered on every device. The null
        // third argument gives them no extra qualifier, unlike the STM entries.
        mEngines.put(FWUpdateSubsystem.Android, LogiUpdateEngineDecorator.create(FWUpdateSubsystem.Android, ueAndroid, null));
        mEngines.put(FWUpdateSubsystem.Application, LogiUpdateEngineDecorator.create(FWUpdateSubsystem.Application, ueApp, null));
        mEngines.put(FWUpdateSubsystem.TAP_MCU, LogiUpdateEngineDecorator.create(FWUpdateSubsystem.TAP_MCU, ueTapMcu, null));
        // On an NXP dev kit the Audio and STM subsystems get no entry, so the version getters and
        // updateWithFile find no engine for them.
        if (!ServiceConfiguration.isNxpDevKit()) {
            mEngines.put(FWUpdateSubsystem.Audio, LogiUpdateEngineDecorator.create(FWUpdateSubsystem.Audio, ueAudio, null));
            // HK, PT and, when available, ZF all wrap the same LogiSTMUpdateEngine instance and
            // differ only in the string passed to the decorator.
            mEngines.put(FWUpdateSubsystem.STM_HK, LogiUpdateEngineDecorator.create(FWUpdateSubsystem.STM_HK, ueStm, "HK"));
            mEngines.put(FWUpdateSubsystem.STM_PT, LogiUpdateEngineDecorator.create(FWUpdateSubsystem.STM_PT, ueStm, "PT"));
            if (IS_STM_ZF_AVAILABLE) {
                mEngines.put(FWUpdateSubsystem.STM_ZF, LogiUpdateEngineDecorator.create(FWUpdateSubsystem.STM_ZF, ueStm, "ZF"));
            }
        }
        // HashMap iteration order is unspecified, so engines reach the manager, and later init(),
        // in no fixed subsystem order.
        for (LogiUpdateEngineDecorator engine : mEngines.values()) {
            mUpdateManager.addUpdateEngine(engine);
        }

        mScheduleUpdateLocker = new FWScheduleUpdateBlocker(this, serviceConfiguration, context, mAnalyticsManager);
        mScheduleUpdateManager = new FWScheduleUpdateManager(this, serviceConfiguration, context);
        mPeriodicCheckManager = new FWPeriodicCheckManager(this, serviceConfiguration, context);

        // Tracked states are cleared when the delegate is built, so the tracker reflects only this
        // instance's flows.
        FWUpdateStatesTracker.clearCurrentStates();
    }

    /**
     * Prepares the image folder first and then each engine. It returns false at the first failure,
     * which leaves any engines not yet reached uninitialised, and returns true only when the
     * folder and every registered engine succeed.
     */
    public boolean init() {
        boolean isInitialized = FWImagesStorage.initFolder();
        if (!isInitialized) {
            Log.e(TAG, "Failed to create folder for fw images");
            return false;
        }
        for (LogiUpdateEngineDecorator engine : mEngines.values()) {
            isInitialized = engine.init();
            if (!isInitialized) {
                return false;
            }
        }
        return true;
    }

    /**
     * Applies the current USB mode at once and then subscribes to later changes, so no mode is
     * missed between the two. It then publishes versions and resumes any dumped update. Because &&
     * short-circuits, the periodic check manager is not started when the schedule manager's
     * onStart returns false.
     */
    public boolean start(@NonNull FWUpdateModeListener modeListener) {
        onDeviceModeChanged(modeListener.isDeviceModeWithUsbConnected());
        modeListener.setUsbConnectionListener(this::onDeviceModeChanged);

        // The engines are passed as a copy of the map. The callback sends the current version, the
        // next version and the per-subsystem versions to analytics.
        FWVersionsUtil.dumpVersionsIntoSystemProperties(new HashMap<>(mEngines),
                subsystemVersions -> mAnalyticsManager.sendVersions(
                    getVersion(false),
                    getVersion(true),
                    subsystemVersions
                ));

        // A non-null result means update info was stored earlier. A reader is kept for it so that
        // stop() or a new update request can cancel the postponed resumption.
        FWUpdateDumpInfo updateDumpInfo = FWUpdateDumpReader.readDumpInfo(mServiceConfiguration);
        if (updateDumpInfo != null) {
            mUpdateDumpReader = new FWUpdateDumpReader(this, mServiceConfiguration, updateDumpInfo);
            mUpdateDumpReader.postponeDumpedUpdate();
        }

        return mScheduleUpdateManager.onStart() && mPeriodicCheckManager.onStart();
    }

    /**
     * Cancels everything that could start work later: the postponed retry, scheduled and periodic
     * jobs, the manager itself and any dumped update waiting to resume.
     */
    public void stop() {
        mScheduleUpdateLocker.cancelPostponedUpdate();
        mScheduleUpdateManager.cancelScheduledJobs();
        mPeriodicCheckManager.cancelScheduledJobs();
        mUpdateManager.stop();

        cancelDumpReader();
    }

    /**
     * Nulling the field after cancelling makes repeated calls no-ops; stop() and every update
     * entry point call this.
     */
    private void cancelDumpReader() {
        if (mUpdateDumpReader != null) {
            mUpdateDumpReader.cancelPostponedUpdate();
            mUpdateDumpReader = null;
        }
    }

    public FWUpdateReturnCode checkForNewVersion() {
        return checkForNewVersion(false);
    }

    /**
     * The server URL is reapplied from configuration before each check, so a changed property
     * takes effect without a restart. The manager receives a null source and the schedule flag,
     * and analytics records the resulting code.
     */
    public FWUpdateReturnCode checkForNewVersion(boolean fromSchedule) {
        LOGGER.traceMethodCall("periodic", fromSchedule);

        mNetOTACommunicator.setOtaServerUrl(getOtaServerUrl());
        FWUpdateReturnCode returnCode = mUpdateManager.checkFW(null, fromSchedule);

        mAnalyticsManager.sendCheckForNewVersion(returnCode);
        return returnCode;
    }

    /**
     * Manual entry point: it forwards with scheduleOrPeriodic set to false.
     */
    public FWUpdateReturnCode updateTo(
            String version, boolean force, boolean ignoreMeeting, boolean ignoreActive) {
        return updateTo(version, force, ignoreMeeting, ignoreActive, /*scheduleOrPeriodic:*/ false);
    }

    public FWUpdateReturnCode updateTo(
            String version, boolean force, boolean ignoreMeeting, boolean ignoreActive, boolean scheduleOrPeriodic) {
        FWUpdateReturnCode returnCode =
                doUpdateTo(version, force, ignoreMeeting, ignoreActive, scheduleOrPeriodic);
        mAnalyticsManager.sendUpdateTo(returnCode, force, ignoreMeeting, ignoreActive);
        return returnCode;
    }

    /**
     * force skips both blocking checks; otherwise each ignore flag skips only its own check. The
     * meeting check runs first. Example: force=false, a meeting and user activity both active,
     * ignoreMeeting=true, ignoreActive=false gives BlockedByUserActivity.
     */
    private FWUpdateReturnCode doUpdateTo(
            String version, boolean force, boolean ignoreMeeting, boolean ignoreActive, boolean scheduleOrPeriodic) {
        LOGGER.traceMethodCall("version", version,
                "forced", force,
                "ignoreMeeting", ignoreMeeting,
                "ignoreUserActivity", ignoreActive,
                "scheduled", scheduleOrPeriodic);

        if (!force && mScheduleUpdateLocker.isMeetingActive() && !ignoreMeeting) {
            return FWUpdateReturnCode.BlockedByMeeting;
        }
        if (!force && mScheduleUpdateLocker.isActiveUser() && !ignoreActive) {
            return FWUpdateReturnCode.BlockedByUserActivity;
        }

        // Once the request passes the checks, any pending dumped or postponed update is cancelled
        // before the manager is asked to update.
        cancelDumpReader();
        mScheduleUpdateLocker.cancelPostponedUpdate();
        mNetOTACommunicator.setOtaServerUrl(getOtaServerUrl());

        return mUpdateManager.updateNow(version, force, scheduleOrPeriodic);
    }

    /**
     * Manual entry point: it forwards with scheduleOrPeriodic set to false.
     */
    public FWUpdateReturnCode updateNow(boolean ignoreMeeting, boolean ignoreActive) {
        return updateNow(ignoreMeeting, ignoreActive, /*scheduleOrPeriodic:*/ false);
    }

    public FWUpdateReturnCode updateNow(boolean ignoreMeeting, boolean ignoreActive,
                                        boolean scheduleOrPeriodic) {
        FWUpdateReturnCode returnCode =
                doUpdateNow(ignoreMeeting, ignoreActive, scheduleOrPeriodic);
        mAnalyticsManager.sendUpdateNow(returnCode, ignoreMeeting, ignoreActive);
        return returnCode;
    }

    /**
     * Unlike doUpdateTo there is no force flag, so only the two ignore flags can get past an
     * active meeting or user activity.
     */
    private FWUpdateReturnCode doUpdateNow(boolean ignoreMeeting, boolean ignoreActive,
                                           boolean scheduleOrPeriodic) {
        LOGGER.traceMethodCall("ignoreMeeting", ignoreMeeting,
                "ignoreUserActivity", ignoreActive,
                "scheduled", scheduleOrPeriodic);

        if (mScheduleUpdateLocker.isMeetingActive() && !ignoreMeeting) {
            return FWUpdateReturnCode.BlockedByMeeting;
        }
        if (mScheduleUpdateLocker.isActiveUser() && !ignoreActive) {
            return FWUpdateReturnCode.BlockedByUserActivity;
        }

        cancelDumpReader();
        mScheduleUpdateLocker.cancelPostponedUpdate();
        mNetOTACommunicator.setOtaServerUrl(getOtaServerUrl());

        return mUpdateManager.updateNow(scheduleOrPeriodic);
    }

    /**
     * Scheduled entry point. Analytics records the final code of the combined attempt-or-postpone
     * decision.
     */
    public FWUpdateReturnCode updateNowOrPostpone(boolean ignoreMeeting, boolean ignoreUserActivity,
            @Nullable String updateToVersion, boolean forced,
            int retryWaitMinutes) {

        FWUpdateReturnCode returnCode =
                doUpdateNowOrPostpone(ignoreMeeting, ignoreUserActivity, updateToVersion, forced, retryWaitMinutes);
        mAnalyticsManager.sendUpdateNowOrPostpone(returnCode, ignoreMeeting, ignoreUserActivity);
        return returnCode;
    }

    private FWUpdateReturnCode doUpdateNowOrPostpone(boolean ignoreMeeting, boolean ignoreUserActivity,
            @Nullable String updateToVersion, boolean forced,
            int retryWaitMinutes) {

        LOGGER.traceMethodCall("ignoreMeeting", ignoreMeeting,
                "ignoreUserActivity", ignoreUserActivity,
                "updateToVersion", updateToVersion,
                "forced", forced,
                "retryWaitMinutes", retryWaitMinutes);

        // Without a connection no update is attempted. The update is postponed with the same
        // arguments, SchedulePostponed goes through this.onStateUpdate so the stored state changes
        // too, and NoInternet is returned.
        if (!mNetOTACommunicator.isConnectionAvailable()) {
            Log.d(TAG, "No Internet connection. Postponing Scheduled Update.");
            mScheduleUpdateLocker.postponeUpdate(ignoreMeeting, ignoreUserActivity, true, updateToVersion, forced, retryWaitMinutes);

            mAnalyticsManager.sendPostponeUpdate(FWUpdateReturnCode.NoInternet.name());
            onStateUpdate(FWUpdateFlow.ScheduledNewVersionUpdating,
                    FWUpdateGlobalState.SchedulePostponed);
            return FWUpdateReturnCode.NoInternet;
        }

        // A null or empty version means update to the latest; otherwise target that version. Both
        // calls go through the public wrappers with scheduled set to true, so their own analytics
        // event is sent in addition to this method's.
        FWUpdateReturnCode result = ServiceUtils.isStringEmpty(updateToVersion)
            ? updateNow(ignoreMeeting, ignoreUserActivity, /* scheduled */ true)
            : updateTo(updateToVersion, forced, ignoreMeeting, ignoreUserActivity, /* scheduled */ true);

        // Only the two blocking codes lead to a postponed retry with the original arguments. Any
        // other failure is reported below as ScheduleFailed and is not retried here.
        if (result == FWUpdateReturnCode.BlockedByMeeting || result == FWUpdateReturnCode.BlockedByUserActivity) {
            Log.d(TAG, "Update blocked: " + result + ". Postponing Scheduled Update.");
            mScheduleUpdateLocker.postponeUpdate(ignoreMeeting, ignoreUserActivity, true,
                updateToVersion, forced, retryWaitMinutes);

            mAnalyticsManager.sendPostponeUpdate(result.name());
            onStateUpdate(FWUpdateFlow.ScheduledNewVersionUpdating, FWUpdateGlobalState.SchedulePostponed);
            return result;
        }

        // OK maps to ScheduleStarted and every other code maps to ScheduleFailed; for example, a
        // manager error code reports ScheduleFailed and that code is returned.
        onStateUpdate(FWUpdateFlow.ScheduledNewVersionUpdating, result == FWUpdateReturnCode.OK
                ? FWUpdateGlobalState.ScheduleStarted : FWUpdateGlobalState.ScheduleFailed);
        return result;
    }

    /**
     * Uses the same checks as updateTo, but the image comes from a local zip, so no server URL is
     * set. The manager both checks and updates from the ZIP_FILE source, and no analytics event is
     * sent here.
     */
    public FWUpdateReturnCode updateWithZip(String zipFilePath, boolean forced, boolean ignoreMeeting,
                                            boolean ignoreActiveUser) {
        LOGGER.traceMethodCall("filePath", zipFilePath,
                "forced", forced,
                "ignoreMeeting", ignoreMeeting,
                "ignoreUserActivity", ignoreActiveUser);

        if (!forced && mScheduleUpdateLocker.isMeetingActive() && !ignoreMeeting) {
            return FWUpdateReturnCode.BlockedByMeeting;
        }
        if (!forced && mScheduleUpdateLocker.isActiveUser() && !ignoreActiveUser) {
            return FWUpdateReturnCode.BlockedByUserActivity;
        }

        cancelDumpReader();
        mScheduleUpdateLocker.cancelPostponedUpdate();
        mZipOTACommunicator.setUpdateZip(new File(zipFilePath));

        return mUpdateManager.checkFWAndUpdate(FWUpdateSource.ZIP_FILE, forced);
    }

    /**
     * A null or empty URL is rejected and only logged. Otherwise the value is stored in
     * configuration, so getOtaServerUrl returns it later, and it is also applied to the
     * communicator at once.
     */
    public void setOtaServerUrl(String newUrl) {
        if (TextUtils.isEmpty(newUrl)) {
            Log.e(TAG, "setOtaServerUrl: url is invalid: '" + newUrl + "'");
            return;
        }
        mServiceConfiguration.setPropertyString("ota-server-url", newUrl);
        mNetOTACommunicator.setOtaServerUrl(newUrl);
        mAnalyticsManager.sendSetOtaUrl(newUrl);
    }

    @NonNull
    String getOtaServerUrl() {
        return mServiceConfiguration.getPropertyString("ota-server-url", DEFAULT_OTA_SERVER_URL);
    }

    /**
     * The channel is not validated, and a null value is passed to configuration, the communicator
     * and analytics as it is.
     */
    public void setOtaChannel(@Nullable String channel) {
        mServiceConfiguration.setPropertyString("ota.channel", channel);
        mNetOTACommunicator.setOtaChannel(channel);
        mAnalyticsManager.sendSetOtaChannel(channel);
    }

    @NonNull
    String getOtaChannel() {
        return mServiceConfiguration.getPropertyString("ota.channel", "");
    }

    /**
     * With next false the manager's current manifest version is returned; with next true the
     * version comes from the next manifest and is null when there is none.
     */
    @Nullable
    public String getVersion(boolean next) {
        if (!next) {
            return mUpdateManager.getCurrentManifestVersion();
        } else {
            FWManifest manifest = mUpdateManager.getNextManifest();
            return manifest != null ? manifest.ver : null;
        }
    }

    public String getCollabOSVersion(boolean next) {
        return mUpdateManager.getCollabOSVersion(next);
    }

    /**
     * Same current-or-next manifest choice as the two getters below. Each returns null when the
     * chosen manifest is absent.
     */
    String getVersionName(boolean next) {
        FWManifest manifest = next ? mUpdateManager.getNextManifest() : mUpdateManager.getCurrentManifest();
        return manifest != null ? manifest.name : null;
    }

    String getVersionDescription(boolean next) {
        FWManifest manifest = next ? mUpdateManager.getNextManifest() : mUpdateManager.getCurrentManifest();
        return manifest != null ? manifest.description : null;
    }

    String getVersionNotesURL(boolean next) {
        FWManifest manifest = next ? mUpdateManager.getNextManifest() : mUpdateManager.getCurrentManifest();
        return manifest != null ? manifest.release_notes_url : null;
    }

    /**
     * Returns the last state recorded by onStateUpdate, or Idle if none has been recorded yet.
     */
    FWUpdateGlobalState getCurrentUpdateState() {
        FWUpdateGlobalState res = mCurrentUpdateState.get();
        Log.d(TAG, "getCurrentUpdateState: " + res);

        return res;
    }

    /**
     * Returns null, with an error log, for a null subsystem or one that has no engine on this
     * device, such as Audio on an NXP dev kit.
     */
    @Nullable
    public String getSubsystemCurrentVersion(@Nullable FWUpdateSubsystem subsystem) {
        if (subsystem == null) {
            Log.e(TAG, "getSubsystemCurrentVersion: subsystem is null");
            return null;
        }

        LogiUpdateEngineDecorator updateEngine = mEngines.get(subsystem);
        if (updateEngine == null) {
            Log.e(TAG, "There is no Update Engine for: " + subsystem);
            return null;
        }

        String res = updateEngine.getVersion();
        Log.d(TAG, "getSubsystemCurrentVersion: " + res);

        return res;
    }

    /**
     * Same null and missing-engine handling as getSubsystemCurrentVersion, but it asks the engine
     * for the hardware version.
     */
    @Nullable
    public String getSubsystemHwVersion(@Nullable FWUpdateSubsystem subsystem) {
        if (subsystem == null) {
            Log.e(TAG, "getSubsystemHwVersion: subsystem is null");
            return null;
        }

        LogiUpdateEngineDecorator updateEngine = mEngines.get(subsystem);
        if (updateEngine == null) {
            Log.e(TAG, "There is no Update Engine for: " + subsystem);
            return null;
        }

        String res = updateEngine.getHwVersion();
        Log.d(TAG, "getSubsystemHwVersion: " + res);

        return res;
    }

    /**
     * The manager is stopped before its manifests and cached images are removed. The version is
     * then reset to null and any file received over USB is deleted.
     */
    void cleanArtifacts() {
        Log.d(TAG, "cleanArtifacts, clean manifest and images");
        mUpdateManager.stop();
        mUpdateManager.removeManifestsSafely();
        mUpdateManager.setCurrentManifestVersionSafely(null);
        mUpdateManager.cleanCachedImages(null);
        UsbPushReceiverSM.deleteUpdateFile();
        mAnalyticsManager.sendCleanArtifacts();
    }

    /**
     * A version that fails FWVersion.verifyVersion is only logged; the current manifest version
     * stays unchanged and no analytics event is sent.
     */
    void setDesiredVersion(String version) {
        if (!FWVersion.verifyVersion(version)) {
            Log.e(TAG, "setDedicatedVersion, wrong version format: " + version);
            return;
        }

        mUpdateManager.setCurrentManifestVersionSafely(version);
        mAnalyticsManager.sendSetDesiredVersion(version);
    }

    public FWUpdateReturnCode checkSystem(boolean recover, boolean allowDownloading) {
        return mUpdateManager.routineCheckSystem(recover, allowDownloading);
    }

    public FWUpdateReturnCode disasterCheckSystem(boolean forced) {
        return mUpdateManager.disasterCheckSystem(forced);
    }

    /**
     * Every mode change clears the meeting flag. Entering USB mode initialises the USB
     * communicator; leaving it cancels the communicator and hides the dialog with a delay, but
     * keeps the controller reference, unlike hideDialog.
     */
    public void onDeviceModeChanged(boolean isDeviceModeWithUsbConnected) {
        LOGGER.traceMethodCall("isDeviceModeWithUsbConnected", isDeviceModeWithUsbConnected);

        mScheduleUpdateLocker.setMeetingActive(false);

        if (isDeviceModeWithUsbConnected) {
            mUsbOTACommunicator.init();
        } else {
            mUsbOTACommunicator.cancel();

            if (mDlgController != null) {
                mDlgController.hideDialogWithDelay();
            }
        }
    }

    /**
     * Blocks the calling thread until the completion callback counts down or 5 seconds pass. The
     * boolean from await is ignored, so a timeout still returns true; only an interrupt returns
     * false.
     */
    @Override
    public boolean onRequestServicesStop() {
        LOGGER.traceMethodCall();
        try {
            final CountDownLatch servicesStopLatch = new CountDownLatch(1);
            mBaseServiceListenersNotifier.onStopAllServices(ServicesStopReason.FW_UPDATE, new ICompletionCallback.Stub() {
                @Override
                public void onCompleted() throws RemoteException {
                    Log.d(TAG, "All Services have been stopped.");
                    servicesStopLatch.countDown();
                }
            });

            servicesStopLatch.await(SERVICES_STOP_MAX_WAIT_MILLIS, TimeUnit.MILLISECONDS);
            return true;
        } catch (InterruptedException e) {
            Log.e(TAG, "servicesStopLatch.await() interrupted", e);
            return false;
        }
    }

    /**
     * The progress aggregate is created before the listener is told, so progress callbacks find
     * it. The version is stored for the dialogs, and a dump writer records the update unless this
     * is a recovery update.
     */
    @Override
    public void onUpdateStarted(@NonNull FWUpdateFlow updateFlow, @NonNull List<FWUpdateJobDescription> updateJobs,
                                @Nullable String version, boolean forced, boolean recoveryUpdate) {
        LOGGER.traceMethodCall("updateFlow", updateFlow,
                "updateJobs", updateJobs,
                "version", version,
                "forcedUpdate", forced,
                "recoveryUpdate", recoveryUpdate);

        mUpdateProgress = new FWUpdateProgress(updateJobs);

        mDelegateListener.onUpdateStarted(updateFlow, updateJobs);
        mUpdateVersion.set(version);
        showDialog(DialogType.UPDATE_IN_PROGRESS, FWUpdateGlobalState.UpdateStarted, version);

        if (mDlgController != null) {
            mDlgController.onUpdateStarted(updateJobs);
        }

        mAnalyticsManager.sendUpdateJobs(FWUpdateAnalyticsEventType.UPDATE_START, updateJobs);

        // A recovery update gets no writer, so the Idle state has no dump info to erase.
        mUpdateDumpWriter = recoveryUpdate ? null : new FWUpdateDumpWriter(mServiceConfiguration, version, forced);
        if (mUpdateDumpWriter != null) {
            mUpdateDumpWriter.writeDumpInfo();
        }
    }

    /**
     * Throws if progress arrives outside a start and finish pair, because requireNonNull guards
     * mUpdateProgress. The dialog is updated only once the overall percentage is above zero: a
     * reading of 0 skips it, while analytics still receives each subsystem's own progress.
     */
    @Override
    public void onUpdateProgress(@NonNull FWUpdateFlow updateFlow, int index, @NonNull UpdateState state, float progress) {
        Objects.requireNonNull(mUpdateProgress).onUpdate(index, state, progress);
        int totalProgress = mUpdateProgress.getPercentage();

        mDelegateListener.onUpdateProgress(updateFlow, index, state, progress, totalProgress);

        if (totalProgress > 0) {
            if (mDlgController != null) {
                mDlgController.onUpdateProgress(index,
                        state,
                        progress,
                        totalProgress,
                        mUpdateProgress.getDescription(index),
                        mUpdateVersion.get());
            }
        }

        mAnalyticsManager.sendUpdateProgress(mUpdateProgress.getSubsystemName(index), progress);
    }

    /**
     * Only notifies and clears the progress aggregate. Closing the dialog is left to the state
     * callbacks.
     */
    @Override
    public void onUpdateFinished(@NonNull FWUpdateFlow updateFlow, @NonNull List<FWUpdateJobDescription> updateJobs) {
        LOGGER.traceMethodCall("updateFlow", updateFlow,
                "updateJobs", updateJobs);

        mDelegateListener.onUpdateFinished(updateFlow, updateJobs);

        if (mDlgController != null) {
            mDlgController.onUpdateFinished(updateJobs);
        }

        mUpdateProgress = null;
    }

    /**
     * Each state is tracked, stored and sent to the listener and analytics before the dialog
     * reacts, so anyone calling getCurrentUpdateState during the dialog handling already sees the
     * new state.
     */
    @Override
    public void onStateUpdate(@NonNull FWUpdateFlow updateFlow, @NonNull FWUpdateGlobalState state) {
        LOGGER.traceMethodCall("updateFlow", updateFlow, "state", state);
        FWUpdateStatesTracker.appendCurrentState(updateFlow, state);

        mCurrentUpdateState.set(state);
        mDelegateListener.onStateUpdate(updateFlow, state);

        mAnalyticsManager.sendNewUpdateState(state);

        switch (state) {
            case RebootRequired:
                // The reboot uses the dialog controller's delay constant and goes through the same
                // path as the dialog's reboot callback.
                onRebootRequired(FWUpdateDlgController.REBOOT_DELAY);
                break;
            case UpdateStarted:
                showDialog(DialogType.UPDATE_IN_PROGRESS, state, mUpdateVersion.get());
                break;
            case UpdateFailed:
                // getAndSet(null) passes the version to the final dialog and clears it, so the
                // next flow does not show a stale version.
                showDialog(DialogType.UPDATE_FAILED, state, mUpdateVersion.getAndSet(null));
                break;
            case Completed:
                showDialog(DialogType.UPDATE_COMPLETED, state, mUpdateVersion.getAndSet(null));
                break;
            // These outcomes close any dialog through hideDialog, which also drops the controller,
            // and clear the stored version.
            case NoUpdateRequired:
            case UpToDate:
            case PartialyUpdatedSystem:
            case FailedToDownloadImages:
            case UpdatePartialyFailed:
            case FailedToGetManifest:
            case FailedToGetNextManifest:
            case IncorrectManifestFile:
                hideDialog(state, mUpdateVersion.getAndSet(null));
                break;
            case DisasterCheckFailed:
                showDialog(DialogType.RECOVERING_FAILED, state, null);
                break;
            // Intermediate states only refresh an existing dialog and never create one; the
            // version is left in place.
            case UpdatingPartialyUpdatedSystem:
            case CheckingForNewVersion:
            case DownloadingManifest:
            case NewVerAvailable:
            case DownloadingImages:
            case DownloadedImages:
            case Updating:
            case RoutineCheck:
            case RoutineCheckDone:
            case RoutineCheckNotPossible:
            case DisasterCheck:
            case DisasterCheckDone:
            case BlockedByMeeting:
            case ScheduleCreated:
            case NoConnection:
                if (mDlgController != null) {
                    mDlgController.onStateChanged(state, mUpdateVersion.get());
                }
                break;
            // Reaching Idle erases the stored dump info and drops the writer; the next
            // non-recovery start creates a new writer.
            case Idle:
                if (mUpdateDumpWriter != null) {
                    mUpdateDumpWriter.eraseDumpInfo();
                    mUpdateDumpWriter = null;
                }
                break;
            default:
                break;
        }
    }

    /**
     * The listener receives only the progress, while the dialog also gets the version being
     * downloaded.
     */
    @Override
    public void onDownloadProgress(@NonNull FWUpdateFlow updateFlow, @Nullable String version, float progress) {
        LOGGER.traceMethodCall("updateFlow", updateFlow, "progress", progress);

        mDelegateListener.onDownloadProgress(updateFlow, progress);

        if (mDlgController != null) {
            mDlgController.onDownloadProgress(version, progress);
        }

        mAnalyticsManager.sendDownloadProgress(progress);
    }

    /**
     * The USB callbacks send states straight to the delegate listener and skip this.onStateUpdate,
     * so they bypass the state tracker, the stored state and state analytics. A new connection
     * clears any old transfer result.
     */
    @Override
    public void onUsbConnectionInitialized(ConnectionType connectionType) {
        LOGGER.traceMethodCall();

        mDelegateListener.onStateUpdate(FWUpdateFlow.UsbPushing, FWUpdateGlobalState.UsbConnectionInitialized);
        mUsbTransmissionResult = null;
    }

    @Override
    public void onUsbTransmissionStarted() {
        LOGGER.traceMethodCall();

        mDelegateListener.onStateUpdate(FWUpdateFlow.UsbPushing, FWUpdateGlobalState.UsbTransmission);
        showDialog(DialogType.USB_PUSH_IN_PROGRESS, FWUpdateGlobalState.UsbTransmission, null);
    }

    /**
     * Each progress step repeats the UsbTransmission state. The dialog shows it as download
     * progress with no version.
     */
    @Override
    public void onUsbTransmissionProgress(float progress) {
        LOGGER.traceMethodCall("progress", progress);

        mDelegateListener.onStateUpdate(FWUpdateFlow.UsbPushing, FWUpdateGlobalState.UsbTransmission);
        if (mDlgController != null) {
            mDlgController.onDownloadProgress(null, progress);
        }
    }

    /**
     * Only records the outcome; what happens next is decided when the connection is uninitialized.
     */
    @Override
    public void onUsbTransmissionFinished(boolean isTransmitted, boolean doUpdate, boolean forcedUpdate) {
        LOGGER.traceMethodCall("success", isTransmitted, "doUpdate", doUpdate, "forcedUpdate", forcedUpdate);
        mUsbTransmissionResult = new UsbTransmissionResult(isTransmitted, doUpdate, forcedUpdate);
    }

    @Override
    public void onUsbTransmissionError() {
        LOGGER.traceMethodCall();

        mDelegateListener.onStateUpdate(FWUpdateFlow.UsbPushing, FWUpdateGlobalState.UsbTransmissionError);
        showDialog(DialogType.USB_PUSH_UPDATE_FAILED, FWUpdateGlobalState.UsbTransmissionError, null);
        mUsbTransmissionResult = null;
    }

    /**
     * Success without doUpdate runs a check only from the USB_PUSH source. Success with doUpdate
     * checks and updates, and when that returns anything but OK, UpdateFailed goes under the
     * forced or plain USB update flow. A null or failed result hides the dialog. The result is
     * cleared in every branch.
     */
    @Override
    public void onUsbConnectionUninitialized() {
        LOGGER.traceMethodCall();

        mDelegateListener.onStateUpdate(FWUpdateFlow.UsbPushing, FWUpdateGlobalState.UsbTransmissionDone);
        if (mUsbTransmissionResult != null && mUsbTransmissionResult.isSuccess()) {
            if (!mUsbTransmissionResult.isDoUpdate()) {
                Log.d(TAG, "Start checking new version after USB transmission.");
                if (mDlgController != null) {
                    mDlgController.hideWhenNewVerAvailable();
                }
                mUpdateManager.checkFW(FWUpdateSource.USB_PUSH, false);
                mUsbTransmissionResult = null;
                return;
            }
            FWUpdateReturnCode resultCode = mUpdateManager.checkFWAndUpdate(FWUpdateSource.USB_PUSH, mUsbTransmissionResult.isForcedUpdate());
            if (resultCode == FWUpdateReturnCode.OK) {
                Log.d(TAG, "Start update after USB transmission.");
            } else {
                Log.w(TAG, "Cannot start update after USB transmission. FW Manager has returned: " + resultCode);
                FWUpdateFlow updateFlow = mUsbTransmissionResult.isForcedUpdate()
                        ? FWUpdateFlow.UsbForcedUpdating : FWUpdateFlow.UsbUpdating;
                mDelegateListener.onStateUpdate(updateFlow, FWUpdateGlobalState.UpdateFailed);
            }
            mUsbTransmissionResult = null;
        } else {
            Log.d(TAG, "USB transmission was not successful");
            hideDialog(FWUpdateGlobalState.UsbTransmissionDone, null);
            mUsbTransmissionResult = null;
        }
    }

    /**
     * Errors are ignored while no push is active, so an idle connection problem neither shows a
     * dialog nor clears the recorded result.
     */
    @Override
    public void onUsbConnectionError(boolean isPushActive) {
        LOGGER.traceMethodCall("isPushActive", isPushActive);
        if (!isPushActive) {
            return;
        }

        mDelegateListener.onStateUpdate(FWUpdateFlow.UsbPushing, FWUpdateGlobalState.UsbConnectionError);
        showDialog(DialogType.USB_PUSH_UPDATE_FAILED, FWUpdateGlobalState.UsbConnectionError, null);
        mUsbTransmissionResult = null;
    }

    /**
     * Same handling as onUsbConnectionError, but with the timeout state.
     */
    @Override
    public void onUsbConnectionTimeout(boolean isPushActive) {
        LOGGER.traceMethodCall("isPushActive", isPushActive);
        if (!isPushActive) {
            return;
        }

        mDelegateListener.onStateUpdate(FWUpdateFlow.UsbPushing, FWUpdateGlobalState.UsbConnectionTimeout);
        showDialog(DialogType.USB_PUSH_UPDATE_FAILED, FWUpdateGlobalState.UsbConnectionTimeout, null);
        mUsbTransmissionResult = null;
    }

    /**
     * The manager decides whether the period is accepted; analytics records the period together
     * with the returned code.
     */
    FWUpdateReturnCode setPeriodicCheckPeriod(int periodMinutes) {
        FWUpdateReturnCode returnCode = mPeriodicCheckManager.setPeriodicCheckPeriod(periodMinutes);
        mAnalyticsManager.sendSetPeriodicCheckPeriod(periodMinutes, returnCode);
        return returnCode;
    }

    /**
     * A negative saved value means no period was stored, so the minimum is reported instead; for
     * example, -1 gives FWScheduleConstants.getPVCMinPeriodMinutes().
     */
    int getPeriodicCheckPeriod() {
        int savedPeriod = mPeriodicCheckManager.getSavedPeriodicCheckPeriod();
        return savedPeriod < 0 ? FWScheduleConstants.getPVCMinPeriodMinutes() : savedPeriod;
    }

    FWUpdateReturnCode startPeriodicVersionCheck() {
        return mPeriodicCheckManager.startPeriodicVersionCheck();
    }

    /**
     * No override flags here. A meeting blocks first, then user activity, before the periodic
     * disaster check may start.
     */
    FWUpdateReturnCode startPeriodicDisasterCheck() {
        if (mScheduleUpdateLocker.isMeetingActive()) {
            return FWUpdateReturnCode.BlockedByMeeting;
        } else if (mScheduleUpdateLocker.isActiveUser()) {
            return FWUpdateReturnCode.BlockedByUserActivity;
        }

        return mPeriodicCheckManager.startPeriodicDisasterCheck();
    }

    /**
     * Same blocking order as startPeriodicDisasterCheck, followed by the periodic routine check.
     */
    FWUpdateReturnCode startPeriodicRoutineCheck() {
        if (mScheduleUpdateLocker.isMeetingActive()) {
            return FWUpdateReturnCode.BlockedByMeeting;
        } else if (mScheduleUpdateLocker.isActiveUser()) {
            return FWUpdateReturnCode.BlockedByUserActivity;
        }

        return mPeriodicCheckManager.startPeriodicRoutineCheck();
    }

    /**
     * A null schedule is passed to the schedule manager as it is; analytics records it with the
     * returned code.
     */
    FWUpdateReturnCode setSchedule(@Nullable ScheduledUpdateConfiguration schedule) {
        FWUpdateReturnCode returnCode = mScheduleUpdateManager.setUpdateSchedule(schedule);
        mAnalyticsManager.sendSetSchedule(schedule, returnCode);
        return returnCode;
    }

    ScheduledUpdateConfiguration getSchedule() {
        return mScheduleUpdateManager.getSavedScheduleUpdateConfig();
    }

    /**
     * Implements CurrentTime through the default implementation. The schedule helpers built in the
     * constructor receive this object as their time source.
     */
    @Override
    public Date getDate() {
        return CurrentTime.DEFAULT_IMPL.getDate();
    }

    void setMeetingActive(boolean isMeetingActive) {
        mScheduleUpdateLocker.setMeetingActive(isMeetingActive);
    }

    public void updateUserActivityTime() {
        mScheduleUpdateLocker.updateUserActivityTime();
    }

    /**
     * FWTestsUtil can disable the reboot, in which case it is only logged. Otherwise the request
     * goes out with the FW_UPDATE reason, the given delay and a second value of 5 seconds (5000
     * ms).
     */
    private void onRebootRequired(long delayMillis) {
        LOGGER.traceMethodCall("postponeMillis", delayMillis);

        if (FWTestsUtil.isRebootDisabled()) {
            Log.d(TAG, "!!! Ignoring reboot after update !!!");
        } else {
            mBaseServiceListenersNotifier.onRebootRequired(RebootReason.FW_UPDATE,
                    true, delayMillis, TimeUnit.SECONDS.toMillis(5));
        }
    }

    /**
     * Creates the controller on first use and gives it onRequired reboot handling through
     * onRebootRequired, so a dialog can trigger the same reboot path.
     */
    private void showDialog(@NonNull DialogType dialogType, @NonNull FWUpdateGlobalState state,
                            @Nullable String version) {
        if (mDlgController == null) {
            mDlgController = new FWUpdateDlgController(mContext, this::onRebootRequired);
        }
        mDlgController.showDialog(dialogType, state, version);
    }

    /**
     * Does nothing without a controller. The final state is pushed before the delayed hide, and
     * the reference is dropped so the next showDialog builds a new controller.
     */
    private void hideDialog(@NonNull FWUpdateGlobalState dialogState, @Nullable String version) {
        LOGGER.traceMethodCall("state", dialogState);

        if (mDlgController != null) {
            mDlgController.onStateChanged(dialogState, version);
            mDlgController.hideDialogWithDelay();
            mDlgController = null;
        }
    }

    /**
     * Creates a controller without the reboot callback if none exists. The engine lookup may be
     * null for a subsystem not registered on this device, and it is passed to FWShellUpdateUtil as
     * it is.
     */
    public FWUpdateReturnCode updateWithFile(FWUpdateSubsystem subsystem, String filePath) {
        LOGGER.traceMethodCall("subsystem", subsystem, "filePath", filePath);

        if (mDlgController == null) {
            mDlgController = new FWUpdateDlgController(mContext);
        }

        return FWShellUpdateUtil.updateWithFile(
                mContext, mUpdateManager, mEngines.get(subsystem), subsystem, filePath, mDlgController
        );
    }
}
