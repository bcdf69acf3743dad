/*
 * Connects a remote firmware update service (IFWUpdateService) to the device state store. Check,
 * update, update-to-version and schedule requests are forwarded to the service, and the service's
 * listener callbacks are turned into StateBuilder changes that are published through
 * updateDeviceAndNotify. Listener callbacks and most requests do their work in tasks posted to the
 * inherited handler, so mUpdateContext, the started-job list and the progress dispatchers change
 * in queue order. mUpdateContext records which request is outstanding, and onStateUpdate reads it
 * to decide whether to chain an updateNow call or return to IDLE. A five-minute watchdog, re-armed
 * by requests and callbacks, reports a timeout failure when the context stays non-IDLE without
 * further callbacks.
 */
package com.garnelix.service.config.manager.update;

import static com.garnelix.syncdatamodel.model.device.DeviceProperty.ASWTS;
import static com.garnelix.syncdatamodel.model.device.DeviceProperty.COLLABOS_NEXT_VERSION;
import static com.garnelix.syncdatamodel.model.device.DeviceProperty.COLLABOS_VERSION;
import static com.garnelix.syncdatamodel.model.device.DeviceProperty.FIRMWARE_UPDATE_COMPONENT_PROCESS_COUNT;
import static com.garnelix.syncdatamodel.model.device.DeviceProperty.FIRMWARE_UPDATE_COMPONENT_PROCESS_TOTAL;
import static com.garnelix.syncdatamodel.model.device.DeviceProperty.LAST_UPDATE_STATE;
import static com.garnelix.syncdatamodel.model.device.DeviceProperty.UPDATE_ERROR_CODE;
import static com.garnelix.syncdatamodel.model.device.DeviceProperty.UPDATE_ERROR_TS;
import static com.garnelix.syncdatamodel.model.device.DeviceProperty.UPDATE_PROGRESS;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Handler;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garnelix.service.config.IDeviceListener;
import com.garnelix.service.config.manager.BaseInternalSourcedManager;
import com.garnelix.service.config.manager.device.DeviceInfoManager.StateBuilder;
import com.garnelix.service.config.manager.device.IDeviceInfoManager;
import com.garnelix.service.config.util.FWVersion;
import com.garnelix.service.config.util.TimestampUtil;
import com.garnelix.service.fwupdate.IFWUpdateListener;
import com.garnelix.service.fwupdate.IFWUpdateService;
import com.garnelix.service.models.update.FWUpdateFlow;
import com.garnelix.service.models.update.FWUpdateGlobalState;
import com.garnelix.service.models.update.FWUpdateJobDescription;
import com.garnelix.service.models.update.FWUpdateResultCode;
import com.garnelix.service.models.update.FWUpdateReturnCode;
import com.garnelix.service.models.update.FWUpdateSubsystem;
import com.garnelix.service.models.update.ScheduledUpdateConfiguration;
import com.garnelix.service.models.update.UpdateState;
import com.garnelix.syncdatamodel.model.device.DeviceProperty;
import com.garnelix.syncdatamodel.model.device.DeviceUpdateContext;
import com.garnelix.syncdatamodel.model.device.DeviceUpdateErrorCode;
import com.garnelix.syncdatamodel.model.device.UpdateJobDescription;
import com.garnelix.syncdatamodel.model.device.UpdateResultCode;
import com.garnelix.syncdatamodel.model.device.UpdateSchedule;
import com.garnelix.syncdatamodel.model.device.UpdateStatus;

import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

/**
 * mSource, mHandler, mDeviceInfoManager and getTag are used here but not declared in this class;
 * they come from the base manager, which is typed on IFWUpdateService.
 */
public class InternalFirmwareUpdateManager extends BaseInternalSourcedManager<IFWUpdateService> {

    /**
     * Keyed by subsystem and fed from onUpdateProgress with the overall percentage scaled to a
     * fraction. Its listener publishes UPDATE_IN_PROGRESS.
     */
    @NonNull
    private final FirmwareUpdateProgressDispatcher<FWUpdateSubsystem> mUpdateProgressDispatcher;
    /**
     * 5 minutes is 300,000 ms. scheduleTimeOutChecking uses it as the watchdog delay.
     */
    private static final long UPDATE_TIMEOUT = TimeUnit.MINUTES.toMillis(5);
    /**
     * 3 hours is 180 minutes. start passes it to setPeriodicCheckPeriod on each newly connected
     * service.
     */
    private static final int DEFAULT_FW_UPDATE_INTERVAL = (int)TimeUnit.HOURS.toMinutes(3);
    /**
     * Token attached to the watchdog runnable, so removeCallbacksAndMessages(TIMEOUT_TOKEN)
     * cancels only the watchdog and leaves other posted tasks in place.
     */
    private static final Object TIMEOUT_TOKEN = new Object();
    /**
     * The scheduled start is pushed forward by a random offset below this many minutes, from 0 to
     * 599,999 ms. The same value is also taken out of the window when retry spacing is computed.
     */
    private static final int SCHEDULE_TIME_RANDOMIZED_WINDOW_MINS = 10;
    /**
     * Minutes kept free at the end of the schedule window when updateScheduleToConfig spreads the
     * retries.
     */
    private static final int SCHEDULE_TIME_END_MARGIN_MINS = 30;
    /**
     * Number of parts the remaining schedule window is divided into to get the retry wait.
     */
    private static final int SCHEDULE_BUSY_RETRY_COUNT = 5;

    /**
     * The outstanding request. It is changed inside handler tasks and copied into every builder
     * that passes through updateDeviceAndNotify. IDLE means no request is pending, which also
     * disarms the watchdog's failure report.
     */
    @NonNull private DeviceUpdateContext mUpdateContext = DeviceUpdateContext.IDLE;

    // Last meaningful update status, reported again when Idle arrives
    // (Idle can be sent unexpected which doesn't mean the process is complete)
    @NonNull private final AtomicReference<UpdateStatus> mUpdateProcessStatus =
            new AtomicReference<>(UpdateStatus.UP_TO_DATE);
    /**
     * Used only to reach the content resolver when addNewVersionInfo records the ASWTS timestamp.
     */
    @NonNull private final Context context;
    /**
     * Download progress is not split by subsystem. Every value goes in under DOWNLOAD_KEY, and the
     * listener publishes it with DOWNLOADING_SOFTWARE status.
     */
    @NonNull private final FirmwareUpdateProgressDispatcher<String> mDownloadProgressDispatcher;
    /**
     * Single fixed key, so each download progress value replaces the previous one in the
     * dispatcher instead of adding an entry.
     */
    @NonNull
    private static final String DOWNLOAD_KEY = "DOWNLOAD_KEY";

    /**
     * Passed with the new version name to TimestampUtil.getLastChangedTimestamp, which yields the
     * value published as ASWTS.
     */
    @NonNull
    private static final String CFG_SERVICE_ASWTS_KEY = "CFG_SERVICE_ASWTS_KEY";

    /**
     * Both dispatchers are built here. Each gets a listener bound to a different status, so update
     * progress and download progress are reported as different phases.
     */
    public InternalFirmwareUpdateManager(@NonNull Context context,
                                         @NonNull Handler handler,
                                         @NonNull IDeviceInfoManager deviceInfoDataSource,
                                         @NonNull IDeviceListener deviceListener) {
        super(handler, deviceInfoDataSource, deviceListener);
        this.context = context;
        mUpdateProgressDispatcher =
                new FirmwareUpdateProgressDispatcher<>(getProgressEventListener(UpdateStatus.UPDATE_IN_PROGRESS));
        mDownloadProgressDispatcher =
                new FirmwareUpdateProgressDispatcher<>(getProgressEventListener(UpdateStatus.DOWNLOADING_SOFTWARE));
    }

    /**
     * Each call to the returned listener starts a fresh StateBuilder, sets the given status and
     * publishes the first entry's value as UPDATE_PROGRESS. An empty map publishes the status with
     * no progress property.
     */
    private <T> FirmwareUpdateProgressDispatcher.ProgressListener<T> getProgressEventListener(UpdateStatus status) {
        return progressMap -> {
            StateBuilder deviceStateBuilder = mDeviceInfoManager.newStateBuilder();
            deviceStateBuilder.setComponentUpdateStatus(status);

            // Only the first element of the progress map is reported.
            for (T subsystem : progressMap.keySet()) {
                // String.valueOf writes the value exactly as the dispatcher holds it, with no
                // formatting or rounding.
                deviceStateBuilder.setProperty(DeviceProperty.UPDATE_PROGRESS, String.valueOf(progressMap.get(subsystem)));
                break;
            }
            // Goes through the overridden updateDeviceAndNotify, so mUpdateContext as it stands
            // when the listener fires is attached to the progress report.
            updateDeviceAndNotify(deviceStateBuilder);
        };
    }

    /**
     * Fills the builder with the current firmware, CollabOS and per-subsystem versions. It does
     * nothing when no service is connected. A RemoteException or NullPointerException from any
     * call stops the fill there; properties already set stay in the builder.
     */
    private void updateDeviceVersions(@NonNull StateBuilder deviceStateBuilder) {
        final IFWUpdateService updateService = mSource;
        if (updateService != null) {
            try {
                final String deviceSoftwareVersion = updateService.getVersion(false);
                // A null or empty version is replaced by "0.0.0", so the published firmware
                // version is never blank while a service is connected.
                if (!TextUtils.isEmpty(deviceSoftwareVersion)) {
                    deviceStateBuilder.setFirmwareVersion(deviceSoftwareVersion);
                } else {
                    Log.e(getTag(),"updateDeviceVersions firmware version from FWUpdateService is NULL or EMPTY. Setting 0.0.0 default");
                    deviceStateBuilder.setFirmwareVersion("0.0.0");
                }

                // Same rule as the firmware version, with "1.2.0" as the fallback.
                String collabOsVersion = updateService.getCollabOSVersion(false);
                if (!TextUtils.isEmpty(collabOsVersion)) {
                    deviceStateBuilder.setProperty(COLLABOS_VERSION, collabOsVersion);
                } else {
                    Log.e(getTag(),"updateDeviceVersions collabOsVersion from FWUpdateService is NULL or EMPTY. Setting 1.2.0 default");
                    deviceStateBuilder.setProperty(COLLABOS_VERSION, "1.2.0");
                }

                // Each enum entry pairs one subsystem with a software and a hardware property.
                // These values are written without an emptiness check, so whatever the service
                // returns is stored.
                for (FWUpdateSubsystem2DevicePropertyMap fsp : FWUpdateSubsystem2DevicePropertyMap.values()) {
                    String versionData = updateService.getSubsystemCurrentVersion(fsp.fwUpdateSubsystem);
                    deviceStateBuilder.setProperty(fsp.swDeviceProperty, versionData);
                    versionData = updateService.getSubsystemHwVersion(fsp.fwUpdateSubsystem);
                    deviceStateBuilder.setProperty(fsp.hwDeviceProperty, versionData);
                }
            } catch (RemoteException | NullPointerException e) {
                Log.e(getTag(), e.getLocalizedMessage(), e);
            }
        }
    }

    /**
     * Runs on the caller's thread, not through the handler. Returns "" when no service is
     * connected or the call fails; otherwise it returns whatever the service reports.
     */
    @Nullable
    public String getTapMCUSWVersion() {
        String version;
        final IFWUpdateService service = mSource;
        if (service != null) {
            try {
                version = service.getSubsystemCurrentVersion(FWUpdateSubsystem.TAP_MCU);
            } catch (RemoteException e) {
                Log.e(getTag(), e.getLocalizedMessage(), e);
                version = "";
            }
        } else {
            Log.e(getTag(), "FW Update service is null, cant get TAP SW version");
            version = "";
        }
        return version;
    }

    /**
     * Hardware counterpart of getTapMCUSWVersion, with the same threading and the same "" fallback
     * on a missing service or a remote failure.
     */
    @Nullable
    public String getTapMCUHWVersion() {
        String version;
        final IFWUpdateService service = mSource;
        if (service != null) {
            try {
                version = service.getSubsystemHwVersion(FWUpdateSubsystem.TAP_MCU);
            } catch (RemoteException e) {
                Log.e(getTag(), e.getLocalizedMessage(), e);
                version = "";
            }
        } else {
            Log.e(getTag(), "FW Update service is null, cant get TAP HW version");
            version = "";
        }
        return version;
    }


    /**
     * Binder callback object registered with the service in start. Each callback posts its work to
     * mHandler, so updates from the service are applied in order with the requests made through
     * this manager.
     */
    private final IFWUpdateListener mFWUpdateListener = new IFWUpdateListener.Stub() {
        // Job list from the latest onUpdateStarted. onUpdateProgress uses it to turn an index into
        // a subsystem, and onUpdateFinished sets it to null so later progress for a finished run
        // is ignored.
        @Nullable
        private List<FWUpdateJobDescription> mUpdateDescriptionsStarted;

        // A null list is dropped before anything is posted. Otherwise the list is stored, the
        // watchdog is re-armed, and UPDATE_INITIATED is published with one job description per
        // entry and the component counters. For example, three jobs give count "1" and total "3".
        @AnyThread
        @Override
        public void onUpdateStarted(@NonNull FWUpdateFlow flow, List update_descriptions) {
            if (update_descriptions == null) {
                Log.e(getTag(), "onUpdateStarted: update_descriptions is null");
                return;
            }
            mHandler.post(() -> {
                mUpdateDescriptionsStarted = update_descriptions;
                Log.d(getTag(), "onUpdateStarted " + update_descriptions);
                scheduleTimeOutChecking();
                StateBuilder deviceStateBuilder = mDeviceInfoManager.newStateBuilder()
                        .setComponentUpdateStatus(UpdateStatus.UPDATE_INITIATED);
                addUpdateJobDescription(deviceStateBuilder, update_descriptions);

                // The count is one-based, matching the idx + 1 written by onUpdateProgress, so the
                // first job reads "1 of N".
                deviceStateBuilder.setProperty(
                        DeviceProperty.FIRMWARE_UPDATE_COMPONENT_PROCESS_COUNT,
                        String.valueOf(1));
                deviceStateBuilder.setProperty(
                        DeviceProperty.FIRMWARE_UPDATE_COMPONENT_PROCESS_TOTAL,
                        String.valueOf(update_descriptions.size()));

                updateDeviceAndNotify(deviceStateBuilder);
            });

        }

        // idx is a position in the list from onUpdateStarted. A callback is dropped when there is
        // no list or idx is past its end, for example idx 3 with three jobs, but the watchdog is
        // still re-armed first.
        @Override
        public void onUpdateProgress(@NonNull FWUpdateFlow flow, int idx,
                                     UpdateState state,
                                     float progress,
                                     int totalProgress) {
            mHandler.post(() -> {
                Log.d(getTag(), "onUpdateProgress " +
                        idx + " FWUpdateGlobalState " + state + " progress " + progress +
                        " totalProgress " + totalProgress);
                scheduleTimeOutChecking();

                if (mUpdateDescriptionsStarted == null || mUpdateDescriptionsStarted.size() <= idx) {
                    return;
                }
                FWUpdateSubsystem fwUpdateSubsystem =
                        mUpdateDescriptionsStarted.get(idx).getSubsystem();

                StateBuilder deviceStateBuilder = mDeviceInfoManager.newStateBuilder();

                // idx 0 is published as "1", idx 2 as "3", continuing the counter begun in
                // onUpdateStarted.
                deviceStateBuilder.setProperty(
                        DeviceProperty.FIRMWARE_UPDATE_COMPONENT_PROCESS_COUNT,
                        String.valueOf(idx + 1));

                // When the job has no subsystem, the counter set above is never stored or
                // published.
                if (fwUpdateSubsystem != null) {
                    // The job description is looked up in the builder under the subsystem's enum
                    // name. Only an existing description gets the new per-job progress; a missing
                    // one is not created here.
                    UpdateJobDescription job = deviceStateBuilder.getUpdateJobDescription(fwUpdateSubsystem.name());
                    if (job != null) {
                        deviceStateBuilder.setUpdateJobDescription(fwUpdateSubsystem.name(),
                                job.copyWithNewProgress(progress));
                    }
                    // Uses updateDevice directly instead of updateDeviceAndNotify, so
                    // mUpdateContext is not added to this builder. The overall progress goes out
                    // separately through the dispatcher.
                    mDeviceInfoManager.updateDevice(deviceStateBuilder);

                    // totalProgress is an integer percentage turned into a fraction, so 45 becomes
                    // 0.45.
                    mUpdateProgressDispatcher.dispatch(fwUpdateSubsystem, totalProgress / 100F);
                }
            });
        }

        // Stores the final job descriptions, including their result codes, and removes the
        // component counters. A null list makes addUpdateJobDescription throw inside its try
        // block; that is caught and logged, so the counters are still removed.
        @Override
        public void onUpdateFinished(@NonNull FWUpdateFlow flow, List update_descriptions) {
            mHandler.post(() -> {
                mUpdateDescriptionsStarted = null;
                StateBuilder deviceStateBuilder = mDeviceInfoManager.newStateBuilder();
                addUpdateJobDescription(deviceStateBuilder, update_descriptions);
                deviceStateBuilder.removeProperty(FIRMWARE_UPDATE_COMPONENT_PROCESS_COUNT);
                deviceStateBuilder.removeProperty(FIRMWARE_UPDATE_COMPONENT_PROCESS_TOTAL);
                mDeviceInfoManager.updateDevice(deviceStateBuilder);
            });
        }

        // Maps a failure state to its API error code. States without a case here, such as
        // UsbConnectionError and UsbConnectionTimeout, map to UNKNOWN. Callers pass only non-null
        // states, because a switch on null throws.
        private DeviceUpdateErrorCode getErrorCodeFromFWUpdateState(FWUpdateGlobalState fwUpdateGlobalState) {
            DeviceUpdateErrorCode code;

            switch (fwUpdateGlobalState) {
                case FailedToDownloadImages:
                    code = DeviceUpdateErrorCode.FAILED_TO_DOWNLOAD_IMAGES;
                    break;
                case FailedToGetManifest:
                    code = DeviceUpdateErrorCode.FAILED_TO_GET_MANIFEST;
                    break;
                case FailedToGetNextManifest:
                    code = DeviceUpdateErrorCode.FAILED_TO_GET_NEXT_MANIFEST;
                    break;
                case IncorrectManifestFile:
                    code = DeviceUpdateErrorCode.INCORRECT_MANIFEST_FILE;
                    break;
                case UpdateFailed:
                    code = DeviceUpdateErrorCode.UPDATE_FAILED;
                    break;
                case UpdatePartialyFailed:
                    code = DeviceUpdateErrorCode.UPDATE_PARTIALLY_FAILED;
                    break;
                case NoConnection:
                    code = DeviceUpdateErrorCode.FAILED_NO_CONNECTION;
                    break;

                default:
                    code = DeviceUpdateErrorCode.UNKNOWN;
            }

            return code;
        }

        // The main state machine. Each non-null state sets status and properties on a fresh
        // builder, the builder is published, and then mUpdateContext decides whether to chain an
        // install or return to IDLE. A null state publishes only the context and changes nothing.
        @AnyThread
        @Override
        public void onStateUpdate(@NonNull FWUpdateFlow flow, @Nullable FWUpdateGlobalState state) {
            mHandler.post(() -> {
                Log.d(getTag(), "onStateUpdate " + state);
                scheduleTimeOutChecking();
                final StateBuilder deviceStateBuilder = mDeviceInfoManager.newStateBuilder();

                final IFWUpdateService source = mSource;
                boolean shouldResetUpdateContext = false;
                if (state != null) {
                    // The raw enum name is recorded for every state, including those the switch
                    // below ignores.
                    deviceStateBuilder.setProperty(LAST_UPDATE_STATE, state.name());
                    // Progress survives only DownloadingImages and Updating. UsbTransmission
                    // shares the DOWNLOADING_SOFTWARE branch but still loses UPDATE_PROGRESS here.
                    if (!FWUpdateGlobalState.DownloadingImages.equals(state) &&
                            !FWUpdateGlobalState.Updating.equals(state))
                    {
                        deviceStateBuilder.removeProperty(UPDATE_PROGRESS);
                    }
                    // Error code and timestamp are cleared on every state. The failure branches
                    // below set a new UPDATE_ERROR_CODE but no UPDATE_ERROR_TS; only
                    // notifyUpdateFailed writes a timestamp.
                    deviceStateBuilder.removeProperty(UPDATE_ERROR_CODE);
                    deviceStateBuilder.removeProperty(UPDATE_ERROR_TS);

                    switch (state) {
                        // Terminal success states: refresh the versions, report UP_TO_DATE, drop
                        // every pending next-version property, reconcile the schedule and mark the
                        // context for reset.
                        case UpToDate:
                        case NoUpdateRequired:
                        case Completed:
                        case RebootRequired:
                            mUpdateProcessStatus.set(UpdateStatus.UP_TO_DATE);
                            updateDeviceVersions(deviceStateBuilder);
                            deviceStateBuilder.setComponentUpdateStatus(UpdateStatus.UP_TO_DATE);
                            deviceStateBuilder.removeProperty(DeviceProperty.ASW);
                            deviceStateBuilder.removeProperty(DeviceProperty.ASWTS);
                            deviceStateBuilder.removeProperty(DeviceProperty.NEXT_FIRMWARE_VERSION);
                            deviceStateBuilder.removeProperty(DeviceProperty.NEXT_FIRMWARE_VERSION_NAME);
                            deviceStateBuilder.removeProperty(DeviceProperty.NEXT_FIRMWARE_VERSION_DESCRIPTION);
                            deviceStateBuilder.removeProperty(DeviceProperty.NEXT_FIRMWARE_VERSION_NOTES_URL);
                            deviceStateBuilder.removeProperty(DeviceProperty.COLLABOS_NEXT_VERSION);
                            clearProgressDispatchers();

                            // source may be null here. The first call inside
                            // invalidateUpdateSchedule then throws and is caught and logged, so
                            // the builder's schedule is left as it was.
                            invalidateUpdateSchedule(source, deviceStateBuilder);

                            shouldResetUpdateContext = true;
                            break;

                        // Terminal failures before installation. USB errors take this branch but
                        // map to UNKNOWN in getErrorCodeFromFWUpdateState.
                        case FailedToGetNextManifest:
                        case FailedToGetManifest:
                        case IncorrectManifestFile:
                        case FailedToDownloadImages:
                        case NoConnection:
                        case UsbConnectionError:
                        case UsbConnectionTimeout:
                            mUpdateProcessStatus.set(UpdateStatus.UPDATE_FAILED);
                            updateDeviceVersions(deviceStateBuilder);
                            deviceStateBuilder.setComponentUpdateStatus(UpdateStatus.UPDATE_FAILED);
                            clearProgressDispatchers();
                            deviceStateBuilder.setProperty(UPDATE_ERROR_CODE, getErrorCodeFromFWUpdateState(state).apiValue);
                            shouldResetUpdateContext = true;
                            break;

                        // mUpdateProcessStatus is set to UPDATE_AVAILABLE even when no service is
                        // connected and the builder reports UPDATE_FAILED. The context is not
                        // reset in this branch; that choice is made after publishing, from
                        // mUpdateContext.
                        case NewVerAvailable:
                            mUpdateProcessStatus.set(UpdateStatus.UPDATE_AVAILABLE);
                            updateDeviceVersions(deviceStateBuilder);
                            if (source != null) {
                                // add new version to StateBuilder for reporting
                                addNewVersionInfo(source, deviceStateBuilder);
                                deviceStateBuilder.setComponentUpdateStatus(UpdateStatus.UPDATE_AVAILABLE);
                            } else {
                                deviceStateBuilder.setComponentUpdateStatus(UpdateStatus.UPDATE_FAILED);
                            }

                            invalidateUpdateSchedule(source, deviceStateBuilder);
                            break;

                        case Idle:
                            // Idle doesn't guarantee the update process is finished,
                            // so the last known status is reported again
                            final UpdateStatus lastUpdate = mUpdateProcessStatus.get();
                            // Idle leaves mUpdateProcessStatus and mUpdateContext unchanged and
                            // only publishes the remembered status again.
                            if (lastUpdate != null) {
                                deviceStateBuilder.setComponentUpdateStatus(lastUpdate);
                                Log.d(getTag(), "Idle state received. Sending " + lastUpdate + " to avoid stuck.");
                            } else {
                                deviceStateBuilder.setComponentUpdateStatus(UpdateStatus.UPDATE_FAILED);
                                deviceStateBuilder.setProperty(UPDATE_ERROR_CODE, DeviceUpdateErrorCode.UNKNOWN.apiValue);
                                Log.d(getTag(), "Last known useful update state is NULL. Setting as FAILED");
                            }

                            break;

                        case DownloadingImages:
                        case UsbTransmission:
                            deviceStateBuilder.setComponentUpdateStatus(UpdateStatus.DOWNLOADING_SOFTWARE);
                            break;

                        // The images are ready. Progress reporting stops, and a pending check
                        // request is closed by the context step after publishing.
                        case DownloadedImages:
                        case UsbTransmissionDone:
                            deviceStateBuilder.setComponentUpdateStatus(UpdateStatus.READY);
                            clearProgressDispatchers();
                            break;

                        // Both install failures end the run. The mapped error code is published,
                        // and the context returns to IDLE.
                        case UpdateFailed:
                        case UpdatePartialyFailed:

                            // the update is complete here
                            mUpdateProcessStatus.set(UpdateStatus.UPDATE_FAILED);
                            updateDeviceVersions(deviceStateBuilder);
                            deviceStateBuilder.setComponentUpdateStatus(UpdateStatus.UPDATE_FAILED);
                            deviceStateBuilder.setProperty(UPDATE_ERROR_CODE, getErrorCodeFromFWUpdateState(state).apiValue);
                            clearProgressDispatchers();
                            shouldResetUpdateContext = true;
                            break;

                        // BlockedByMeeting is treated as a scheduled update, and the scheduled
                        // status is remembered for later Idle states.
                        case ScheduleCreated:
                        case BlockedByMeeting:
                            mUpdateProcessStatus.set(UpdateStatus.UPDATE_SCHEDULED);
                            deviceStateBuilder.setComponentUpdateStatus(UpdateStatus.UPDATE_SCHEDULED);
                            break;

                        // Only the LAST_UPDATE_STATE change and the property clean-up above are
                        // published.
                        case ScheduleStarted:
                        case SchedulePostponed:
                            break;

                        // The schedule is cleared without an error being reported.
                        case ScheduleFailed:
                            deviceStateBuilder.setUpdateSchedule(null);
                            break;

                        // notifyUpdateFailed publishes its own failure builder and resets the
                        // context to IDLE at once. The schedule removal in this builder is
                        // published afterwards, at the common publish step, tagged with IDLE.
                        case ScheduleDiscarded:
                            deviceStateBuilder.setUpdateSchedule(null);
                            notifyUpdateFailed(DeviceUpdateErrorCode.UPDATE_SCHEDULE_IN_USE);
                            break;

                        // Same sequence as ScheduleDiscarded, with UPDATE_SCHEDULE_ELAPSED as the
                        // reason.
                        case ScheduleMissedDate:
                            deviceStateBuilder.setUpdateSchedule(null);
                            notifyUpdateFailed(DeviceUpdateErrorCode.UPDATE_SCHEDULE_ELAPSED);
                            break;

                        // Any state not listed, such as Updating, only gets LAST_UPDATE_STATE and
                        // the property clean-up.
                        default:
                            Log.e(getTag(), "State " + state + " was ignored. Should it be?");
                    }
                }

                // Publishing comes before the context changes below, so the state carries the
                // context that was current when the callback arrived, unless notifyUpdateFailed
                // already reset it.
                updateDeviceAndNotify(deviceStateBuilder);

                // A plain check ends when a new version is reported or the images are downloaded.
                if (DeviceUpdateContext.CHECK_REQUESTED.equals(mUpdateContext) &&
                        FWUpdateGlobalState.NewVerAvailable.equals(state)) {

                    shouldResetUpdateContext = true;
                } else if (DeviceUpdateContext.CHECK_REQUESTED.equals(mUpdateContext) &&
                        FWUpdateGlobalState.DownloadedImages.equals(state)) {

                    shouldResetUpdateContext = true;
                } else if (DeviceUpdateContext.UPDATE_REQUESTED.equals(mUpdateContext) &&
                        FWUpdateGlobalState.NewVerAvailable.equals(state)) {
                    // After updateFirmware, a NewVerAvailable answer triggers the install. Return
                    // codes other than those handled in checkFWUpdateReturnCode leave the context
                    // at UPDATE_REQUESTED until a later state ends the run.
                    if (source != null) {
                        try {
                            final FWUpdateReturnCode updateResult = source.updateNow(false, true);
                            Log.d(getTag(), "updateNow called with result " + updateResult);
                            checkFWUpdateReturnCode(updateResult);
                            // and we should not reset the state as we have not received yet the new version
                        } catch (RemoteException e) {
                            notifyUpdateFailed(DeviceUpdateErrorCode.UNKNOWN);
                            e.printStackTrace();
                        }
                    } else {
                        Log.d(getTag(), "mUpdateService is null somehow. Notify failed.");
                        notifyUpdateFailed(DeviceUpdateErrorCode.SERVICE_IS_NOT_CONNECTED);
                    }
                }

                // Applied last, after any chained updateNow, so an UPDATE_REQUESTED run that only
                // reached NewVerAvailable stays active.
                if (shouldResetUpdateContext) {
                    mUpdateContext = DeviceUpdateContext.IDLE;
                }
            });
        }

        // Re-arms the watchdog and passes the raw progress value to the download dispatcher under
        // its single key.
        @Override
        public void onDownloadProgress(@NonNull FWUpdateFlow flow, float progress) {
            mHandler.post(() -> {
                Log.d(getTag(), "onDownloadProgress: "+ progress);
                scheduleTimeOutChecking();
                mDownloadProgressDispatcher.dispatch(DOWNLOAD_KEY, progress);
            });
        }
    };

    /**
     * Reconciles the schedule held in the builder with the schedule held by the service, using the
     * current firmware version. Any exception, including one from a null source or a null
     * manifest, ends the work with a debug log; changes made before the exception stay.
     */
    private void invalidateUpdateSchedule(IFWUpdateService source, StateBuilder deviceStateBuilder) {
        try {
            ScheduledUpdateConfiguration scheduledUpdate = source.getSchedule();
            UpdateSchedule updateSchedule = deviceStateBuilder.getUpdateSchedule();

            String currentVersion = source.getVersion(false);

            // With no schedule in the builder, nothing is changed, even if the service still holds
            // one.
            if (updateSchedule == null) {
                if (scheduledUpdate != null) {
                    // this might happen in case we could not report the schedule
                    Log.d(getTag(), "updateSchedule == null, fwSchedule != null");
                }
            } else {
                // The service has no schedule. The builder's schedule is cleared when its manifest
                // equals the current version or FWVersion.isNewerVersion(manifest, currentVersion)
                // is true. Otherwise it is sent to the service again.
                if (scheduledUpdate == null) {
                    // reschedule update only if version set in schedule greater than a current one
                    if (updateSchedule.manifest.equals(currentVersion)
                            || FWVersion.isNewerVersion(updateSchedule.manifest, currentVersion)) {

                        Log.d(getTag(), "updateSchedule != null, fwSchedule == null, update already applied: clearing update schedule");
                        deviceStateBuilder.setUpdateSchedule(null);
                    } else {
                        Log.d(getTag(), "updateSchedule != null, fwSchedule != null, reschedule update");
                        // The schedule is converted again, so a new random start offset is drawn.
                        // The return code from setSchedule is not checked.
                        source.setSchedule(updateScheduleToConfig(updateSchedule));
                    }
                } else {
                    // Both sides hold a schedule. Matching versions are cleared on both sides only
                    // when FWVersion.isNewerVersion(manifest, currentVersion) is true; mismatched
                    // versions are cleared only in the builder.
                    String scheduledUpdateVersion = scheduledUpdate.getUpdateToVersion();

                    if (updateSchedule.manifest.equals(scheduledUpdateVersion)) {
                        if (FWVersion.isNewerVersion(updateSchedule.manifest, currentVersion)) {
                            Log.d(getTag(),"scheduled ver lower than current one, clearing update schedule");
                            deviceStateBuilder.setUpdateSchedule(null);
                            source.setSchedule(null);
                        }
                    } else {
                        Log.d(getTag(),"updateSchedule and fwSchedule versions don't match: clearing update schedule");
                        deviceStateBuilder.setUpdateSchedule(null);
                    }
                }
            }
        } catch (Exception e) {
            Log.d(getTag(),"Exception when getting update schedule", e);
        }
    }

    /**
     * Turns a blocking or failed return code into a published failure with its matching error
     * code, which also resets the context to IDLE. OK and any code without a case here leave
     * everything unchanged.
     */
    private void checkFWUpdateReturnCode(FWUpdateReturnCode updateResult) {
        switch (updateResult) {
            case BlockedByMeeting:
                notifyUpdateFailed(DeviceUpdateErrorCode.FAILED_BUSY_IN_MEETING);
                break;
            case Busy:
                notifyUpdateFailed(DeviceUpdateErrorCode.FAILED_BUSY_UNKNOWN);
                break;
            case BlockedByUserActivity:
                notifyUpdateFailed(DeviceUpdateErrorCode.FAILED_BUSY_USER_ACTIVITY);
                break;
            case NoInternet:
                notifyUpdateFailed(DeviceUpdateErrorCode.FAILED_NO_CONNECTION);
                break;
            case Failed:
                notifyUpdateFailed(DeviceUpdateErrorCode.UNKNOWN);
                break;
        }
    }

    /**
     * Posted to the handler. After super.start, the listener is unregistered from the service held
     * in mSource, ignoring a dead binder, and then registered on the new source with the
     * 180-minute check period. Only after both calls succeed is the source stored and its versions
     * published. If either call throws, mSource becomes null, so later requests see no service.
     */
    @AnyThread
    @Override
    public void start(@NonNull IFWUpdateService source) {
        mHandler.post(() -> {
            super.start(source);
            Log.d(getTag(), "setUpdateService " + source);
            final IFWUpdateService service = mSource;
            if (service != null) {
                try {
                    service.unregisterListener(mFWUpdateListener);
                } catch (RemoteException e) {
                    Log.e(getTag(), "Old IFWUpdateService is dead. Skipping unregisterListener.", e);
                }
            }
            try {
                source.registerListener(mFWUpdateListener);
                source.setPeriodicCheckPeriod(DEFAULT_FW_UPDATE_INTERVAL);

                StateBuilder deviceStateBuilder = mDeviceInfoManager.newStateBuilder();
                mSource = source;
                updateDeviceVersions(deviceStateBuilder);
                updateDeviceAndNotify(deviceStateBuilder);
            } catch (RemoteException e) {
                Log.e(getTag(), "IFWUpdateService is dead. Skipping start.", e);
                mSource = null;
            }
        });
    }

    /**
     * Runs on the caller's thread. Removing every pending handler task also cancels the watchdog
     * and any posted callback work that has not run yet. mUpdateContext is not reset here.
     */
    @AnyThread
    @Override
    public void stop() {

        clearProgressDispatchers();
        mHandler.removeCallbacksAndMessages(null);
        IFWUpdateService service = mSource;
        if (service != null) {
            try {
                service.unregisterListener(mFWUpdateListener);
            } catch (RemoteException e) {
                Log.e(getTag(), e.getLocalizedMessage(), e);
            }
        }
        super.stop();
    }

    /**
     * Starts a check that becomes an install. From IDLE, the context moves to UPDATE_REQUESTED, so
     * the NewVerAvailable callback chains updateNow. A reporting period of 5 seconds sets both
     * dispatcher intervals to 5,000 ms. From CHECK_REQUESTED, the pending check is simply
     * upgraded. In every case the watchdog is armed.
     */
    @AnyThread
    public void updateFirmware(int reportingPeriodSeconds) {
        mHandler.post(() -> {
            Log.d(getTag(), "updateFirmware: " + mSource + " with interval: " + reportingPeriodSeconds + " mState " + mUpdateContext);
            scheduleTimeOutChecking();
            if (mUpdateContext == DeviceUpdateContext.IDLE) {
                IFWUpdateService updateService = mSource;
                if (updateService != null) {
                    try {
                        Log.d(getTag(), "updateFirmware: Checking version");
                        // A RemoteException from checkForNewVersion leaves the context at
                        // UPDATE_REQUESTED. The armed watchdog then reports a TIMEOUT failure
                        // after 5 minutes and returns the context to IDLE.
                        mUpdateContext = DeviceUpdateContext.UPDATE_REQUESTED;
                        // The return code of this check is not examined; the outcome arrives
                        // through onStateUpdate.
                        updateService.checkForNewVersion();
                        final long progressDispatchInterval = TimeUnit.SECONDS.toMillis(reportingPeriodSeconds);

                        clearProgressDispatchers();
                        mUpdateProgressDispatcher.setInterval(progressDispatchInterval);
                        mDownloadProgressDispatcher.setInterval(progressDispatchInterval);
                    } catch (RemoteException e) {
                        StateBuilder deviceStateBuilder = mDeviceInfoManager.newStateBuilder();
                        deviceStateBuilder.setComponentUpdateStatus(UpdateStatus.UPDATE_FAILED);
                        updateDeviceAndNotify(deviceStateBuilder);
                        Log.e(getTag(), "updateFirmware failed", e);
                    }
                } else {
                    Log.e(getTag(), "mUpdateService is null. Unable to start updateFirmware");
                }
            } else if (mUpdateContext == DeviceUpdateContext.CHECK_REQUESTED) {
                mUpdateContext = DeviceUpdateContext.UPDATE_REQUESTED;
            } else {
                Log.e(getTag(), "Update Process is in progress. Should wait?");
            }
        });
    }

    /**
     * Drops buffered progress in both dispatchers. Success, failure and ready states call it so
     * stale progress is not reported after a phase ends.
     */
    @AnyThread
    private void clearProgressDispatchers() {
        mUpdateProgressDispatcher.clear();
        mDownloadProgressDispatcher.clear();
    }

    @Override
    protected void updateDeviceAndNotify(@NonNull StateBuilder deviceStateBuilder) {
        // Always record update default context associated with the message. As a result, it is
        // not mandatory for source to report updateContexts
        deviceStateBuilder.setUpdateContext(mUpdateContext);

        // mUpdateContext is read at call time, so a context change made later in the same task is
        // not reflected in this publish.
        super.updateDeviceAndNotify(deviceStateBuilder);
    }

    /**
     * The future completes on the handler thread: true only when the service returns OK, false
     * when no service is connected or the remote call fails.
     */
    @AnyThread
    public CompletableFuture<Boolean> setPeriodicCheckPeriod(final int minutes) {
        final CompletableFuture<Boolean> resultFuture = new CompletableFuture<>();
        mHandler.post(() -> {
            final IFWUpdateService service = mSource;
            if (service != null) {
                try {
                    FWUpdateReturnCode rc = service.setPeriodicCheckPeriod(minutes);
                    resultFuture.complete(rc == FWUpdateReturnCode.OK);
                } catch (RemoteException e) {
                    Log.e(getTag(), e.getLocalizedMessage(), e);
                    resultFuture.complete(false);
                }
            } else {
                resultFuture.complete(false);
            }
        });
        return resultFuture;
    }

    /**
     * Accepted only from IDLE or CHECK_REQUESTED; any other context completes at once with Busy.
     * The service's return code is mapped to an UpdateResult, and a null or unmapped code counts
     * as Failed. Only OK moves the context to UPDATE_TO_VERSION_REQUESTED and arms the watchdog.
     */
    @AnyThread
    @UpdateResult
    public CompletableFuture<Integer> updateTo(String version, boolean ignoreMeeting, boolean ignoreUserActivity) {
        final CompletableFuture<Integer> resultFuture = new CompletableFuture<>();
        mHandler.post(() -> {
            if (mUpdateContext == DeviceUpdateContext.IDLE ||
                    mUpdateContext == DeviceUpdateContext.CHECK_REQUESTED)
            {
                final IFWUpdateService service = mSource;
                if (service != null) {
                    try {
                        FWUpdateReturnCode rc = service.updateTo(version, false, ignoreMeeting, ignoreUserActivity);
                        @UpdateResult int result;
                        if (rc != null) {
                            switch (rc) {
                                case OK:
                                    result = UpdateResult.OK;
                                    break;
                                case BlockedByMeeting:
                                    result = UpdateResult.BlockedByMeeting;
                                    break;
                                case BlockedByUserActivity:
                                    result = UpdateResult.BlockedByUserActivity;
                                    break;
                                case Busy:
                                    result = UpdateResult.Busy;
                                    break;
                                case VersionUnavailable:
                                    result = UpdateResult.VersionUnavailable;
                                    break;
                                case IncorrectValue:
                                    result = UpdateResult.IncorrectValue;
                                    break;
                                case Failed:
                                default:
                                    result = UpdateResult.Failed;
                                    break;
                            }
                        } else {
                            result = UpdateResult.Failed;
                        }
                        if (result == UpdateResult.OK) {
                            mUpdateContext = DeviceUpdateContext.UPDATE_TO_VERSION_REQUESTED;
                            // UPDATE_PENDING is stored through updateDevice, not
                            // updateDeviceAndNotify, so the new context is not attached to this
                            // state.
                            StateBuilder deviceBuilder = mDeviceInfoManager.newStateBuilder();
                            deviceBuilder.setComponentUpdateStatus(UpdateStatus.UPDATE_PENDING);
                            mDeviceInfoManager.updateDevice(deviceBuilder);
                            scheduleTimeOutChecking();
                            // Progress for an explicit version update uses a fixed 1,000 ms
                            // dispatcher interval, unlike updateFirmware, where the caller chooses
                            // the interval.
                            long progressDispatchInterval = TimeUnit.SECONDS.toMillis(1L);
                            clearProgressDispatchers();
                            mUpdateProgressDispatcher.setInterval(progressDispatchInterval);
                            mDownloadProgressDispatcher.setInterval(progressDispatchInterval);
                        }
                        resultFuture.complete(result);
                    } catch (RemoteException e) {
                        // The remote failure is published as UPDATE_FAILED and the future
                        // completes with Failed, but mUpdateContext is left as it was.
                        Log.e(getTag(), "Failed to start firmware update", e);
                        StateBuilder deviceStateBuilder = mDeviceInfoManager.newStateBuilder();
                        deviceStateBuilder.setComponentUpdateStatus(UpdateStatus.UPDATE_FAILED);
                        updateDeviceAndNotify(deviceStateBuilder);
                        resultFuture.complete(UpdateResult.Failed);
                    }
                } else {
                    resultFuture.complete(UpdateResult.Failed);
                }
            } else {
                Log.w(getTag(), "Update already in progress, dropping request");
                resultFuture.complete(UpdateResult.Busy);
            }
        });
        return resultFuture;
    }

    /**
     * The configuration is built on the caller's thread, so the random start offset is drawn when
     * the call is made. A null schedule or a null time window gives a null configuration, which is
     * still sent to setSchedule. Only an OK result stores the schedule in the device state.
     */
    @AnyThread
    @ScheduleUpdateResult
    public CompletableFuture<Integer> scheduleUpdate(@Nullable UpdateSchedule updateSchedule) {
        ScheduledUpdateConfiguration cfg = updateScheduleToConfig(updateSchedule);

        final CompletableFuture<Integer> resultFuture = new CompletableFuture<>();
        mHandler.post(() -> {
            final IFWUpdateService service = mSource;
            if (service != null) {
                try {
                    @ScheduleUpdateResult int result;
                    FWUpdateReturnCode rc = service.setSchedule(cfg);
                    if (rc != null) {
                        switch (rc) {
                            case OK:
                                result = ScheduleUpdateResult.OK;
                                StateBuilder deviceBuilder = mDeviceInfoManager.newStateBuilder();
                                deviceBuilder.setUpdateSchedule(updateSchedule);
                                updateDeviceAndNotify(deviceBuilder);
                                break;
                            case PastDate:
                                result = ScheduleUpdateResult.PAST_DATE;
                                break;
                            case OutOfRange:
                                result = ScheduleUpdateResult.OUT_OF_RANGE;
                                break;
                            default:
                                result = ScheduleUpdateResult.FAILED;
                        }
                    } else {
                        result = ScheduleUpdateResult.FAILED;
                    }
                    resultFuture.complete(result);
                } catch (RemoteException e) {
                    Log.e(getTag(), "Failed to schedule an update", e);
                    resultFuture.complete(ScheduleUpdateResult.FAILED);
                }
            } else {
                resultFuture.complete(ScheduleUpdateResult.FAILED);
            }
        });

        return resultFuture;
    }

    /**
     * Converts a schedule into service configuration. For a 120-minute window, the start becomes
     * the window's start plus up to 9 minutes 59.999 seconds, and the retry wait is (120 - 10 -
     * 30) / 5 = 16 minutes. The period is 0, and the update is not forced through meetings or user
     * activity.
     */
    private ScheduledUpdateConfiguration updateScheduleToConfig(@Nullable UpdateSchedule updateSchedule) {
        if (updateSchedule == null) {
            return null;
        } else {
            if (updateSchedule.when == null) {
                Log.e(getTag(), "updateSchedule.when is null, ignoring");
                return null;
            }

            Date when = new Date(
                    updateSchedule.when.getFromAsDate().getTime() +
                            new Random().nextInt(
                                    (int) TimeUnit.MINUTES.toMillis(SCHEDULE_TIME_RANDOMIZED_WINDOW_MINS)));

            // Integer division truncates, so a window of 119.5 minutes counts as 119.
            final long scheduleWindowMinutes =
                    (updateSchedule.when.getToAsDate().getTime() -
                            updateSchedule.when.getFromAsDate().getTime()) / 60000;

            // The cast applies to the difference before the division, so the integer division by 5
            // truncates as well. A 121-minute window gives (121 - 40) / 5 = 16. A window shorter
            // than 40 minutes gives a negative wait; 30 minutes gives -2.
            int retryWaitMinutes = (int)
                    (scheduleWindowMinutes - SCHEDULE_TIME_RANDOMIZED_WINDOW_MINS -
                            SCHEDULE_TIME_END_MARGIN_MINS) / SCHEDULE_BUSY_RETRY_COUNT;
            Log.d(getTag(), "updateSchedule retry every " + retryWaitMinutes + " minutes");

            return new ScheduledUpdateConfiguration.Builder()
                    .setDate(when)
                    .setRetryWaitMinutes(retryWaitMinutes)
                    .setUpdateToVersion(updateSchedule.manifest)
                    .setPeriodMinutes(0)
                    .setIgnoreMeeting(false)
                    .setIgnoreUserActivity(false)
                    .build();
        }
    }

    /**
     * Copies the service's next-version information into the builder. Empty values are skipped,
     * and existing properties are left as they are. Any exception removes all seven next-version
     * properties, including those set earlier in this call.
     */
    private void addNewVersionInfo(@NonNull final IFWUpdateService source, @NonNull final StateBuilder deviceStateBuilder) {
        try {
            String collabOsNextVersion = source.getCollabOSVersion(true);
            if (!TextUtils.isEmpty(collabOsNextVersion)) {
                deviceStateBuilder.setProperty(COLLABOS_NEXT_VERSION, collabOsNextVersion);
            } else {
                Log.d(getTag(),"addNewVersionInfo next CollabOsVersion is NULL or EMPTY.");
            }
            String newVersionName = source.getVersion(true);
            if (!TextUtils.isEmpty(newVersionName)) {
                Log.d(getTag(), "addNewVersionInfo newVersion is " + newVersionName);
                // ASW and NEXT_FIRMWARE_VERSION both take the getVersion(true) value. ASWTS is
                // added only when a content resolver is available.
                deviceStateBuilder.setProperty(DeviceProperty.ASW, newVersionName);
                deviceStateBuilder.setProperty(DeviceProperty.NEXT_FIRMWARE_VERSION, newVersionName);

                ContentResolver resolver = context.getContentResolver();
                if (resolver != null) {
                    long lastChangedTimeStamp = TimestampUtil.getLastChangedTimestamp(resolver, CFG_SERVICE_ASWTS_KEY, newVersionName);
                    deviceStateBuilder.setProperty(ASWTS, String.valueOf(lastChangedTimeStamp));
                }
            } else {
                Log.d(getTag(), "addNewVersionInfo newVersionName is EMPTY. No new version detected.");
            }

            newVersionName = source.getVersionName(true);
            if (!TextUtils.isEmpty(newVersionName)) {
                Log.d(getTag(), "addNewVersionInfo newVersionName is " + newVersionName);
                // The description is always written as "", and the notes URL is stored as
                // returned, without an emptiness check.
                deviceStateBuilder.setProperty(DeviceProperty.NEXT_FIRMWARE_VERSION_NAME, newVersionName);
                deviceStateBuilder.setProperty(DeviceProperty.NEXT_FIRMWARE_VERSION_DESCRIPTION, "");
                deviceStateBuilder.setProperty(DeviceProperty.NEXT_FIRMWARE_VERSION_NOTES_URL, source.getVersionNotesURL(true));
            } else {
                Log.d(getTag(), "addNewVersionInfo newVersionName is EMPTY. No new version name detected.");
            }
        } catch (Exception e) {
            deviceStateBuilder.removeProperty(DeviceProperty.ASW);
            deviceStateBuilder.removeProperty(DeviceProperty.ASWTS);
            deviceStateBuilder.removeProperty(DeviceProperty.NEXT_FIRMWARE_VERSION);
            deviceStateBuilder.removeProperty(DeviceProperty.NEXT_FIRMWARE_VERSION_NAME);
            deviceStateBuilder.removeProperty(DeviceProperty.NEXT_FIRMWARE_VERSION_DESCRIPTION);
            deviceStateBuilder.removeProperty(DeviceProperty.NEXT_FIRMWARE_VERSION_NOTES_URL);
            deviceStateBuilder.removeProperty(DeviceProperty.COLLABOS_NEXT_VERSION);
        }

    }

    /**
     * Runs only from IDLE and moves the context to CHECK_REQUESTED. Whatever next-version
     * information the service already holds is published before a fresh check is requested. A
     * non-OK return code goes through checkFWUpdateReturnCode. This path does not arm the watchdog
     * itself.
     */
    @AnyThread
    public void checkNewVersion() {
        mHandler.post(() -> {
            final IFWUpdateService source = mSource;
            if (source != null) {
                Log.d(getTag(), "checkNewVersion called.");
                if (mUpdateContext == DeviceUpdateContext.IDLE) {
                    try {
                        mUpdateContext = DeviceUpdateContext.CHECK_REQUESTED;
                        final StateBuilder deviceStateBuilder = mDeviceInfoManager.newStateBuilder();

                        addNewVersionInfo(source, deviceStateBuilder);
                        updateDeviceAndNotify(deviceStateBuilder);

                        final FWUpdateReturnCode rc = source.checkForNewVersion();
                        Log.d(getTag(), "checkForNewVersion called with return code " + rc);
                        if (rc != FWUpdateReturnCode.OK) {
                            checkFWUpdateReturnCode(rc);
                        }
                    } catch (RemoteException e) {
                        Log.e(getTag(), "checkNewVersion failed.", e);
                        notifyUpdateFailed(DeviceUpdateErrorCode.UNKNOWN);
                    }
                } else {
                    Log.w(getTag(), "Checking for a new version ignored. We are in the middle of " + mUpdateContext);
                }
            } else {
                Log.e(getTag(), "updateService is NULL. Connected?");
            }
        });
    }

    /**
     * Maps the service's per-job result to the device model; null and unmapped values become NONE.
     */
    @NonNull
    private UpdateResultCode convertFromFirmware(@Nullable FWUpdateResultCode resultCode) {
        if (resultCode == null) {
            return UpdateResultCode.NONE;
        }

        switch (resultCode) {
            case Successful:
                return UpdateResultCode.SUCCESSFUL;
            case RebootRequired:
                return UpdateResultCode.REBOOT_REQUIRED;
            case Failed:
                return UpdateResultCode.FAILED;
            default:
                return UpdateResultCode.NONE;
        }
    }

    /**
     * Adds one description per job, keyed by subsystem name, with progress 0 and the converted
     * result code. An exception at any job, such as a null subsystem, stops the loop; descriptions
     * added before it stay.
     */
    private void addUpdateJobDescription(@NonNull StateBuilder deviceStateBuilder,
                                        @NonNull List<FWUpdateJobDescription> update_descriptions) {
        try {
            for (int i = 0; i < update_descriptions.size(); i++) {
                FWUpdateJobDescription fwUpdateJobDescription = update_descriptions.get(i);
                UpdateJobDescription jobDescription = new UpdateJobDescription(fwUpdateJobDescription.getCurVer(),
                        fwUpdateJobDescription.getToVer(),
                        fwUpdateJobDescription.getModification(),
                        convertFromFirmware(fwUpdateJobDescription.getResultCode()),
                        0);

                deviceStateBuilder.setUpdateJobDescription(fwUpdateJobDescription.getSubsystem().name(), jobDescription);
            }
        } catch (Exception e) {
            Log.e(getTag(), "Failed to get UpdateJobDescription.", e);
        }
    }

    /**
     * Publishes UPDATE_FAILED with the reason's API value, the current time in milliseconds as
     * UPDATE_ERROR_TS and freshly read versions. The context is reset to IDLE only after
     * publishing, so the failure still carries the context of the request that failed.
     */
    private void notifyUpdateFailed(@NonNull DeviceUpdateErrorCode reason) {
        Log.d(getTag(), "notifyUpdateFailed with a code " + reason.apiValue);
        final StateBuilder deviceStateBuilder = mDeviceInfoManager.newStateBuilder();
        deviceStateBuilder.setComponentUpdateStatus(UpdateStatus.UPDATE_FAILED);
        deviceStateBuilder.setProperty(UPDATE_ERROR_CODE, reason.apiValue);
        deviceStateBuilder.setProperty(UPDATE_ERROR_TS, Long.toString(System.currentTimeMillis()));
        clearProgressDispatchers();
        updateDeviceVersions(deviceStateBuilder);
        updateDeviceAndNotify(deviceStateBuilder);
        mUpdateContext = DeviceUpdateContext.IDLE;
    }

    /**
     * Cancels any pending watchdog and posts a new one UPDATE_TIMEOUT later, so each call moves
     * the deadline. Calls at 0 and 4 minutes make it fire at 9 minutes. When it fires, it reports
     * TIMEOUT only if the context is not IDLE.
     */
    private void scheduleTimeOutChecking() {
        Log.d(getTag(), "scheduleTimeOutChecking");
        mHandler.removeCallbacksAndMessages(TIMEOUT_TOKEN);
        mHandler.postDelayed(() -> {
            if (mUpdateContext != DeviceUpdateContext.IDLE) {
                Log.e(getTag(), "scheduleTimeOutChecking: Update Timeout. FWUpdateService didn't answer for " + UPDATE_TIMEOUT, new TimeoutException("TimeOutOccurred"));
                notifyUpdateFailed(DeviceUpdateErrorCode.TIMEOUT);
                mHandler.removeCallbacksAndMessages(TIMEOUT_TOKEN);
            } else {
                Log.d(getTag(), "scheduleTimeOutChecking: OK. State: " + mUpdateContext);
            }
        }, TIMEOUT_TOKEN, UPDATE_TIMEOUT);
    }


}
