/*
 * Runs firmware checks, image downloads and installs as a message-driven state machine on an
 * Android Handler. Public entry points check the current state for Busy, cancel earlier work and
 * post a first ManagerState. handleMessage then passes each message to one step method, which
 * posts the next state, waits for a communicator, factory or engine callback to post it, or ends
 * the flow through theEnd. Each message carries a StateFlowContext with the flow's flags, target
 * version, manifest, download task and job list, while the manager keeps the selected
 * communicator, the registered engines and lazily loaded current and next manifests backed by
 * FWManifestStoreUtil. Listener callbacks all go out under mListenerLock, and ServiceConfiguration
 * holds the current manifest version property and the attempt and failure counters.
 */
package com.garnelix.service.fwupdate.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garnelix.service.configuration.ServiceConfiguration;
import com.garnelix.service.fwupdate.FWUpdateServiceDelegate;
import com.garnelix.service.fwupdate.analytics.FWUpdateAnalytics;
import com.garnelix.service.fwupdate.analytics.FWUpdateAnalyticsEventType;
import com.garnelix.service.fwupdate.comm.IOTACommunicator;
import com.garnelix.service.fwupdate.comm.ProductType;
import com.garnelix.service.fwupdate.comm.usb.state.UsbPushReceiverSM;
import com.garnelix.service.fwupdate.engine.ILogiUpdateEngineListener;
import com.garnelix.service.fwupdate.engine.LogiUpdateEngineDecorator;
import com.garnelix.service.fwupdate.engine.LogiUpdateEngineResult;
import com.garnelix.service.fwupdate.manager.state.StateFlowContext;
import com.garnelix.service.fwupdate.manager.state.StateFlowContext.StateFlowCtxHolder;
import com.garnelix.service.fwupdate.manifest.FWManifest;
import com.garnelix.service.fwupdate.manifest.FWManifestParseUtil;
import com.garnelix.service.fwupdate.manifest.FWManifestStoreUtil;
import com.garnelix.service.fwupdate.manifest.FWVersion;
import com.garnelix.service.fwupdate.manifest.node.AndroidNode;
import com.garnelix.service.fwupdate.manifest.node.ApplicationNode;
import com.garnelix.service.fwupdate.manifest.node.HWNode;
import com.garnelix.service.fwupdate.manifest.node.SubsystemNode;
import com.garnelix.service.fwupdate.utils.FWImagesStorage;
import com.garnelix.service.fwupdate.utils.FWTestsUtil;
import com.garnelix.service.models.update.FWUpdateFlow;
import com.garnelix.service.models.update.FWUpdateGlobalState;
import com.garnelix.service.models.update.FWUpdateJobDescription;
import com.garnelix.service.models.update.FWUpdateReturnCode;
import com.garnelix.service.models.update.FWUpdateSource;
import com.garnelix.service.models.update.FWUpdateSubsystem;
import com.garnelix.service.models.update.UpdateState;
import com.garnelix.service.utils.ServiceUtils;
import com.garnelix.service.utils.log.Logger;
import com.garnelix.service.utils.log.LoggerManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Main state machine of FW Update module.
 */
public class FWUpdateManager extends Handler {
    private static final String TAG = "Logi_FWUPDS_" + FWUpdateManager.class.getSimpleName();
    private static final Logger LOGGER = LoggerManager.getDefault().getLogger(TAG);

    /**
     * Interface used by external module to listen for update progress
     *
     */
    public interface IFWUpdateManagerListener {
        /**
         * Requests to stop all background tasks of other services on the device on which update is occurring
         *
         * @return a boolean value of whether all services were successfully stopped or not
         */
        boolean onRequestServicesStop();

        /**
         * Notifies that the update has started
         *
         * @param updateFlow  the current update flow state
         * @param jobs  the list of pending/current jobs for update
         * @param ver  the version being updated to
         * @param forcedUpdate  whether update is forced
         * @param recoveryUpdate  whether update is a disaster or routine check recovery
         */
        void onUpdateStarted(@NonNull FWUpdateFlow updateFlow, @NonNull List<FWUpdateJobDescription> jobs, @Nullable String ver, boolean forcedUpdate, boolean recoveryUpdate);
        /**
         * Notifies that update has finished
         *
         * @param updateFlow  the current update flow state
         * @param jobs  list of pending/current jobs for update
         */
        void onUpdateFinished(@NonNull FWUpdateFlow updateFlow, @NonNull List<FWUpdateJobDescription> jobs);
        /**
         * Notifies that a job for a particular component has made some update progress
         *
         * @param updateFlow  the current update flow state
         * @param taskIdx  the task ID
         * @param state   the {@link UpdateState} state
         * @param progress  the progress value
         */
        void onUpdateProgress(@NonNull FWUpdateFlow updateFlow, int taskIdx, @NonNull UpdateState state, float progress);
        /**
         * Notifies that the global state has changed
         *
         * @param updateFlow  the current update flow state
         * @param globalState  the current global state
         */
        void onStateUpdate(@NonNull FWUpdateFlow updateFlow, @NonNull FWUpdateGlobalState globalState);

        /**
         * Notifies that a download has made some progress
         *
         * @param updateFlow  the current update flow state
         * @param ver  the version being downloaded
         * @param percents  the progress value
         */
        void onDownloadProgress(@NonNull FWUpdateFlow updateFlow, @Nullable String ver, float percents);
    }

    /**
     * Full state machine for update
     */
    enum ManagerState {
        /**
         * Initial state
         */
        Idle,

        /**
         * State used to perform a disaster recovery check
         */
        DisasterCheck,

        /**
         * State used to perform a routine check
         */
        RoutineCheck,

        /**
         * State used to perform a routine check download task
         */
        RoutineCheckDownloadTaskResponse,

        /**
         * State used to check for an update
         */
        Check,

        /**
         * State used to check for an update while a firmware has not been downloaded
         */
        CheckNextManifest,

        /**
         * State used to update immediately to a specific firmware version
         */
        UpdateNowTo,

        /**
         * State used to download the manifest file of next firmware version
         */
        GetManifest,

        /**
         * State used to check the validity of the manifest file of next firmware version
         */
        CheckManifest,

        /**
         * State used indicate the firmware images have been downloaded
         */
        DownloadImages,

        /**
         * State used to update download task
         */
        DownloadImagesDownloadTaskResponse,

        /**
         * State used to indicate downloading images is in progress
         */
        DownloadingImages,

        /**
         * State used to indicate an update is ready to be started
         */
        UpdateStarted,

        /**
         * State used to prepare for update
         */
        PrepareUpdate,

        /**
         * State used to start update
         */
        Update,

        /**
         * State used to continue update
         */
        Updating,

        /**
         * State used to report results on a per job basis
         */
        Updated
    }

    /**
     * Used only to locate the embedded recovery image files that disaster recovery installs.
     */
    @NonNull
    private final Context mContext;
    /**
     * Holds the persisted current manifest version, the force-using-usb-comm flag, and the
     * recovery attempt and version failure counters that this class increments and resets.
     */
    @NonNull
    private final ServiceConfiguration mConfiguration;
    /**
     * Receives every state the machine enters, plus recovery, failure and per-job result events.
     */
    @NonNull
    private final FWUpdateAnalytics mAnalyticsManager;
    /**
     * Fixed at construction from the hardware model and passed with every manifest request to a
     * communicator.
     */
    @NonNull
    private final ProductType mProductType;

    /**
     * One engine per subsystem. The Android entry is dereferenced with no null check when
     * manifests are requested and when hardware and Android versions are read, so an Android
     * engine must be added before any check or update flow runs.
     */
    @NonNull
    private final HashMap<FWUpdateSubsystem, LogiUpdateEngineDecorator> mEngines = new HashMap<>();

    /**
     * The network, USB and ZIP communicators are set from outside and any of them may be null;
     * selectCommunicator picks among them and cancelAnyPendingTasks cancels them.
     */
    @Nullable
    private IOTACommunicator mNetCommunicator;
    @Nullable
    private IOTACommunicator mUsbCommunicator;
    @Nullable
    private IOTACommunicator mZipCommunicator;
    /**
     * Chosen by selectCommunicator each time a flow's first step calls configure, and reused by
     * that flow's later steps. It is null when no usable communicator exists and is reset to null
     * when pending tasks are cancelled.
     */
    @Nullable
    private IOTACommunicator mSelectedCommunicator;

    /**
     * Lazy cache of the stored current manifest. Null means not loaded yet or nothing stored, so
     * getCurrentManifest reads storage again on each call while it stays null.
     */
    @Nullable
    private FWManifest mCurrentManifest;
    /**
     * Lazy cache of the stored next manifest, a newer manifest whose images may still need
     * downloading or installing. It is loaded and cleared the same way as the current manifest
     * cache.
     */
    @Nullable
    private FWManifest mNextManifest;

    /**
     * Created the first time a routine check or image download needs a download task.
     * cancelAnyPendingTasks stops it but keeps it for reuse.
     */
    @Nullable
    private FWDownloadTaskFactory mDownloadTaskFactory;

    /**
     * Guards mListener and every listener callback. Callbacks run while this lock is held, so
     * setListener waits for any callback in progress.
     */
    @NonNull
    private final Object mListenerLock = new Object();
    @Nullable
    private IFWUpdateManagerListener mListener;

    /**
     * handleMessage sets this to the state of each message before running its step, and theEnd and
     * cancelAnyPendingTasks set it back to Idle. The public entry points read it under this
     * object's monitor to decide whether to return Busy.
     */
    @NonNull
    private ManagerState mCurrentState = ManagerState.Idle;
    /**
     * Records the state returned by the last step and is used only to detect changes worth
     * logging.
     */
    @NonNull
    private ManagerState mNextState = ManagerState.Idle;
    /**
     * True only while cancelAnyPendingTasks runs. handleMessage drops every message it receives
     * while this is set.
     */
    private boolean mIsStopping;

    /**
     * Constructor for FWUpdateManager class
     *
     * @param ctx  context object(usually application context)
     * @param configuration  service config for this class
     * @param analyticsManager  analytics manager object that will be used for logging update results
     */
    public FWUpdateManager(@NonNull Context ctx, @NonNull final ServiceConfiguration configuration, @NonNull FWUpdateAnalytics analyticsManager) {
        // The constructor calls the no-argument Handler constructor implicitly, so the manager is
        // bound to the Looper of the thread that creates it. That thread must have a Looper, and
        // every step method runs on it.
        mConfiguration = configuration;
        mContext = ctx;
        mAnalyticsManager = analyticsManager;
        // Only the Diddy hardware model maps to its own product type; every other model, including
        // any not listed, is treated as Kong.
        switch (ServiceConfiguration.getHwModel()) {
            case Diddy:
                mProductType = ProductType.Diddy;
                break;
            default:
                mProductType = ProductType.Kong;
                break;
        }
        Log.d(TAG, "Product: " + mProductType);
    }

    /**
     * Adds an {@link com.garnelix.service.fwupdate.engine.ILogiUpdateEngine} for {@link LogiUpdateEngineDecorator} object
     * Subsequent update requests for the same subsystem WILL OVERRIDE the previously added engine
     *
     * @param engine LogiUpdateEngineDecorator object
     */
    public void addUpdateEngine(final LogiUpdateEngineDecorator engine) {
        LOGGER.traceMethodCall("engine", engine);
        mEngines.put(engine.getSubsystem(), engine);
    }

    /**
     * Sets communicator that works over the network for {@link IOTACommunicator} object
     *
     * @param communicator object that implements the {@link IOTACommunicator} interface and works over the network
     */
    public void setNetCommunicator(final IOTACommunicator communicator) {
        LOGGER.traceMethodCall("communicator", communicator);
        mNetCommunicator = communicator;
    }

    /**
     * Sets communicator that works over USB for {@link IOTACommunicator} object
     *
     * @param communicator object that implements the {@link IOTACommunicator} interface and works over USB
     */
    public void setUsbCommunicator(final IOTACommunicator communicator) {
        LOGGER.traceMethodCall("communicator", communicator);
        mUsbCommunicator = communicator;
    }

    /**
     * Sets communicator for {@link IOTACommunicator} object that uses a ZIP file on disk
     *
     * @param communicator object that implements the {@link IOTACommunicator} interface and works over disk
     */
    public void setZipCommunicator(final IOTACommunicator communicator) {
        LOGGER.traceMethodCall("communicator", communicator);
        mZipCommunicator = communicator;
    }

    /**
     * Adds a listener that can be used to track download and update progress
     *
     * @param listener  implementation of {@link IFWUpdateManagerListener} interface
     */
    public void setListener(final IFWUpdateManagerListener listener) {
        LOGGER.traceMethodCall("listener", listener);
        // Because the callbacks also hold this lock, a new listener is swapped in only between
        // callbacks, never during one.
        synchronized(mListenerLock) {
            mListener = listener;
        }
    }

    /**
     * Starts a check for new version (without a forced update)
     *
     * @return code indicating whether the check was started successfully, or other code for failure reason
     */
    public FWUpdateReturnCode checkFW() {
        LOGGER.traceMethodCall();
        return checkFW(null, false);
    }

    /**
     * Possibly starts a check for new version (without a forced update)
     *
     * @param updateSource source of the update file   can be null to auto-discover the update source
     * @param periodic  whether this is a periodic check
     * @return code indicating whether the check was started successfully, or other code for failure reason
     */
    public FWUpdateReturnCode checkFW(@Nullable FWUpdateSource updateSource, boolean periodic) {
        LOGGER.traceMethodCall("updateSource", updateSource, "periodic", periodic);
        // Only states at or after UpdateStarted in the enum's declaration order count as busy. An
        // earlier check or background download is cancelled below and replaced, so reordering the
        // enum changes which work can be interrupted.
        synchronized(this) {
            if (mCurrentState != ManagerState.Idle && mCurrentState.ordinal() >= ManagerState.UpdateStarted.ordinal()) {
                Log.w(TAG, "Manager busy in state: " + mCurrentState.name());
                return FWUpdateReturnCode.Busy;
            }
        }
        final FWUpdateFlow updateFlow = FWUpdateFlow.forCheckFW(updateSource, periodic);
        // Passing false cancels the network and ZIP communicators, engines and download factory
        // but leaves the USB communicator running. It also clears the cached manifests, which the
        // new flow reloads from storage.
        cancelAnyPendingTasks(false);
        // sendMessageWithoutResult wraps the context in a holder with a null result, which is what
        // the Check step expects.
        sendMessageWithoutResult(ManagerState.Check, new StateFlowContext(updateFlow).setUpdateSource(updateSource));
        return FWUpdateReturnCode.OK;
    }

    /**
     * Starts a check for new version and performs an update
     *
     * @param updateSource  source of the update file   can be null to auto-discover the update source
     * @param forced  whether this should be a forced update or only for new version
     * @return code indicating whether the process was started successfully, or other code for failure reason
     */
    public FWUpdateReturnCode checkFWAndUpdate(@Nullable FWUpdateSource updateSource, boolean forced) {
        LOGGER.traceMethodCall("updateSource", updateSource, "forced", forced);
        synchronized(this) {
            if (mCurrentState != ManagerState.Idle && mCurrentState.ordinal() >= ManagerState.UpdateStarted.ordinal()) {
                Log.w(TAG, "Manager busy in state: " + mCurrentState.name());
                return FWUpdateReturnCode.Busy;
            }
        }
        final FWUpdateFlow updateFlow = FWUpdateFlow.forCheckFWAndUpdate(updateSource, forced);
        // UpdateStarted is reported before cancelling and before any step runs, so the listener
        // hears about the update even if the Check step then ends with NoConnection.
        updateStatus(updateFlow, FWUpdateGlobalState.UpdateStarted);
        cancelAnyPendingTasks(false);
        sendMessageWithoutResult(ManagerState.Check, new StateFlowContext(updateFlow).setUpdate(true).setForcedUpdate(forced).setUpdateSource(updateSource));
        return FWUpdateReturnCode.OK;
    }

    /**
     * Performs an immediate update to most recent update file downloaded
     *
     * @return code indicating whether the process was started successfully, or other code for failure reason
     */
    public FWUpdateReturnCode updateNow() {
        return updateNow(false);
    }

    /**
     * Performs an immediate update to most recent update file downloaded
     *
     * @param scheduled  whether the update was scheduled
     * @return code indicating whether the process was started successfully, or other code for failure reason
     */
    public FWUpdateReturnCode updateNow(boolean scheduled) {
        LOGGER.traceMethodCall("scheduled", scheduled);

        // Both manifests must have a non-empty version. Each getter may read storage when its
        // cache is empty, so a manifest saved by an earlier check is still found after a cancel.
        if(getManifestVersion(getNextManifest()).isEmpty() || getManifestVersion(getCurrentManifest()).isEmpty()) {
            Log.e(TAG, "There is no next version or checkFW() has not been called/completed");
            return FWUpdateReturnCode.VersionUnavailable;
        }

        // getNextManifest cannot be null here, because the check above rejected an empty version,
        // and getManifestVersion returns an empty string for a null manifest.
        return updateNow(getNextManifest().ver, false, scheduled);
    }

    /**
     * Performs an immediate update to the specified version
     *
     * @param ver  the version to update to
     * @param forced  whether the update should be forced or not
     * @return code indicating whether the process was started successfully, or other code for failure reason
     */
    public FWUpdateReturnCode updateNow(String ver, boolean forced) {
        return updateNow(ver, forced, false);
    }

    /**
     * Performs an immediate update to the specified version
     *
     * @param ver  the version to update to
     * @param forced  whether the update should be forced or not
     * @param scheduled  whether the update was scheduled
     * @return code indicating whether the process was started successfully, or other code for failure reason
     */
    public FWUpdateReturnCode updateNow(String ver, boolean forced, boolean scheduled) {
        LOGGER.traceMethodCall("ver", ver, "forced", forced, "scheduled", scheduled);

        synchronized(this) {
            // The version must pass FWVersion.verifyVersion before any state is checked, so a
            // malformed request gets IncorrectValue even while the manager is busy.
            if (TextUtils.isEmpty(ver) || !FWVersion.verifyVersion(ver)) {
                Log.w(TAG, "updateNow: Incorrect FW version");
                return FWUpdateReturnCode.IncorrectValue;
            }
            // Without a forced flag, updateNowTo must compare the requested version against the
            // current manifest, so a stored current manifest is required. Forced updates skip this
            // check.
            if(!forced && getManifestVersion(getCurrentManifest()).isEmpty()) {
                Log.e(TAG, "There is no current manifest, checkFW() has to be called and completed first");
                return FWUpdateReturnCode.VersionUnavailable;
            }

            // This blocks only the install states from UpdateStarted onward; a running check or
            // download is cancelled below instead.
            if (mCurrentState.ordinal() > ManagerState.DownloadingImages.ordinal()) {
                Log.w(TAG, "FWUpdateManager is busy, update in progress");
                return FWUpdateReturnCode.Busy;
            }
        }

        final String nextVer = getManifestVersion(getNextManifest());
        // This is true only when the request names the stored next manifest. For example, with
        // next manifest version X, requesting X gives true; with no next manifest, nextVer is
        // empty and the result is false.
        final boolean isNewVersionUpdate = !ServiceUtils.isStringEmpty(nextVer) && nextVer.equals(ver);
        final FWUpdateFlow updateFlow = FWUpdateFlow.forUpdateNow(scheduled, isNewVersionUpdate, forced);
        cancelAnyPendingTasks(false);
        sendMessageWithoutResult(ManagerState.UpdateNowTo, new StateFlowContext(updateFlow).setUpdate(true).setVer(ver).setForcedUpdate(forced));
        return FWUpdateReturnCode.OK;
    }

    /**
     * Checks the current system in Routine update
     *
     * @param recover  whether to recover the current system in case it's broken
     * @param allowDownloading  whether downloading should be allowed if system is broken but the necessary files are unavailable
     * @return code indicating whether the routine check was started successfully, or other code for failure reason
     */
    public FWUpdateReturnCode routineCheckSystem(boolean recover, boolean allowDownloading) {
        LOGGER.traceMethodCall("recover", recover, "allowDownloading", allowDownloading);

        synchronized(this) {
            // Unlike checkFW, a routine check refuses any non-Idle state, including a background
            // download.
            if (mCurrentState != ManagerState.Idle) {
                Log.w(TAG, "There is an activity ongoing, do not check system in: " + mCurrentState);
                return FWUpdateReturnCode.Busy;
            }
        }
        cancelAnyPendingTasks(false);
        // The recover flag chooses both the flow type reported to the listener and whether the
        // routine check may go on to install.
        sendMessageWithoutResult(ManagerState.RoutineCheck,
                new StateFlowContext(recover ? FWUpdateFlow.RoutineRecoveryChecking : FWUpdateFlow.RoutineChecking)
                .setRoutineCheckRecover(recover).setRoutineCheckAllowDownloading(allowDownloading));
        return FWUpdateReturnCode.OK;
    }

    /**
     * Performs a disaster recovery check of the subsystems
     *
     * @param forced  whether to recover all subsystems regardless of their reported versions
     * @return code indicating whether the disaster check was started successfully, or other code for failure reason
     */
    public FWUpdateReturnCode disasterCheckSystem(boolean forced) {
        LOGGER.traceMethodCall("forced", forced);

        synchronized(this) {
            if (mCurrentState != ManagerState.Idle) {
                Log.e(TAG, "BUG: Incorrect flow, there is an activity ongoing, do not check system in: " + mCurrentState);
                return FWUpdateReturnCode.Busy;
            }
        }
        cancelAnyPendingTasks(false);
        // setDisasterRoutineCheckRecover(true) marks the flow so that reportUpdateResult updates
        // the disaster counters and reports DisasterCheckDone or DisasterCheckFailed, and does not
        // promote any manifest to current.
        sendMessageWithoutResult(ManagerState.DisasterCheck,
                new StateFlowContext(forced ? FWUpdateFlow.DisasterForcedUpdate : FWUpdateFlow.DisasterRecoveryChecking)
                        .setDisasterRoutineCheckRecover(true).setForcedUpdate(forced));
        return FWUpdateReturnCode.OK;
    }

    /**
     * Sets the current manifest version
     *
     * @param version  the current manifest version string
     */
    public void setCurrentManifestVersionSafely(@Nullable String version){
        // This writes the same property that getCurrentManifestVersion falls back to when no
        // manifest is stored. The write is ignored unless the machine is Idle.
        if(mCurrentState != ManagerState.Idle) {
            Log.w(TAG, "Trying to set manifest version in state: " + mCurrentState);
            return;
        }

        mConfiguration.setPropertyString("manifest-current-ver", version);
    }

    /**
     * Removes the current and the next manifest files
     */
    public void removeManifestsSafely(){
        if(mCurrentState != ManagerState.Idle) {
            Log.w(TAG, "Trying to remove manifests in state: " + mCurrentState);
            return;
        }

        // The in-memory caches are cleared before storage, so the next getter call reads the
        // now-empty storage and returns null.
        mNextManifest = null;
        mCurrentManifest = null;

        FWManifestStoreUtil.removeNextManifest();
        FWManifestStoreUtil.removeCurrentManifest();
    }

    /**
     * Stops the update task
     */
    public void stop() {
        LOGGER.traceMethodCall();
        // stop is the only caller here that also cancels the USB communicator; new flows started
        // through the entry points leave it running.
        cancelAnyPendingTasks(true);
    }

    private void cancelAnyPendingTasks(boolean cancelUsbComm) {
        LOGGER.traceMethodCall("cancelUsbComm", cancelUsbComm);

        synchronized(this) {
            // This flag is set under the same monitor as the synchronized handleMessage, so if a
            // step is running on the handler thread this waits for it to finish. Every message
            // handled after that returns at once.
            mIsStopping = true;
        }

        if (mNetCommunicator != null) {
            mNetCommunicator.cancel();
        }

        if (mUsbCommunicator != null && cancelUsbComm) {
            mUsbCommunicator.cancel();
        }

        if (mZipCommunicator != null) {
            mZipCommunicator.cancel();
        }

        // Every registered engine is stopped, not only the one applying a job.
        mEngines.values().forEach(LogiUpdateEngineDecorator::stop);

        if (mDownloadTaskFactory != null) {
            mDownloadTaskFactory.stop();
        }

        // The posted runnable lands behind every message already queued, so once it runs those
        // messages have been taken off the queue and dropped because mIsStopping is set. The
        // caller holds lock until wait releases it, so notify cannot fire before wait starts. The
        // wait is capped at 1000 ms. When this method runs on the handler thread itself, as it
        // does from updateDownloadStatus, the runnable can only run after the step returns, so the
        // wait lasts the full second.
        final Object lock = new Object();
        synchronized (lock) {
            this.post(() -> {
                synchronized (lock) {
                    lock.notify();
                }
            });
            try {
                lock.wait(1000);
            } catch (final Exception ignored) {
                Log.w(TAG, "Exception while purging Handler queue");
            }
        }

        // After the queue is drained, the communicator selection, state and manifest caches are
        // reset, so the next flow re-selects a communicator and reloads manifests from storage.
        mSelectedCommunicator = null;
        mCurrentState = ManagerState.Idle;
        mNextManifest = null;
        mCurrentManifest = null;

        synchronized(this) {
            // Clearing the flag lets messages posted after this point be handled normally again.
            mIsStopping = false;
        }
    }

    /**
     * handleMessage is synchronized on the same monitor the entry points use for their Busy
     * checks, so those checks never see a step half done.
     */
    @Override
    public synchronized void handleMessage(@NonNull Message msg) {
        // A message that arrives during cancellation is discarded without changing any state.
        if(mIsStopping) {
            return;
        }

        // msg.obj is always a StateFlowCtxHolder built by sendMessageWithResult, which pairs the
        // flow context with an optional step result.
        final StateFlowCtxHolder<?> ctx = (StateFlowCtxHolder<?>) msg.obj;
        final ManagerState oldCurrentState = mCurrentState;
        final ManagerState oldNextState = mNextState;
        // msg.what is the ordinal that sendMessageWithResult stored. The state is set before the
        // step runs, so busy checks and the step itself see the state now in progress.
        mCurrentState = ManagerState.values()[msg.what];
        // Analytics receives an event for every message, including each download progress and
        // update progress report.
        mAnalyticsManager.sendStateMachineNewState(mCurrentState.name());
        if(mCurrentState != oldCurrentState) {
            Log.d(TAG, "handleMessage: currentState=" + mCurrentState.name() + ", ctx=" + ctx);
        }

        ManagerState nextState;
        // Each step returns the state the flow is now in: the state it just posted, the state
        // whose asynchronous callback it is waiting for, or Idle from theEnd. The asserts, which
        // check only when assertions are enabled, record which result each state's holder carries:
        // null for states posted with sendMessageWithoutResult, and a download task, manifest
        // result, images result or update progress result for states posted from callbacks.
        switch(mCurrentState) {
            case DisasterCheck:
                assert ctx.getResult() == null;
                nextState = disasterRoutineCheck(ctx);
                break;
            case RoutineCheck:
                assert ctx.getResult() == null;
                nextState = routineCheck(ctx);
                break;
            case RoutineCheckDownloadTaskResponse:
                assert ctx.getResult() instanceof FWDownloadTask;
                nextState = handleRoutineCheckDownloadTaskResponse(ctx);
                break;
            case Check:
                assert ctx.getResult() == null;
                nextState = checkForNewFw(ctx);
                break;
            case CheckNextManifest:
                assert ctx.getResult() instanceof StateFlowContext.GetManifestResult;
                nextState = checkNextManifest(ctx);
                break;
            case GetManifest:
                assert ctx.getResult() == null;
                nextState = downloadManifest(ctx);
                break;
            case CheckManifest:
                assert ctx.getResult() instanceof StateFlowContext.GetManifestResult;
                nextState = checkManifest(ctx);
                break;
            case DownloadImages:
                assert ctx.getResult() == null;
                nextState = downloadImages(ctx);
                break;
            case DownloadImagesDownloadTaskResponse:
                assert ctx.getResult() instanceof FWDownloadTask;
                nextState = handleImagesDownloadTaskResponse(ctx);
                break;
            case DownloadingImages:
                assert ctx.getResult() instanceof StateFlowContext.GetImagesResult;
                nextState = updateDownloadStatus(ctx);
                break;
            case UpdateNowTo:
                assert ctx.getResult() == null;
                nextState = updateNowTo(ctx);
                break;
            case PrepareUpdate:
                assert ctx.getResult() == null;
                nextState = prepareUpdate(ctx);
                break;
            case Update:
                assert ctx.getResult() == null;
                nextState = update(ctx);
                break;
            case Updating:
                assert ctx.getResult() instanceof StateFlowContext.UpdateProgressResult;
                nextState = updating(ctx);
                break;
            case Updated:
                assert ctx.getResult() == null;
                nextState = reportUpdateResult(ctx);
                break;
            case Idle:
            default:
                // An Idle message runs no step and leaves the machine Idle.
                nextState = ManagerState.Idle;
                break;
        }
        // mNextState is kept only so the log line below fires when either state changes.
        mNextState = nextState;
        if(mCurrentState != oldCurrentState || mNextState != oldNextState) {
            Log.d(TAG, "handledMessage: currentState=" + mCurrentState + ", nextState=" + nextState + ", ctx=" + ctx);
        }
    }

    private ManagerState disasterRoutineCheck(StateFlowCtxHolder<?> ctx) {
        LOGGER.traceMethodCall();

        // configure selects a communicator here too, even though disaster recovery installs
        // embedded images and does not download.
        updateStatus(ctx.getFlowCtx().getUpdateFlow(), FWUpdateGlobalState.DisasterCheck);
        configure(ctx);

        // A forced check lists every non-Android subsystem. Otherwise only subsystems whose
        // reported or overridden version or hardware version is invalid are listed.
        final LinkedList<FWUpdateSubsystem> subsystemsToRecover = subsystemsToRecover(ctx.getFlowCtx().forcedUpdate);
        if(subsystemsToRecover.isEmpty()) {
            Log.d(TAG, "No subsystem that needs Disaster Recovery");
            // Successful, reset disaster recovery attempts counter
            mConfiguration.resetCounter("disaster-recovery-attempts");
            updateStatus(ctx.getFlowCtx().getUpdateFlow(), FWUpdateGlobalState.DisasterCheckDone);

            return theEnd(ctx.getFlowCtx().getUpdateFlow());
        }

        Log.w(TAG, subsystemsToRecover + " do not return correct versions, start disaster recovery");

        // Any missing engine or missing embedded image is filtered out in
        // prepareDisasterRecoveryUpdate.
        return prepareDisasterRecoveryUpdate(ctx, subsystemsToRecover);
    }

    private ManagerState routineCheck(StateFlowCtxHolder<?> ctx) {
        LOGGER.traceMethodCall("recover", ctx.getFlowCtx().routineCheckRecover, "allowDownloading", ctx.getFlowCtx().routineCheckAllowDownloading);

        updateStatus(ctx.getFlowCtx().getUpdateFlow(), FWUpdateGlobalState.RoutineCheck);
        configure(ctx);

        // Without a current manifest there are no target versions to compare against, so the check
        // ends as not possible and the recovery attempts counter is reset.
        if(getCurrentManifest() == null) {
            Log.d(TAG, "No manifest, no way to check the system");

            mConfiguration.resetCounter("routine-check-recover-attempts");
            updateStatus(ctx.getFlowCtx().getUpdateFlow(), FWUpdateGlobalState.RoutineCheckNotPossible);
            mAnalyticsManager.sendRoutineCheckFailed("NoCurrentManifest");

            return theEnd(ctx.getFlowCtx().getUpdateFlow());
        }

        // routineCheck true lets test override versions stand in for reported ones. No forced flag
        // is passed, so only subsystems behind the manifest, or applications whose version differs
        // from it, count.
        if(!anythingToUpdate(getCurrentManifest(), true)) {
            Log.i(TAG, "All systems have correct versions");

            updateStatus(ctx.getFlowCtx().getUpdateFlow(), FWUpdateGlobalState.RoutineCheckDone);
            // Successful, reset recover attempts counter
            mConfiguration.resetCounter("routine-check-recover-attempts");

            return theEnd(ctx.getFlowCtx().getUpdateFlow());
        }

        updateStatus(ctx.getFlowCtx().getUpdateFlow(), FWUpdateGlobalState.PartialyUpdatedSystem);
        Log.v(TAG, "Some subsystem has not been updated or rolled back to old fw");

        // Without recover, the flow reports PartialyUpdatedSystem and then RoutineCheckDone, and
        // ends without installing anything.
        if(!ctx.getFlowCtx().routineCheckRecover) {
            Log.v(TAG, "Routine Check Recovery is not active");

            updateStatus(ctx.getFlowCtx().getUpdateFlow(), FWUpdateGlobalState.RoutineCheckDone);
            return theEnd(ctx.getFlowCtx().getUpdateFlow());
        }

        // Try to recover from a partially updated system
        final LinkedList<FWUpdateJob> updateJobs = prepareUpdateJobs(getCurrentManifest(), false, true);
        // These jobs are built only to report to analytics; prepareUpdate builds the jobs that
        // actually run.
        mAnalyticsManager.sendRoutineCheckRecovery(updateJobs);
        if(mDownloadTaskFactory == null) {
            mDownloadTaskFactory = new FWDownloadTaskFactory();
        }
        // The third argument is true when downloading is not allowed. It fills the same slot
        // downloadImages uses to ignore the Android image. The callback posts the created task to
        // RoutineCheckDownloadTaskResponse, and returning RoutineCheck leaves the flow waiting for
        // it.
        mDownloadTaskFactory.getDownloadTask(getCurrentManifest(), getSubsystemsHwVersions(),
                !ctx.getFlowCtx().routineCheckAllowDownloading,
                t -> sendMessageWithResult(ManagerState.RoutineCheckDownloadTaskResponse, StateFlowContext.DownloadTaskCreateResult.createFlowCtxHolder(ctx.getFlowCtx(), t)));

        return ManagerState.RoutineCheck;
    }

    private ManagerState handleRoutineCheckDownloadTaskResponse(StateFlowCtxHolder<?> ctx) {
        final FWDownloadTask task = (FWDownloadTask) ctx.getResult();
        // The current manifest is read again here because cancellation in between clears the
        // cache; if storage no longer has it, recovery has no target version.
        if(getCurrentManifest() == null) {
            Log.e(TAG, "Routine check failed to get the current manifest");

            updateStatus(ctx.getFlowCtx().getUpdateFlow(), FWUpdateGlobalState.RoutineCheckNotPossible);
            return theEnd(ctx.getFlowCtx().getUpdateFlow());
        }
        // Missing images need both permission to download and a connected communicator. When every
        // image is already local, recovery goes ahead without a connection.
        if(task.anythingToDownload()) {
            Log.v(TAG, "There is a missing image(s) to do Routine Check recovery update");

            if(!ctx.getFlowCtx().routineCheckAllowDownloading) {
                Log.d(TAG, "Recovery is not possible, downloading images is not allowed");
                updateStatus(ctx.getFlowCtx().getUpdateFlow(), FWUpdateGlobalState.RoutineCheckNotPossible);
                return theEnd(ctx.getFlowCtx().getUpdateFlow());
            }

            if(mSelectedCommunicator == null || !mSelectedCommunicator.isConnectionAvailable()) {
                Log.e(TAG, "Recovery is not possible, communicator is not ready");

                updateStatus(ctx.getFlowCtx().getUpdateFlow(), FWUpdateGlobalState.RoutineCheckNotPossible);
                mAnalyticsManager.sendRoutineCheckFailed("CommunicatorIsNotReady");
                return theEnd(ctx.getFlowCtx().getUpdateFlow());
            }
        }

        // The context becomes a recovery update to the current manifest's own version.
        // recoveryUpdate lets updateNowTo accept a version that is not newer, and the
        // routineCheckRecover flag already set skips its connection checks.
        ctx.getFlowCtx().setDownloadTask(task).setVer(getCurrentManifest().ver).setRecoveryUpdate(true).setUpdate(true);
        updateStatus(ctx.getFlowCtx().getUpdateFlow(), FWUpdateGlobalState.UpdatingPartialyUpdatedSystem);
        return sendMessageWithoutResult(ManagerState.UpdateNowTo, ctx.getFlowCtx());
    }

    private ManagerState checkForNewFw(StateFlowCtxHolder<?> ctx) {
        LOGGER.traceMethodCall();

        configure(ctx);

        // NoConnection is reported and the flow ends when selectCommunicator found nothing usable.
        if (mSelectedCommunicator == null || !mSelectedCommunicator.isConnectionAvailable()) {
            updateStatus(ctx.getFlowCtx().getUpdateFlow(), FWUpdateGlobalState.NoConnection);
            return theEnd(ctx.getFlowCtx().getUpdateFlow());
        }

        // The stored version comes from the current manifest or, failing that, from the
        // manifest-current-ver property. A known version with no stored manifest fetches that
        // version's manifest; no version at all fetches the initial manifest; otherwise the
        // manifest that follows the current one is requested.
        final String storedVersion = getCurrentManifestVersion();
        Log.d(TAG, "storedVersion: " + storedVersion);
        if(storedVersion != null && getCurrentManifest() == null) {
            Log.v(TAG, "Manifest version is in System Properties, download the file");
            // GetManifest downloads the version named by ver, and checkManifest then treats the
            // result as the initial manifest because getCurrentManifest is still empty.
            ctx.getFlowCtx().ver = getCurrentManifestVersion();
            return sendMessageWithoutResult(ManagerState.GetManifest, ctx.getFlowCtx());
        }

        if(storedVersion == null) {
            Log.d(TAG, "storedVersion is null, downloading initial manifest with ver=null");

            // No previous version
            updateStatus(ctx.getFlowCtx().getUpdateFlow(), FWUpdateGlobalState.DownloadingManifest);
            // A null current version asks the communicator for the initial manifest, and
            // CheckManifest handles the reply as the device's current manifest.
            mSelectedCommunicator.getNextManifest(mProductType, null, mEngines.get(FWUpdateSubsystem.Android).getHwVersion(), (code, result) -> {
                Log.v(TAG, "Received initial manifest: " + result + " code: " + code);
                sendMessageWithResult(ManagerState.CheckManifest, StateFlowContext.GetManifestResult.createFlowCtxHolder(ctx.getFlowCtx(), code, result));
            });

            return ManagerState.CheckManifest;
        } else {
            updateStatus(ctx.getFlowCtx().getUpdateFlow(), FWUpdateGlobalState.CheckingForNewVersion);
            // The reply may be an empty string, meaning nothing newer exists, which
            // checkNextManifest handles separately from a parse failure.
            mSelectedCommunicator.getNextManifest(mProductType, getManifestVersion(getCurrentManifest()), mEngines.get(FWUpdateSubsystem.Android).getHwVersion(), (code, result) -> {
                Log.v(TAG, "Received next manifest: " + result + " code: " + code);
                sendMessageWithResult(ManagerState.CheckNextManifest, StateFlowContext.GetManifestResult.createFlowCtxHolder(ctx.getFlowCtx(), code, result));
            });
            return ManagerState.CheckNextManifest;
        }
    }

    private ManagerState updateNowTo(StateFlowCtxHolder<?> ctx) {
        LOGGER.traceMethodCall();

        configure(ctx);

        // A routine-check recovery skips the connection requirement because its images may already
        // be local; every other flow needs a connected communicator.
        if (!ctx.getFlowCtx().routineCheckRecover &&
                (mSelectedCommunicator == null || !mSelectedCommunicator.isConnectionAvailable())) {
            updateStatus(ctx.getFlowCtx().getUpdateFlow(), FWUpdateGlobalState.NoConnection);
            return theEnd(ctx.getFlowCtx().getUpdateFlow());
        }

        if(getCurrentManifest() == null) {
            Log.e(TAG, "Unable to get the current manifest");

            updateStatus(ctx.getFlowCtx().getUpdateFlow(), FWUpdateGlobalState.FailedToGetManifest);
            return theEnd(ctx.getFlowCtx().getUpdateFlow());
        }

        final StateFlowContext flowCtx = ctx.getFlowCtx();
        // Unless the update is a recovery or forced, the target must be newer than the current
        // manifest. For example, with current version X, requesting X again ends with
        // NoUpdateRequired.
        if(!flowCtx.recoveryUpdate && !flowCtx.forcedUpdate && !getCurrentManifest().isNewerVersion(flowCtx.ver)) {
            Log.w(TAG, "Non forced/recovery update to the same/older version is not allowed: " + getCurrentManifest().ver + " to " + flowCtx.ver);

            updateStatus(ctx.getFlowCtx().getUpdateFlow(), FWUpdateGlobalState.NoUpdateRequired);
            return theEnd(ctx.getFlowCtx().getUpdateFlow());
        }

        // A stored next or current manifest with exactly the requested version is reused;
        // otherwise the manifest is downloaded first through GetManifest.
        flowCtx.manifest = getManifestIfDownloaded(flowCtx.ver);
        updateStatus(ctx.getFlowCtx().getUpdateFlow(), FWUpdateGlobalState.UpdateStarted);

        if(flowCtx.manifest == null) {
            Log.i(TAG, "No manifest for desired version, get the manifest and do update to: " + flowCtx.ver);
            return sendMessageWithoutResult(ManagerState.GetManifest, ctx.getFlowCtx());
        } else {
            return triggerDownload(flowCtx.manifest, ctx.getFlowCtx());
        }
    }

    private ManagerState downloadManifest(StateFlowCtxHolder<?> ctx) {
        LOGGER.traceMethodCall();

        // This is checked again because the communicator chosen at the start of the flow may have
        // lost its connection since then.
        if(mSelectedCommunicator == null || !mSelectedCommunicator.isConnectionAvailable()) {
            updateStatus(ctx.getFlowCtx().getUpdateFlow(), FWUpdateGlobalState.NoConnection);
            return theEnd(ctx.getFlowCtx().getUpdateFlow());
        }

        final StateFlowContext flowCtx = ctx.getFlowCtx();
        updateStatus(ctx.getFlowCtx().getUpdateFlow(), FWUpdateGlobalState.DownloadingManifest);
        // flowCtx.ver names the version to fetch, and the reply goes to CheckManifest together
        // with the same flow context.
        mSelectedCommunicator.getManifest(mProductType, flowCtx.ver, mEngines.get(FWUpdateSubsystem.Android).getHwVersion(), (code, result) -> {
            Log.v(TAG, "Received manifest");
            sendMessageWithResult(ManagerState.CheckManifest, StateFlowContext.GetManifestResult.createFlowCtxHolder(ctx.getFlowCtx(), code, result));
        });

        return ManagerState.CheckManifest;
    }

    private ManagerState checkNextManifest(StateFlowCtxHolder<?> ctx) {
        LOGGER.traceMethodCall();

        final StateFlowContext.GetManifestResult getManifestResult = (StateFlowContext.GetManifestResult) ctx.getResult();

        // Any result code other than Success, including a timeout or disconnect, ends the flow
        // with FailedToGetNextManifest.
        if(getManifestResult.getResultCode() != IOTACommunicator.ResultCode.Success) {
            Log.e(TAG, "Failed to get next manifest");

            updateStatus(ctx.getFlowCtx().getUpdateFlow(), FWUpdateGlobalState.FailedToGetNextManifest);
            return theEnd(ctx.getFlowCtx().getUpdateFlow());
        }

        if(getCurrentManifest() == null) {
            Log.e(TAG, "BAD FLOW: Missing the current manifest in checkNextManifest");

            updateStatus(ctx.getFlowCtx().getUpdateFlow(), FWUpdateGlobalState.FailedToGetNextManifest);
            return theEnd(ctx.getFlowCtx().getUpdateFlow());
        }

        // An empty reply means the server has nothing newer. If the device is still behind its
        // current manifest, the flow reports PartialyUpdatedSystem and ends. Otherwise UpToDate,
        // through updateStatus, removes the next manifest and cleans cached images, and
        // triggerDownload then fetches any images of the current manifest that are missing and, in
        // update flows, installs them.
        if(ServiceUtils.isStringEmpty(getManifestResult.getString())) {
            if(anythingToUpdate(getCurrentManifest(), false)) {
                Log.e(TAG, "Some subsystem has not been updated or rolled back to old fw");
                updateStatus(ctx.getFlowCtx().getUpdateFlow(), FWUpdateGlobalState.PartialyUpdatedSystem);

                return theEnd(ctx.getFlowCtx().getUpdateFlow());
            }

            Log.i(TAG, "Received empty next manifest, no update available");
            updateStatus(ctx.getFlowCtx().getUpdateFlow(), FWUpdateGlobalState.UpToDate);

            return triggerDownload(getCurrentManifest(), ctx.getFlowCtx());
        }

        final FWManifest nextManifest = FWManifestParseUtil.parseManifest(getManifestResult.getString());
        if(nextManifest == null || !nextManifest.verifyMandatoryFields()) {
            updateStatus(ctx.getFlowCtx().getUpdateFlow(), FWUpdateGlobalState.IncorrectManifestFile);
            return theEnd(ctx.getFlowCtx().getUpdateFlow());
        }

        // An older or same-version manifest is accepted only in a forced flow.
        if(!getCurrentManifest().isNewerVersion(nextManifest.ver) && !ctx.getFlowCtx().forcedUpdate) {
            Log.e(TAG, "OTA server returned older or the same manifest version: " + nextManifest.ver);

            updateStatus(ctx.getFlowCtx().getUpdateFlow(), FWUpdateGlobalState.IncorrectManifestFile);
            return theEnd(ctx.getFlowCtx().getUpdateFlow());
        }

        // A stored next manifest with a different version is discarded, so at most one next
        // manifest stays on disk.
        final FWManifest storedNextManifest = getNextManifest();
        if(storedNextManifest != null && !getManifestVersion(storedNextManifest).equals(nextManifest.ver)) {
            removeNextManifest();
        }

        // The same holder, still carrying its GetManifestResult, is posted to CheckManifest, which
        // parses the string again and runs the hardware and install checks.
        return sendMessageWithResult(ManagerState.CheckManifest, ctx);
    }

    private ManagerState checkManifest(StateFlowCtxHolder<?> ctx) {
        LOGGER.traceMethodCall();

        final StateFlowContext.GetManifestResult getManifestResult = (StateFlowContext.GetManifestResult) ctx.getResult();

        // A failed request or an empty body both end as FailedToGetManifest here, unlike
        // checkNextManifest, where an empty body means up to date.
        if(getManifestResult.getResultCode() != IOTACommunicator.ResultCode.Success || ServiceUtils.isStringEmpty(getManifestResult.getString())) {
            updateStatus(ctx.getFlowCtx().getUpdateFlow(), FWUpdateGlobalState.FailedToGetManifest);
            return theEnd(ctx.getFlowCtx().getUpdateFlow());
        }

        final FWManifest manifest = FWManifestParseUtil.parseManifest(getManifestResult.getString());
        if(manifest == null || !manifest.verifyMandatoryFields()) {
            updateStatus(ctx.getFlowCtx().getUpdateFlow(), FWUpdateGlobalState.IncorrectManifestFile);
            return theEnd(ctx.getFlowCtx().getUpdateFlow());
        }

        // When the device reports a hardware version, the manifest's Android node must list it in
        // hwVersions or equal its single hwVersion. For example, device hardware B passes with
        // hwVersions A and B but fails with hwVersion A alone. An empty device hardware version is
        // only logged and the manifest is accepted.
        final String curHw = mEngines.get(FWUpdateSubsystem.Android).getHwVersion();
        if (!TextUtils.isEmpty(curHw) && !ServiceUtils.isStringEmpty(curHw)) {
            boolean isCorrectManifestFile = false;
            if (FWManifest.isHwVersionsProvided(manifest.android.hwVersions) &&
                    Arrays.asList(manifest.android.hwVersions).contains(curHw)) {
                isCorrectManifestFile = true;
            } else if(FWManifest.isHwVersionProvided(manifest.android.hwVersion) &&
                    curHw.equals(manifest.android.hwVersion)) {
                isCorrectManifestFile = true;
            }

            if (!isCorrectManifestFile) {
                Log.e(TAG, "The manifest is not for the current hw: " + curHw);

                updateStatus(ctx.getFlowCtx().getUpdateFlow(), FWUpdateGlobalState.IncorrectManifestFile);
                return theEnd(ctx.getFlowCtx().getUpdateFlow());
            }
        } else {
            Log.e(TAG, "The device does not have hw version");
        }

        // Update flows go straight to images without saving the manifest as next; it stays in the
        // context and is promoted to current when the install succeeds.
        if(ctx.getFlowCtx().update) {
            Log.d(TAG, "Downloaded manifest for update, ver: " + manifest.ver + " forced: " + ctx.getFlowCtx().forcedUpdate + " recovery: " + ctx.getFlowCtx().recoveryUpdate);

            // Update flow - request downloading images
            ctx.getFlowCtx().manifest = manifest;
            return triggerDownload(manifest, ctx.getFlowCtx());
        }

        // No forced flag and no test overrides are used here; the result drives every non-update
        // branch below.
        final boolean anythingToUpdate = anythingToUpdate(manifest, false);
        // An empty current version means this reply is the initial manifest, either from the
        // null-version request or from GetManifest after only the property version was known.
        if(getManifestVersion(getCurrentManifest()).isEmpty()) {
            Log.i(TAG, "Received the current manifest");
            // No previous version, just initial startup
            if (!anythingToUpdate) {
                Log.i(TAG, "System is up-to-date, save the current manifest and check the next ver");

                // If saving fails the flow ends. Otherwise a fresh Check context finds the stored
                // version and asks for the manifest that follows it.
                if(!saveCurrentManifest(manifest)) {
                    updateStatus(ctx.getFlowCtx().getUpdateFlow(), FWUpdateGlobalState.FailedToGetManifest);
                    return theEnd(ctx.getFlowCtx().getUpdateFlow());
                }
                return sendMessageWithNewCtx(ManagerState.Check, FWUpdateFlow.NewVersionChecking);
            }
            else {
                Log.w(TAG, "We received the manifest but some subsystem(s) has to be updated immediately");

                // The save result is ignored here. The new context updates the device to this
                // manifest's version through UpdateNowTo, which finds the manifest just saved with
                // getManifestIfDownloaded and accepts the same version because it is a recovery.
                saveCurrentManifest(manifest);
                final StateFlowContext newCtx = new StateFlowContext(FWUpdateFlow.PartiallyUpdatedSystemUpdating)
                        .setVer(manifest.ver).setRecoveryUpdate(true).setUpdate(true);
                updateStatus(newCtx.getUpdateFlow(), FWUpdateGlobalState.UpdatingPartialyUpdatedSystem);
                return sendMessageWithoutResult(ManagerState.UpdateNowTo, newCtx);
            }
        }

        // A newer manifest either needs installing or is already matched by the device.
        if(getCurrentManifest().isNewerVersion(manifest.ver)) {
            if(anythingToUpdate) {
                Log.i(TAG, "There is a new manifest version: " + manifest.ver + " and system has to be updated");
                // We know that there is a new manifest. We have to download images and update
                if(getNextManifest() == null || !manifest.ver.equals(getNextManifest().ver)) {
                    saveNextManifest(manifest);
                }
                updateStatus(ctx.getFlowCtx().getUpdateFlow(), FWUpdateGlobalState.NewVerAvailable);
                return triggerDownload(manifest, ctx.getFlowCtx());
            } else {
                Log.i(TAG, "There is a new manifest version: " + manifest.ver + " but the system is already up-to-date");
                // We have a new manifest but the system is up-to-date, lets request the next manifest
                if(!saveCurrentManifest(manifest)) {
                    updateStatus(ctx.getFlowCtx().getUpdateFlow(), FWUpdateGlobalState.FailedToGetManifest);
                    return theEnd(ctx.getFlowCtx().getUpdateFlow());
                }
                removeNextManifest();

                // Update the current manifest and check the next version again
                Log.i(TAG, "Check if we have the next hop for the new version");
                return sendMessageWithNewCtx(ManagerState.Check, FWUpdateFlow.NewVersionChecking);
            }
        } else {
            // Manifest from the server has older or the same version. Not possible
            Log.e(TAG, "We got a manifest of the older/same version: " + manifest.ver + " ignore");
            // UpToDate also clears the next manifest and cleans cached images before the current
            // manifest's images are checked.
            updateStatus(ctx.getFlowCtx().getUpdateFlow(), FWUpdateGlobalState.UpToDate);
            return triggerDownload(getCurrentManifest(), ctx.getFlowCtx());
        }
    }

    private ManagerState triggerDownload(FWManifest manifest, StateFlowContext ctx) {
        LOGGER.traceMethodCall();

        // A routine-check recovery may proceed with no communicator, because its images may be
        // local; handleImagesDownloadTaskResponse still requires one if anything must be fetched.
        if(!ctx.routineCheckRecover &&
                (mSelectedCommunicator == null || !mSelectedCommunicator.isConnectionAvailable())) {
            Log.e(TAG, "Downloading images is not possible, communicator is not ready");
            updateStatus(ctx.getUpdateFlow(), FWUpdateGlobalState.FailedToDownloadImages);

            return theEnd(ctx.getUpdateFlow());
        }

        // The manifest stored in the context is the one that downloadImages, prepareUpdate and
        // updateCurrentManifest use later.
        ctx.manifest = manifest;
        return sendMessageWithoutResult(ManagerState.DownloadImages, ctx);
    }

    private ManagerState downloadImages(StateFlowCtxHolder<?> ctx) {
        LOGGER.traceMethodCall();

        final String curAndroidVersion = mEngines.get(FWUpdateSubsystem.Android).getVersion();
        // The Android image is ignored when FWVersion.isNewerVersion(current Android version,
        // manifest Android version) is false and the flow is not forced. This needs the Android
        // engine to be registered.
        final boolean ignoreAndroid = !FWVersion.isNewerVersion(curAndroidVersion, ctx.getFlowCtx().manifest.android.ver) && !ctx.getFlowCtx().forcedUpdate;
        if(mDownloadTaskFactory == null) {
            mDownloadTaskFactory = new FWDownloadTaskFactory();
        }
        // The task is built from the manifest and the hardware versions of available subsystems;
        // its callback posts DownloadImagesDownloadTaskResponse, and the flow waits in
        // DownloadImages.
        mDownloadTaskFactory.getDownloadTask(ctx.getFlowCtx().manifest, getSubsystemsHwVersions(), ignoreAndroid,
                t -> sendMessageWithResult(ManagerState.DownloadImagesDownloadTaskResponse, StateFlowContext.DownloadTaskCreateResult.createFlowCtxHolder(ctx.getFlowCtx(), t)));

        return ManagerState.DownloadImages;
    }

    private ManagerState handleImagesDownloadTaskResponse(StateFlowCtxHolder<?> ctx) {
        // The task is kept in the context so that doDownload can fetch its jobs.
        ctx.getFlowCtx().downloadTask = (FWDownloadTask) ctx.getResult();
        if(ctx.getFlowCtx().downloadTask.anythingToDownload()) {
            Log.v(TAG, "We have to download images: " + ctx.getFlowCtx().downloadTask.jobs.size());

            if(mSelectedCommunicator == null || !mSelectedCommunicator.isConnectionAvailable()) {
                Log.e(TAG, "Downloading images is not possible, communicator is not ready");
                updateStatus(ctx.getFlowCtx().getUpdateFlow(), FWUpdateGlobalState.FailedToDownloadImages);

                return theEnd(ctx.getFlowCtx().getUpdateFlow());
            }

            Log.v(TAG, "Download uses communicator: " + mSelectedCommunicator.getClass().getName());
            doDownload(mSelectedCommunicator, ctx.getFlowCtx());
            return ManagerState.DownloadingImages;
        } else if(ctx.getFlowCtx().update) {
            Log.d(TAG, "Nothing to download, all images are available, apply images");
            return sendMessageWithoutResult(ManagerState.PrepareUpdate, ctx.getFlowCtx());
        } else {
            Log.d(TAG, "Nothing to download");
            return theEnd(ctx.getFlowCtx().getUpdateFlow());
        }
    }

    private void doDownload(IOTACommunicator communicator, StateFlowContext ctx) {
        LOGGER.traceMethodCall();
        updateStatus(ctx.getUpdateFlow(), FWUpdateGlobalState.DownloadingImages);
        // Cached images are cleaned against the current manifest and this flow's manifest before
        // fetching.
        cleanCachedImages(ctx.manifest);
        // Download in background when no update is requested
        ctx.downloadTask.backgroundDownload = !ctx.update;
        // The communicator reports repeatedly, and each report becomes a DownloadingImages message
        // that carries the same context.
        communicator.getImages(ctx.downloadTask, (code, progress) -> sendMessageWithResult(
                ManagerState.DownloadingImages, StateFlowContext.GetImagesResult.createFlowCtxHolder(ctx, code, progress)));
    }

    private ManagerState updateDownloadStatus(StateFlowCtxHolder<?> ctx) {

        final StateFlowContext.GetImagesResult result = (StateFlowContext.GetImagesResult) ctx.getResult();

        // Codes not listed here, and Success in a check-only flow, leave the switch and end the
        // flow.
        switch(result.getResultCode()) {
            case InProgress:
                // Progress goes to the listener with the context's version, and the flow stays in
                // DownloadingImages to wait for the next report.
                updateDownloadProgress(ctx.getFlowCtx().getUpdateFlow(), ctx.getFlowCtx().ver, result.getProgress());
                updateStatus(ctx.getFlowCtx().getUpdateFlow(), FWUpdateGlobalState.DownloadingImages);
                return ManagerState.DownloadingImages;
            case Failed:
                Log.e(TAG, "Failed download: " + result.getResultCode());

                updateStatus(ctx.getFlowCtx().getUpdateFlow(), FWUpdateGlobalState.FailedToDownloadImages);
                // Cancelling keeps the USB communicator running. It also sets mCurrentState to
                // Idle and clears the manifest caches before the flow ends, and on this handler
                // thread it blocks for its full one-second wait.
                cancelAnyPendingTasks(false);
                // A file pushed over USB is deleted after a failed download, as it is after a
                // successful one.
                if (ctx.getFlowCtx().updateSource == FWUpdateSource.USB_PUSH) {
                    UsbPushReceiverSM.deleteUpdateFile();
                }
                return theEnd(ctx.getFlowCtx().getUpdateFlow());
            case TimeOut:
            case Disconnected:
            case NotAuthorized:
                Log.e(TAG, "Download failed due to a connection issue: " + result.getResultCode());

                // Connection failures are reported, with cancellation, only in update flows; a
                // background download ends with no failure status.
                if(ctx.getFlowCtx().update) {
                    updateStatus(ctx.getFlowCtx().getUpdateFlow(), FWUpdateGlobalState.FailedToDownloadImages);
                    cancelAnyPendingTasks(false);
                } else {
                    Log.e(TAG, "Background download should not fail due to connection issue, BUG");
                }
                return theEnd(ctx.getFlowCtx().getUpdateFlow());
            case Success:
                // A progress value of 1 marks completion before DownloadedImages is reported.
                updateDownloadProgress(ctx.getFlowCtx().getUpdateFlow(), ctx.getFlowCtx().ver, 1);
                updateStatus(ctx.getFlowCtx().getUpdateFlow(), FWUpdateGlobalState.DownloadedImages);
                if (ctx.getFlowCtx().updateSource == FWUpdateSource.USB_PUSH) {
                    UsbPushReceiverSM.deleteUpdateFile();
                }
                if(ctx.getFlowCtx().update) {
                    Log.v(TAG, "Successfully downloaded all images, lets apply them");
                    return sendMessageWithoutResult(ManagerState.PrepareUpdate, ctx.getFlowCtx());
                }
        }

        return theEnd(ctx.getFlowCtx().getUpdateFlow());
    }

    private ManagerState prepareDisasterRecoveryUpdate(StateFlowCtxHolder<?> ctx, LinkedList<FWUpdateSubsystem> subsystems) {
        LOGGER.traceMethodCall("subsystems", subsystems);

        // There is one job per listed subsystem that has an available engine and an embedded
        // recovery image.
        ctx.getFlowCtx().updateJobs = prepareRecoveryUpdateJobs(subsystems);
        if(ctx.getFlowCtx().updateJobs.isEmpty()) {
            Log.e(TAG, "Missing embedded image(s) for component(s): " + subsystems);

            updateStatus(ctx.getFlowCtx().getUpdateFlow(), FWUpdateGlobalState.DisasterCheckFailed);
            mAnalyticsManager.sendDisasterCheckFailed(subsystems, "MissingEmbeddedImages");
            return theEnd(ctx.getFlowCtx().getUpdateFlow());
        } else {
            mAnalyticsManager.sendDisasterCheckRecovery(subsystems);
            ctx.getFlowCtx().setDisasterRoutineCheckRecover(true);
            return notifyAndStartUpdate(ctx);
        }
    }

    private ManagerState prepareUpdate(StateFlowCtxHolder<?> ctx) {
        // The routineCheckRecover flag turns on test override versions when jobs are chosen. An
        // empty job list ends the flow with NoUpdateRequired.
        ctx.getFlowCtx().updateJobs = prepareUpdateJobs(ctx.getFlowCtx().manifest, ctx.getFlowCtx().forcedUpdate, ctx.getFlowCtx().routineCheckRecover);
        if(ctx.getFlowCtx().updateJobs.isEmpty()) {
            // Nothing to update
            updateStatus(ctx.getFlowCtx().getUpdateFlow(), FWUpdateGlobalState.NoUpdateRequired);
            return theEnd(ctx.getFlowCtx().getUpdateFlow());
        } else {
            return notifyAndStartUpdate(ctx);
        }
    }

    private ManagerState notifyAndStartUpdate(StateFlowCtxHolder<?> ctx) {
        LOGGER.traceMethodCall();

        // Descriptions are numbered from 0 in job order, the same numbers update uses as task
        // indices in progress reports.
        final List<FWUpdateJobDescription> list = new ArrayList<>(ctx.getFlowCtx().updateJobs.size());
        int idx = 0;
        for(final FWUpdateJob job : ctx.getFlowCtx().updateJobs) {
            list.add(job.prepareJobDescription(idx++));
        }
        synchronized(mListenerLock) {
            if (mListener != null) {
                // Services are asked to stop first, and the update continues even if they report
                // failure.
                boolean servicesStopped = mListener.onRequestServicesStop();
                if (!servicesStopped) {
                    Log.e(TAG, "Services were not stopped properly. Continue anyway.");
                }
                // The recovery flag passed to the listener is true for both disaster and
                // routine-check recoveries.
                mListener.onUpdateStarted(ctx.getFlowCtx().getUpdateFlow(), list, ctx.getFlowCtx().ver, ctx.getFlowCtx().forcedUpdate, ctx.getFlowCtx().disasterRoutineCheckRecover || ctx.getFlowCtx().routineCheckRecover);
            } else {
                Log.e(TAG, "onUpdateStarted: no listener");
            }
        }
        updateStatus(ctx.getFlowCtx().getUpdateFlow(), FWUpdateGlobalState.Updating);

        return sendMessageWithoutResult(ManagerState.Update, ctx.getFlowCtx());
    }

    private ManagerState update(StateFlowCtxHolder<?> ctx) {
        // An index equal to the job count means every job has reached a final result.
        if(ctx.getFlowCtx().curUpdateJobIdx == ctx.getFlowCtx().updateJobs.size()) {
            // Update finished
            Log.i(TAG, "FW Update finished, report the result");
            return sendMessageWithoutResult(ManagerState.Updated, ctx.getFlowCtx());
        }

        // Apply update job
        final int taskIdx = ctx.getFlowCtx().curUpdateJobIdx;
        final FWUpdateJob job = ctx.getFlowCtx().updateJobs.get(taskIdx);
        Log.i(TAG, "Apply update for: " + job);

        // taskIdx is captured in the listener, so every result, even a late one, updates the job
        // it belongs to.
        final ILogiUpdateEngineListener listener =
                result -> sendMessageWithResult(ManagerState.Updating, StateFlowContext.UpdateProgressResult.createFlowCtxHolder(ctx.getFlowCtx(), taskIdx, result));

        // When the engine cannot start, a Failed result is posted through postRunnable, so it
        // arrives as a later Updating message and moves the flow on normally instead of running
        // inside this step.
        if(!job.getEngine().applyPayload(job.getFile().getAbsolutePath(), listener)) {
            Log.e(TAG, "Failed to start: " + job);
            postRunnable(() -> listener.onResult(
                    new LogiUpdateEngineResult(LogiUpdateEngineResult.ResultCode.Failed, "Failed to apply update file", 0f)));
        }

        // The flow waits in Update until the engine's first result posts an Updating message.
        return ManagerState.Update;
    }

    private ManagerState updating(StateFlowCtxHolder<?> ctx) {
        final StateFlowContext.UpdateProgressResult result = (StateFlowContext.UpdateProgressResult) ctx.getResult();
        final FWUpdateJob job = ctx.getFlowCtx().updateJobs.get(result.getTaskIdx());
        // The latest result is stored on the job; reportUpdateResult later reads the last one
        // stored.
        job.setResult(result.getResult());

        synchronized(mListenerLock) {
            if (mListener != null) {
                // Started, InProgress and RebootRequired keep the flow waiting for more results
                // from the same job. Successful, Failed, TimeOut, SystemNotAvailable and None
                // break out so the flow can move to the next job.
                switch (job.getResult().getCode()) {
                    case Started:
                        mListener.onUpdateProgress(ctx.getFlowCtx().getUpdateFlow(), result.getTaskIdx(), UpdateState.Started, 0);
                        return ManagerState.Updating;
                    case InProgress:
                        mListener.onUpdateProgress(ctx.getFlowCtx().getUpdateFlow(), result.getTaskIdx(), UpdateState.InProgress, job.getResult().getValue());
                        return ManagerState.Updating;
                    case Successful:
                        mListener.onUpdateProgress(ctx.getFlowCtx().getUpdateFlow(), result.getTaskIdx(), UpdateState.Success, 1);
                        break;
                    case Failed:
                    case TimeOut:
                    case SystemNotAvailable:
                    case None:
                        mListener.onUpdateProgress(ctx.getFlowCtx().getUpdateFlow(), result.getTaskIdx(), UpdateState.Failed, 0);
                        break;
                    case RebootRequired:
                        Log.d(TAG, "Reboot requested for " + job.getSubsystem());
                        mListener.onUpdateProgress(ctx.getFlowCtx().getUpdateFlow(), result.getTaskIdx(), UpdateState.RebootRequired, 0);
                        return ManagerState.Updating;
                }
            } else {
                // Without a listener, results are classified the same way, but nothing is
                // reported.
                switch (job.getResult().getCode()) {
                    case Started:
                    case InProgress:
                    case RebootRequired:
                        return ManagerState.Updating;
                    default:
                        break;
                }
            }
        }

        // The finished job's engine is stopped before the index advances; the next Update message
        // starts the next job or moves to Updated.
        job.getEngine().stop();
        ctx.getFlowCtx().curUpdateJobIdx++;

        return sendMessageWithoutResult(ManagerState.Update, ctx.getFlowCtx());
    }

    private ManagerState reportUpdateResult(StateFlowCtxHolder<?> ctx) {
        LOGGER.traceMethodCall();

        boolean failedSubsystem = false;
        boolean failedAndroid = false;
        boolean isAnySuccessful = false;
        final LinkedList<FWUpdateJobDescription> jobsResults = new LinkedList<>();
        int idx = 0;
        for(final FWUpdateJob job : ctx.getFlowCtx().updateJobs) {
            // Any result that is not final is treated as a failure. Failures are split into
            // Android and other subsystems because the two are judged by different rules below.
            switch (job.getResult().getCode()) {
                case Started:
                case InProgress:
                case RebootRequired:
                    Log.e(TAG, "Impossible case, update finished with wrong result, job: " + job);
                    // intentional fallthrough, treated as a failed job
                case Failed:
                case TimeOut:
                case SystemNotAvailable:
                case None:
                    if (job.getEngine().getSubsystem() == FWUpdateSubsystem.Android) {
                        failedAndroid = true;
                    } else {
                        failedSubsystem = true;
                    }
                    Log.e(TAG, "Failed update job: " + job);
                    break;
                case Successful:
                    isAnySuccessful = true;
                    break;
            }

            // Collect results
            jobsResults.add(job.prepareJobDescription(idx++));
        }

        synchronized(mListenerLock) {
            if (mListener != null) {
                mListener.onUpdateFinished(ctx.getFlowCtx().getUpdateFlow(), jobsResults);
            }
        }

        // Each recovery run increments its attempts counter and decrements any test override apply
        // counters; an ordinary update only reports its results.
        if(ctx.getFlowCtx().routineCheckRecover) {
            mConfiguration.incrementCounter("routine-check-recover-attempts");
            mAnalyticsManager.sendUpdateJobs(FWUpdateAnalyticsEventType.ROUTINE_CHECK_RESULT, jobsResults);
            FWTestsUtil.decrementOverrideVersionsApplyCounters(jobsResults);
        } else if(ctx.getFlowCtx().disasterRoutineCheckRecover) {
            mConfiguration.incrementCounter("disaster-recovery-attempts");
            mAnalyticsManager.sendUpdateJobs(FWUpdateAnalyticsEventType.DISASTER_CHECK_RESULT, jobsResults);
            FWTestsUtil.decrementOverrideVersionsApplyCounters(jobsResults);
        } else {
            mAnalyticsManager.sendUpdateJobs(FWUpdateAnalyticsEventType.UPDATE_RESULT, jobsResults);
        }

        // Example: an application job Successful and STM_PT Failed gives UpdatePartialyFailed.
        // Android Failed with an application job Successful gives UpdateFailed unless the flow was
        // forced, in which case it is UpdatePartialyFailed.
        FWUpdateGlobalState state;
        if(failedAndroid) {
            if(isAnySuccessful && ctx.getFlowCtx().forcedUpdate) {
                state = FWUpdateGlobalState.UpdatePartialyFailed;
                // Partial and complete results promote the flow's manifest to current and clean
                // the cache, except in disaster recovery, whose context carries no manifest.
                if(!ctx.getFlowCtx().disasterRoutineCheckRecover) {
                    updateCurrentManifest(ctx.getFlowCtx());
                    cleanCachedImages(ctx.getFlowCtx().manifest);
                }
            } else {
                state = FWUpdateGlobalState.UpdateFailed;
            }

            Log.e(TAG, "Android update failed, report: " + state);
            synchronized(mListenerLock) {
                if (mListener != null) mListener.onStateUpdate(ctx.getFlowCtx().getUpdateFlow(), state);
            }
        } else  if(failedSubsystem) {
            if(isAnySuccessful) {
                state = FWUpdateGlobalState.UpdatePartialyFailed;
                if(!ctx.getFlowCtx().disasterRoutineCheckRecover) {
                    updateCurrentManifest(ctx.getFlowCtx());
                    cleanCachedImages(ctx.getFlowCtx().manifest);
                }
            } else {
                state = FWUpdateGlobalState.UpdateFailed;
            }

            Log.e(TAG, "Subsystem update failed, report: " + state);
            synchronized(mListenerLock) {
                if (mListener != null) mListener.onStateUpdate(ctx.getFlowCtx().getUpdateFlow(), state);
            }
        } else {
            // Successful update
            state = FWUpdateGlobalState.Completed;
            if(!ctx.getFlowCtx().disasterRoutineCheckRecover) {
                updateCurrentManifest(ctx.getFlowCtx());
                cleanCachedImages(ctx.getFlowCtx().manifest);
            }

            Log.i(TAG, "!!! Update completed successfully !!!, report: " + state);
            synchronized(mListenerLock) {
                if (mListener != null) mListener.onStateUpdate(ctx.getFlowCtx().getUpdateFlow(), FWUpdateGlobalState.Completed);
            }
        }

        // RebootRequired is reported after every outcome, including a total failure.
        Log.w(TAG, "Reboot required to finish the update, report: " + state);
        synchronized(mListenerLock) {
            if (mListener != null) mListener.onStateUpdate(ctx.getFlowCtx().getUpdateFlow(), FWUpdateGlobalState.RebootRequired);
        }
        // The attempts counters are reset only after a partial or complete result with no test
        // override counter still active. For a successful recovery, this undoes the increment made
        // above.
        if(!FWTestsUtil.isAnyOverrideVersionApplyCounterActive() &&
                (state == FWUpdateGlobalState.UpdatePartialyFailed || state == FWUpdateGlobalState.Completed)) {
            // Successful, reset recover attempts counter
            mConfiguration.resetCounter("routine-check-recover-attempts");
            // Successful, reset disaster recovery attempts counter
            mConfiguration.resetCounter("disaster-recovery-attempts");
        }

        // A disaster recovery is reported as DisasterCheckDone only when every job succeeded.
        if(ctx.getFlowCtx().disasterRoutineCheckRecover) {
            // Report the disaster check result
            state = (state != FWUpdateGlobalState.Completed) ?
                    FWUpdateGlobalState.DisasterCheckFailed : FWUpdateGlobalState.DisasterCheckDone;
            synchronized(mListenerLock) {
                if (mListener != null) mListener.onStateUpdate(ctx.getFlowCtx().getUpdateFlow(), state);
            }
        }

        return theEnd(ctx.getFlowCtx().getUpdateFlow());
    }

    private void updateCurrentManifest(StateFlowContext flowCtx) {
        // Remove next manifest and update current one
        mNextManifest = null;
        removeNextManifest();
        // If saving to storage fails, saveCurrentManifest has already updated the cache and the
        // version property, so the failure is only logged.
        if(!saveCurrentManifest(flowCtx.manifest)) {
            Log.e(TAG, "Failed to save the current manifest, we will retry next check");
        }
    }

    private FWUpdateJob getSubsystemRecoveryUpdateJob(FWUpdateSubsystem subsystem) {

        LOGGER.traceMethodCall("subsystem", subsystem);

        // The method returns null when there is no engine, the engine is unavailable or there is
        // no embedded image. Otherwise it builds a job whose target label is rcv, from the
        // engine's reported versions and the embedded image file.
        final LogiUpdateEngineDecorator engineDecorator = mEngines.get(subsystem);
        if (engineDecorator == null) {
            Log.i(TAG, "No update engine for " + subsystem);
            return null;
        }
        if(!engineDecorator.isAvailable()) {
            Log.e(TAG, subsystem + " update engine is not available");
            return null;
        }

        final File recoveryImageFile = FWImagesStorage.getRecoveryImageFile(mContext, subsystem);
        if(recoveryImageFile == null) {
            Log.d(TAG, "Could not find recovery image for subsystem: " + subsystem);
            return null;
        }
        final String hwVer = engineDecorator.getHwVersion();
        final String ver = engineDecorator.getVersion();
        final FWUpdateJob job = FWUpdateJob.createUpdateJob(subsystem, "rcv", ver, hwVer, engineDecorator, recoveryImageFile);
        Log.i(TAG, "Upcoming recover update job: " + job);
        return job;
    }

    private FWUpdateJob  getSubsystemUpdateJob(FWUpdateSubsystem subsystem, SubsystemNode node, boolean forced, boolean routineCheck) {

        if(node == null) {
            Log.e(TAG, "The manifest file does not include description for " + subsystem);
            return null;
        }
        final LogiUpdateEngineDecorator engineDecorator = mEngines.get(subsystem);
        if (engineDecorator == null) {
            Log.i(TAG, "No updater for " + subsystem);
            return null;
        }
        if(!engineDecorator.isAvailable()) {
            Log.e(TAG, "Subsystem is not available: " + subsystem);
            return null;
        }

        // Test override hardware versions and versions apply only in routine checks; an empty
        // override falls back to the value the engine reports.
        String hwVer =  routineCheck ? FWTestsUtil.getSubsystemOverrideHwVersion(subsystem) : null;
        if(ServiceUtils.isStringEmpty(hwVer)) {
            hwVer = engineDecorator.getHwVersion();
        }

        String ver = routineCheck ? FWTestsUtil.getSubsystemOverrideVersion(subsystem) : null;
        if(ServiceUtils.isStringEmpty(ver)) {
            ver = engineDecorator.getVersion();
        }

        // Hardware nodes are scanned in manifest order. A node that matches the hardware but is
        // not newer, without a forced flag, is skipped, so a later node for the same hardware can
        // still produce the job. For example, nodes X then Y for hardware H, with the device at X,
        // yield a job for Y if Y is newer.
        for(final HWNode hwNode : node.hw) {
            boolean isHwVersionFoundInManifest = false;
            if (FWManifest.isHwVersionsProvided(hwNode.hwVersions) &&
                    Arrays.asList(hwNode.hwVersions).contains(hwVer)) {
                isHwVersionFoundInManifest = true;
            } else if (FWManifest.isHwVersionProvided(hwNode.hwVersion) &&
                    hwNode.hwVersion.equals(hwVer)) {
                isHwVersionFoundInManifest = true;
            }
            if (isHwVersionFoundInManifest) {
                // Found correct hw node
                if (!FWVersion.isNewerVersion(ver, hwNode.ver) && !forced) {
                    continue;
                }

                final FWUpdateJob job = FWUpdateJob.createUpdateJob(subsystem, hwNode.ver, ver, hwVer, engineDecorator);
                Log.i(TAG, "Upcoming job: " + job);
                return job;
            }
        }

        Log.e(TAG, "No FW update for: " + subsystem + " hwVer: " + hwVer + " ver: " + ver + " is available");
        return null;
    }

    private LinkedList<FWUpdateJob> getApplicationsUpdateJobs(FWManifest manifest, boolean forced_update) {

        final LinkedList<FWUpdateJob> jobs = new LinkedList<>();
        // A manifest with no applications section yields no jobs.
        if(manifest.applications == null) {
            return jobs;
        }

        final LogiUpdateEngineDecorator engineDecorator = mEngines.get(FWUpdateSubsystem.Application);
        if (engineDecorator == null || !engineDecorator.isAvailable()) {
            Log.e(TAG, "No engine for application update");
            return jobs;
        }

        for(ApplicationNode node : manifest.applications) {
            final String cur_ver = engineDecorator.getVersion(node.package_name);

            // A job is created whenever the installed version differs from the manifest in either
            // direction, or when the flow is forced. A null installed version counts as different.
            if(!node.ver.equals(cur_ver) || forced_update) {
                final FWUpdateJob job = FWUpdateJob.createApplicationUpdateJob(node.ver, cur_ver, node.package_name, engineDecorator);
                Log.i(TAG, "Upcoming job: " + job);
                jobs.add(job);
            }
        }

        return jobs;
    }

    private FWUpdateJob getAndroidUpdateJob(AndroidNode node, boolean forced_update) {
        final LogiUpdateEngineDecorator engineDecorator = mEngines.get(FWUpdateSubsystem.Android);
        if (engineDecorator == null) {
            Log.e(TAG, "No engine for Android update");
            return null;
        }

        if(!engineDecorator.isAvailable()) {
            Log.e(TAG, "BUG: Android unavailable");
            return null;
        }

        final String curVer = engineDecorator.getVersion();
        final String hwVer = engineDecorator.getHwVersion();
        // The Android job uses no test overrides and no hardware node matching. It is created only
        // when FWVersion.isNewerVersion(curVer, node.ver) holds or the flow is forced.
        if(!forced_update && !FWVersion.isNewerVersion(curVer, node.ver)) {
            Log.e(TAG, "No FW update for: " + FWUpdateSubsystem.Android + " hw: " + hwVer + " is available cur: " + curVer + " to " + node.ver);

            return null;
        }
        final FWUpdateJob job = FWUpdateJob.createUpdateJob(FWUpdateSubsystem.Android, node.ver, curVer, hwVer,  engineDecorator);
        Log.i(TAG, "Upcoming job: " + job);
        return job;
    }

    private boolean anythingToUpdate(FWManifest manifest, boolean routineCheck) {
        LOGGER.traceMethodCall();
        // The full non-forced job list is built and only its size is kept.
        return prepareUpdateJobs(manifest, false, routineCheck).size() > 0;
    }

    private LinkedList<FWUpdateJob> prepareUpdateJobs(FWManifest manifest, boolean forced, boolean routineCheck) {
        // This order is the install order and the task index order: applications, STM_PT, STM_ZF
        // when IS_STM_ZF_AVAILABLE is set, STM_HK, Android, then Audio.
        final LinkedList<FWUpdateJob> jobs = new LinkedList<>(getApplicationsUpdateJobs(manifest, forced));

        addJobIfNotNull(jobs, getSubsystemUpdateJob(FWUpdateSubsystem.STM_PT, manifest.stm_pt, forced, routineCheck));
        if(FWUpdateServiceDelegate.IS_STM_ZF_AVAILABLE) {
            addJobIfNotNull(jobs, getSubsystemUpdateJob(FWUpdateSubsystem.STM_ZF, manifest.stm_zf, forced, routineCheck));
        }
        addJobIfNotNull(jobs, getSubsystemUpdateJob(FWUpdateSubsystem.STM_HK, manifest.stm_hk, forced, routineCheck));
        addJobIfNotNull(jobs, getAndroidUpdateJob(manifest.android, forced));
        addJobIfNotNull(jobs, getSubsystemUpdateJob(FWUpdateSubsystem.Audio, manifest.audio, forced, routineCheck));

        return jobs;
    }

    private void addJobIfNotNull(LinkedList<FWUpdateJob> jobs, FWUpdateJob job) {
        if(job == null) {
            return;
        }
        jobs.add(job);
    }

    private LinkedList<FWUpdateSubsystem> subsystemsToRecover(boolean forcedUpdate) {
        LOGGER.traceMethodCall();

        final LinkedList<FWUpdateSubsystem> subsystemsToRecover = new LinkedList<>();
        // A forced check lists every non-Android subsystem without checking its engine;
        // getSubsystemRecoveryUpdateJob drops those with no engine or no image.
        if(forcedUpdate)
        {
            // Try to recover all possible subsystems except Android
            subsystemsToRecover.add(FWUpdateSubsystem.STM_PT);
            if(FWUpdateServiceDelegate.IS_STM_ZF_AVAILABLE) {
                subsystemsToRecover.add(FWUpdateSubsystem.STM_ZF);
            }
            subsystemsToRecover.add(FWUpdateSubsystem.STM_HK);
            subsystemsToRecover.add(FWUpdateSubsystem.Audio);
            return subsystemsToRecover;
        }

        addSubsystemIfIncorrectVersion(subsystemsToRecover, FWUpdateSubsystem.STM_PT);
        if(FWUpdateServiceDelegate.IS_STM_ZF_AVAILABLE) {
            addSubsystemIfIncorrectVersion(subsystemsToRecover, FWUpdateSubsystem.STM_ZF);
        }
        addSubsystemIfIncorrectVersion(subsystemsToRecover, FWUpdateSubsystem.STM_HK);
        addSubsystemIfIncorrectVersion(subsystemsToRecover, FWUpdateSubsystem.Audio);

        return subsystemsToRecover;
    }

    private void addSubsystemIfIncorrectVersion(LinkedList<FWUpdateSubsystem> subsystems, FWUpdateSubsystem subsystem) {
        final LogiUpdateEngineDecorator engineDecorator = mEngines.get(subsystem);
        if (engineDecorator == null) {
            Log.i(TAG, "No update engine for " + subsystem);
            return;
        }
        if(!engineDecorator.isAvailable()) {
            Log.e(TAG, subsystem + " update engine is not available");
            return;
        }

        // Test overrides apply here regardless of the flow type, unlike getSubsystemUpdateJob.
        String hwVer = FWTestsUtil.getSubsystemOverrideHwVersion(subsystem);
        if(ServiceUtils.isStringEmpty(hwVer)) {
            hwVer = engineDecorator.getHwVersion();
        }

        String ver = FWTestsUtil.getSubsystemOverrideVersion(subsystem);
        if(ServiceUtils.isStringEmpty(ver)) {
            ver = engineDecorator.getVersion();
        }

        // An invalid version or hardware version marks the subsystem for recovery and increments
        // its failure counter.
        if(FWVersion.isIncorrectVersion(hwVer) || FWVersion.isIncorrectVersion(ver)) {
            Log.e(TAG, subsystem + " update engine returns incorrect version: ver=" + ver + " hwVer=" + hwVer);
            subsystems.add(subsystem);
            reportSubsystemIncorrectVersion(subsystem);
        }
    }

    private void reportSubsystemIncorrectVersion(FWUpdateSubsystem subsystem) {
        // Subsystems with no case here, such as Android or Application, have no failure counter.
        switch(subsystem) {
            case STM_PT:
                mConfiguration.incrementCounter("stmpt-get-ver-failures");
                break;
            case STM_ZF:
                mConfiguration.incrementCounter("stmzf-get-ver-failures");
                break;
            case STM_HK:
                mConfiguration.incrementCounter("stmhk-get-ver-failures");
                break;
            case Audio:
                mConfiguration.incrementCounter("audio-get-ver-failures");
                break;
        }
    }

    private LinkedList<FWUpdateJob> prepareRecoveryUpdateJobs(LinkedList<FWUpdateSubsystem> subsystems) {
        final LinkedList<FWUpdateJob> jobs = new LinkedList<>();
        for(final FWUpdateSubsystem subsystem : subsystems) {
            addJobIfNotNull(jobs, getSubsystemRecoveryUpdateJob(subsystem));
        }
        return jobs;
    }

    /**
     * STM_ZF is included whenever its engine is registered and available, independent of
     * IS_STM_ZF_AVAILABLE. Subsystems reporting an empty hardware version are left out of the map.
     */
    private Map<FWUpdateSubsystem, String> getSubsystemsHwVersions() {
        final Map<FWUpdateSubsystem, String> subsystemsHwVersions = new HashMap<>();

        addSubsystemIfCorrectHwVersion(FWUpdateSubsystem.STM_PT, subsystemsHwVersions);
        addSubsystemIfCorrectHwVersion(FWUpdateSubsystem.STM_ZF, subsystemsHwVersions);
        addSubsystemIfCorrectHwVersion(FWUpdateSubsystem.STM_HK, subsystemsHwVersions);
        addSubsystemIfCorrectHwVersion(FWUpdateSubsystem.Android, subsystemsHwVersions);
        addSubsystemIfCorrectHwVersion(FWUpdateSubsystem.Audio, subsystemsHwVersions);

        return subsystemsHwVersions;
    }

    private void addSubsystemIfCorrectHwVersion(FWUpdateSubsystem subsystem, Map<FWUpdateSubsystem, String> subsystemsHwVersions) {
        final LogiUpdateEngineDecorator engineDecorator = mEngines.get(subsystem);
        if (engineDecorator == null) {
            Log.i(TAG, "No update engine for " + subsystem);
            return;
        }
        if(!engineDecorator.isAvailable()) {
            Log.e(TAG, subsystem + " update engine is not available");
            return;
        }

        final String hwVer = engineDecorator.getHwVersion();
        if(!ServiceUtils.isStringEmpty(hwVer)) {
            subsystemsHwVersions.put(subsystem, hwVer);
        }
    }

    private void updateStatus(@NonNull FWUpdateFlow updateFlow, @NonNull FWUpdateGlobalState state) {
        LOGGER.traceMethodCall("updateFlow", updateFlow, "state", state);

        // Every state change is delivered to the listener while holding mListenerLock, and a
        // missing listener is only logged.
        synchronized(mListenerLock) {
            if (mListener != null) {
                mListener.onStateUpdate(updateFlow, state);
            } else {
                Log.e(TAG, "updateStatus: no listener");
            }
        }
        // Reporting UpToDate also removes the next manifest and cleans cached images, passing the
        // cached current manifest as the second manifest.
        if(state == FWUpdateGlobalState.UpToDate) {
            removeNextManifest();
            cleanCachedImages(mCurrentManifest);
        }
    }

    /**
     * Cleans leftover items in cache
     *
     * @param nextManifest new manifest to be applied
     */
    public void cleanCachedImages(@Nullable FWManifest nextManifest) {
        LOGGER.traceMethodCall("nextManifest", nextManifest);
        // Both the current manifest and the given one are passed to
        // FWImagesStorage.cleanRedundantImages.
        FWImagesStorage.cleanRedundantImages(getCurrentManifest(), nextManifest);
    }

    private void updateDownloadProgress(@NonNull FWUpdateFlow updateFlow, @Nullable String ver, float percents) {
        synchronized(mListenerLock) {
            if (mListener != null) {
                mListener.onDownloadProgress(updateFlow, ver, percents);
            } else {
                Log.e(TAG, "updateDownloadProgress: no listener");
            }
        }
    }

    private String getManifestVersion(FWManifest manifest) {
        // An empty string stands for a missing manifest or version, so callers can use isEmpty or
        // equals without null checks.
        if (manifest == null || manifest.ver == null) {
            return "";
        }
        return manifest.ver;
    }

    /**
     * Returns the current manifest version
     *
     * @return the current manifest version
     */
    @Nullable
    public String getCurrentManifestVersion() {
        // The stored manifest's version comes first; the manifest-current-ver property is the
        // fallback.
        if (getCurrentManifest() != null && !getCurrentManifest().ver.isEmpty()) {
            return getCurrentManifest().ver;
        }

        // There is no current manifest and there was only initial startup
        // lets get the upgrade step from the System Properties
        final String ver = mConfiguration.getPropertyString("manifest-current-ver", "");
        if (ver != null && !ver.isEmpty()) {
            // A property value that fails FWVersion.verifyVersion returns null, which
            // checkForNewFw treats as no version and answers by requesting the initial manifest.
            if (!FWVersion.verifyVersion(ver)) {
                Log.e(TAG, "Incorrect manifest version in System Properties");
                return null;
            }

            Log.w(TAG, "There is no current manifest, version in System Properties: " + ver);
            return ver;
        }

        // There is no stored manifest and no version available
        return null;
    }

    /**
     * Returns the CollabOS version in the current or next manifest
     *
     * @param next  whether to get version from current or next manifest
     * @return the CollabOS version as a String object or null if no corresponding manifest is available
     */
    @Nullable
    public String getCollabOSVersion(boolean next) {
        // With next false, this uses the current manifest with a property fallback; with next
        // true, it reads collabOSVer from the next manifest only, with no fallback.
        if(!next) {
            return getCurrentCollabOSVersion();
        } else {
            final FWManifest manifest = getNextManifest();
            return manifest != null ? manifest.collabOSVer : null;
        }
    }

    /**
     * Returns the current manifest file object
     *
     * @return the current manifest file as a {@link FWManifest} object
     */
    @Nullable
    public FWManifest getCurrentManifest() {
        // A loaded manifest is returned from the cache; a null cache is filled from storage, which
        // may still be empty.
        if (mCurrentManifest != null) {
            return mCurrentManifest;
        }
        mCurrentManifest = FWManifestStoreUtil.readCurrentManifest();
        Log.v(TAG, "Current manifest ver: " + (mCurrentManifest != null ? mCurrentManifest.ver : null));
        return mCurrentManifest;
    }

    /**
     * Returns the next manifest file object
     *
     * @return the next manifest file as a {@link FWManifest} object or null if not available
     */
    @Nullable
    public FWManifest getNextManifest() {
        if (mNextManifest != null) {
            return mNextManifest;
        }
        mNextManifest = FWManifestStoreUtil.readNextManifest();
        Log.v(TAG, "Next manifest ver: " + (mNextManifest != null ? mNextManifest.ver : null));
        return mNextManifest;
    }

    @Nullable
    private String getCurrentCollabOSVersion() {
        // The current manifest's collabOSVer is used first; otherwise the
        // manifest-current-collab-ver property is used if it passes FWVersion.verifyVersion.
        final FWManifest currentManifest = getCurrentManifest();
        if(currentManifest != null && !ServiceUtils.isStringEmpty(currentManifest.collabOSVer)) {
            return currentManifest.collabOSVer;
        }

        // There is no current manifest and there was only initial startup
        // lets get the upgrade step from the System Properties
        final String collabVer = mConfiguration.getPropertyString("manifest-current-collab-ver", "");
        if (ServiceUtils.isStringEmpty(collabVer)) {
            return null;
        }

        if (!FWVersion.verifyVersion(collabVer)) {
            Log.e(TAG, "Incorrect collab version in System Properties");
            return null;
        }

        Log.w(TAG, "There is no current manifest, collab version in System Properties: " + collabVer);
        return collabVer;
    }

    private boolean saveCurrentManifest(@NonNull FWManifest manifest) {
        LOGGER.traceMethodCall("ver", manifest.ver);

        // The cache and version property are updated before the storage write, so a false return
        // still leaves both pointing at the new manifest.
        mCurrentManifest = manifest;
        setCurrentManifestVersion(manifest.ver);

        return FWManifestStoreUtil.saveCurrentManifest(manifest);
    }

    private void saveNextManifest(@NonNull FWManifest manifest) {
        LOGGER.traceMethodCall("ver", manifest.ver);

        mNextManifest = manifest;

        // The storage result is ignored; the cache already holds the manifest for the rest of this
        // run.
        FWManifestStoreUtil.saveNextManifest(manifest);
    }

    private void setCurrentManifestVersion(final String version) {
        mConfiguration.setPropertyString("manifest-current-ver",version);
    }

    private void removeNextManifest() {
        mNextManifest = null;
        FWManifestStoreUtil.removeNextManifest();
    }

    private FWManifest getManifestIfDownloaded(final String ver) {
        // The next manifest is checked before the current one; null means neither stored manifest
        // has exactly this version.
        if(getManifestVersion(getNextManifest()).equals(ver)) {
            return getNextManifest();
        } else if(getCurrentManifest() != null && getCurrentManifest().ver.equals(ver)) {
            return getCurrentManifest();
        }

        return null;
    }

    private void configure(StateFlowCtxHolder<?> ctx) {
        LOGGER.traceMethodCall();

        // Select communication channel
        selectCommunicator(ctx);

        // Read the current manifest
        getCurrentManifest();

        // Read the next manifest if exists
        getNextManifest();
    }

    private void selectCommunicator(StateFlowCtxHolder<?> ctx) {
        LOGGER.traceMethodCall();

        mSelectedCommunicator = null;
        // A ZIP source always uses the ZIP communicator, initialised but without a connection
        // check. A USB push source or the force-using-usb-comm property rules out the network.
        // Otherwise the network is used if connected, then USB if connected, and the selection
        // stays null when none qualifies. For example, a USB push with the USB link down selects
        // nothing, even when the network is up.
        final FWUpdateSource updateSource = ctx.getFlowCtx().updateSource;
        if (updateSource == FWUpdateSource.ZIP_FILE) {
            mSelectedCommunicator = mZipCommunicator;
            if(mSelectedCommunicator != null) {
                mSelectedCommunicator.init();
            }
            Log.d(TAG, "Selected ZipOTACommunicator");
            return;
        }
        boolean forcedUsingUsbComm = updateSource == FWUpdateSource.USB_PUSH || mConfiguration.getPropertyBoolean("force-using-usb-comm");
        if (!forcedUsingUsbComm && mNetCommunicator != null && mNetCommunicator.isConnectionAvailable()) {
            mSelectedCommunicator = mNetCommunicator;
            Log.d(TAG, "Selected NetOTACommunicator");
        }else if(mUsbCommunicator != null && mUsbCommunicator.isConnectionAvailable()) {
            Log.d(TAG, "Selected UsbOTACommunicator");
            mSelectedCommunicator = mUsbCommunicator;
        }
    }

    private void postRunnable(Runnable runnable) {
        try {
            // A NullPointerException from post is logged and the runnable is dropped.
            post(runnable);
        } catch (NullPointerException e) {
            Log.d(TAG, "postRunnable: FWUpdateManager has been stopped. Ignoring posting runnable");
        }
    }

    private ManagerState sendMessageWithResult(final ManagerState state, final StateFlowCtxHolder<?> ctx) {
        try {
            // The state's ordinal becomes msg.what and the holder becomes msg.obj, which is how
            // handleMessage reads them back.
            final Message msg = this.obtainMessage(state.ordinal(), ctx);
            this.sendMessage(msg);
        } catch (NullPointerException e) {
            Log.d(TAG, "sendMessageWithResult: FWUpdateManager has been stopped. Ignoring sending state: " + state);
        }
        // The state is returned even if sending failed, so callers can return it as their next
        // state.
        return state;
    }

    private ManagerState sendMessageWithoutResult(@NonNull final ManagerState state, @NonNull StateFlowContext ctx) {
        // The null result marks a step that starts from its context alone.
        return sendMessageWithResult(state, StateFlowCtxHolder.create(ctx, null));
    }

    private ManagerState sendMessageWithNewCtx(@NonNull final ManagerState state, @NonNull FWUpdateFlow updateFlow) {
        // The fresh context carries only the flow type; flags, source and version from the old
        // context are not kept.
        return sendMessageWithoutResult(state, new StateFlowContext(updateFlow));
    }

    private ManagerState theEnd(@NonNull final FWUpdateFlow updateFlow) {
        // The state becomes Idle at once, before handleMessage returns, so entry points called
        // from other threads stop seeing Busy. Idle is reported after any final status the step
        // sent.
        mCurrentState = ManagerState.Idle;
        updateStatus(updateFlow, FWUpdateGlobalState.Idle);
        return mCurrentState;
    }
}
