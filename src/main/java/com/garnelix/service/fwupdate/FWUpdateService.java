/*
 * Exposes firmware update operations as an Android system service. Each Binder call is logged and
 * forwarded to a private method of the service. All but the listener methods are synchronized.
 * Each one checks canInvokeFeatureApi and then hands off to FWUpdateServiceDelegate, or returns a
 * fallback ("", Failed, Idle, 0 or a default schedule) when the check fails. Update progress and
 * state come back from the delegate through the listener interface and are fanned out to
 * registered IFWUpdateListener clients. The lifecycle runs in order: doCreate registers the
 * binders and builds the delegate and receiver, doInit initializes the delegate, doStart binds the
 * mode and housekeeping services before starting the delegate, and doStop tears these down.
 */
package com.garnelix.service.fwupdate;

import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garnelix.service.baseservice.BaseService;
import com.garnelix.service.baseservice.BaseServiceManager;
import com.garnelix.service.baseservice.IBaseService;
import com.garnelix.service.baseservice.ServiceListenersDelegate;
import com.garnelix.service.configuration.ServiceConfiguration;
import com.garnelix.service.housekeepingservice.HouseKeepingListenerStub;
import com.garnelix.service.housekeepingservice.HouseKeepingServiceManager;
import com.garnelix.service.housekeepingservice.IHouseKeepingListener;
import com.garnelix.service.models.control.MeetingState;
import com.garnelix.service.models.update.FWUpdateFlow;
import com.garnelix.service.models.update.FWUpdateGlobalState;
import com.garnelix.service.models.update.FWUpdateJobDescription;
import com.garnelix.service.models.update.FWUpdateReturnCode;
import com.garnelix.service.models.update.FWUpdateSubsystem;
import com.garnelix.service.models.update.ScheduledUpdateConfiguration;
import com.garnelix.service.models.update.UpdateState;
import com.garnelix.service.modeservice.ModeServiceManager;
import com.garnelix.service.utils.log.Logger;
import com.garnelix.service.utils.log.LoggerManager;

import java.util.List;

/**
 * The service hands itself to the delegate in doCreate, and the delegate reports update events
 * back through the IFWUpdateServiceDelegateListener methods further down.
 */
public class FWUpdateService extends BaseService implements FWUpdateServiceDelegate.IFWUpdateServiceDelegateListener {

    /**
     * Used as the logger name, the listener delegate's name, the tag for error logs and the tag
     * passed to every canInvokeFeatureApi check.
     */
    private static final String TAG = "Logi_FWUPDS";
    /**
     * Public prefix built from TAG with a trailing underscore, giving "Logi_FWUPDS_".
     */
    public static final String MODULE_TAG = TAG + "_";
    private static final Logger LOGGER = LoggerManager.getDefault().getLogger(TAG);

    /**
     * Holds the remote IFWUpdateListener clients; registration and every onXxx callback below go
     * through it rather than through the service's own monitor.
     */
    private final ServiceListenersDelegate<IFWUpdateListener> mListenersDelegate = new ServiceListenersDelegate<>(TAG);
    /**
     * Read once when the service object is constructed and handed to the delegate in doCreate.
     */
    private final ServiceConfiguration mServiceConfiguration = FWUpdateServiceManager.getServiceConfiguration();

    /**
     * Created eagerly but only bound in startHouseKeepingObserving and unbound in
     * stopHouseKeepingObserving.
     */
    private final HouseKeepingServiceManager mHouseKeepingMgr = new HouseKeepingServiceManager();
    /**
     * Bound in startModeObserving and unbound in stopModeObserving; the same manager is given to
     * the mode listener.
     */
    private final ModeServiceManager mModeMgr = new ModeServiceManager();

    /**
     * Assigned in doCreate; doInit, doStart, doStop and every guarded method dereference it, so
     * doCreate has to run before any of them.
     */
    private FWUpdateServiceDelegate mFWUpdateServiceDelegate;
    /**
     * Created in doCreate, started from startModeObserving together with the delegate, and stopped
     * first in doStop.
     */
    private FWUpdateBroadcastReceiver mBroadcastReceiver;
    /**
     * Non-null only while registered with the housekeeping service, so a repeated start does not
     * register a second listener.
     */
    private IHouseKeepingListener mHouseKeepingListener;
    /**
     * Non-null only while registered with the mode service; the same instance is passed to the
     * delegate's start call.
     */
    private FWUpdateModeListener mModeListener;

    /**
     * Binder entry points. Each logs its arguments and calls the outer method of the same name, so
     * the argument order seen by the delegate is exactly the order received here.
     */
    private final IFWUpdateService.Stub mBinder = new IFWUpdateService.Stub() {

        @Override
        public void registerListener(IFWUpdateListener listener) {
            LOGGER.traceMethodCall("listener", listener);
            FWUpdateService.this.registerListener(listener);
        }

        @Override
        public void unregisterListener(IFWUpdateListener listener) {
            LOGGER.traceMethodCall("listener", listener);
            FWUpdateService.this.unregisterListener(listener);
        }

        @Override
        public String getVersion(boolean next) {
            LOGGER.traceMethodCall("next", next);
            return FWUpdateService.this.getVersion(next);
        }

        @Override
        public String getCollabOSVersion(boolean next) {
            LOGGER.traceMethodCall("next", next);
            return FWUpdateService.this.getCollabOSVersion(next);
        }

        @Override
        public String getVersionName(boolean next) {
            LOGGER.traceMethodCall("next", next);
            return FWUpdateService.this.getVersionName(next);
        }

        @Override
        public String getVersionDescription(boolean next) {
            LOGGER.traceMethodCall("next", next);
            return FWUpdateService.this.getVersionDescription(next);
        }

        @Override
        public String getVersionNotesURL(boolean next) {
            LOGGER.traceMethodCall("next", next);
            return FWUpdateService.this.getVersionNotesURL(next);
        }

        @Override
        public FWUpdateGlobalState getCurrentUpdateState() {
            LOGGER.traceMethodCall();
            return FWUpdateService.this.getCurrentUpdateState();
        }

        @Override
        public FWUpdateReturnCode checkForNewVersion() {
            LOGGER.traceMethodCall();
            return FWUpdateService.this.checkForNewVersion();
        }

        @Override
        public String getSubsystemCurrentVersion(FWUpdateSubsystem subsystem) {
            LOGGER.traceMethodCall("subsystem", subsystem);
            return FWUpdateService.this.getSubsystemCurrentVersion(subsystem);
        }

        @Override
        public String getSubsystemHwVersion(FWUpdateSubsystem subsystem) {
            LOGGER.traceMethodCall("subsystem", subsystem);
            return FWUpdateService.this.getSubsystemHwVersion(subsystem);
        }

        @Override
        public FWUpdateReturnCode updateTo(String version, boolean force, boolean ignoreMeeting, boolean ignoreUserActivity) {
            LOGGER.traceMethodCall("version", version, "force", force, "ignoreMeeting", ignoreMeeting, "ignoreUserActivity", ignoreUserActivity);
            return FWUpdateService.this.updateTo(version, force, ignoreMeeting, ignoreUserActivity);
        }

        @Override
        public FWUpdateReturnCode updateWithZip(String filePath, boolean force, boolean ignoreMeeting, boolean ignoreUserActivity) {
            LOGGER.traceMethodCall("filePath", filePath, "force", force, "ignoreMeeting", ignoreMeeting, "ignoreUserActivity", ignoreUserActivity);
            return FWUpdateService.this.updateWithZip(filePath, force, ignoreMeeting, ignoreUserActivity);
        }

        @Override
        public FWUpdateReturnCode updateNow(boolean ignoreMeeting, boolean ignoreUserActivity) {
            LOGGER.traceMethodCall("ignoreMeeting", ignoreMeeting, "ignoreUserActivity", ignoreUserActivity);
            return FWUpdateService.this.updateNow(ignoreMeeting, ignoreUserActivity);
        }

        @Override
        public FWUpdateReturnCode updateNowOrPostpone(boolean ignoreMeeting, boolean ignoreUserActivity, @Nullable String updateToVersion, boolean forced, int retryWaitMinutes) {
            LOGGER.traceMethodCall("ignoreMeeting", ignoreMeeting, "ignoreUserActivity", ignoreUserActivity,
                    "updateToVersion", updateToVersion, "forced", forced, "retryWaitMinutes", retryWaitMinutes);
            return FWUpdateService.this.updateNowOrPostpone(ignoreMeeting, ignoreUserActivity, updateToVersion, forced, retryWaitMinutes);
        }

        @Override
        public FWUpdateReturnCode setSchedule(ScheduledUpdateConfiguration conf) {
            LOGGER.traceMethodCall("config", conf);
            return FWUpdateService.this.setSchedule(conf);
        }

        @Override
        public ScheduledUpdateConfiguration getSchedule() {
            LOGGER.traceMethodCall();
            return FWUpdateService.this.getSchedule();
        }

        @Override
        public FWUpdateReturnCode setPeriodicCheckPeriod(int mins) {
            LOGGER.traceMethodCall("mins", mins);
            return FWUpdateService.this.setPeriodicCheckPeriod(mins);
        }

        @Override
        public int getPeriodicCheckPeriod() {
            LOGGER.traceMethodCall();
            return FWUpdateService.this.getPeriodicCheckPeriod();
        }

        @Override
        public FWUpdateReturnCode startPeriodicVersionCheck() {
            LOGGER.traceMethodCall();
            return FWUpdateService.this.startPeriodicVersionCheck();
        }

        @Override
        public FWUpdateReturnCode startPeriodicDisasterCheck() {
            LOGGER.traceMethodCall();
            return FWUpdateService.this.startPeriodicDisasterCheck();
        }

        @Override
        public FWUpdateReturnCode startPeriodicRoutineCheck() {
            LOGGER.traceMethodCall();
            return FWUpdateService.this.startPeriodicRoutineCheck();
        }

        @Override
        public void setOtaServerUrl(String url) throws RemoteException {
            LOGGER.traceMethodCall("url", url);
            FWUpdateService.this.setOtaServerUrl(url);
        }

        @Override
        public String getOtaServerUrl() throws RemoteException {
            LOGGER.traceMethodCall();
            return FWUpdateService.this.getOtaServerUrl();
        }

        @Override
        public void setOtaChannel(@Nullable String channel) throws RemoteException {
            LOGGER.traceMethodCall("channel", channel);
            FWUpdateService.this.setOtaChannel(channel);
        }

        @Override
        public String getOtaChannel() throws RemoteException {
            LOGGER.traceMethodCall();
            return FWUpdateService.this.getOtaChannel();
        }

        @Override
        public void cleanArtifacts() throws RemoteException {
            LOGGER.traceMethodCall();
            FWUpdateService.this.cleanArtifacts();
        }

        @Override
        public void setDesiredVersion(String version) throws RemoteException {
            LOGGER.traceMethodCall("version", version);
            FWUpdateService.this.setDesiredVersion(version);
        }

        @Override
        public FWUpdateReturnCode checkSystem(boolean recover, boolean allowDownloading) throws RemoteException {
            LOGGER.traceMethodCall("recover", recover, "allowDownloading", allowDownloading);
            return FWUpdateService.this.checkSystem(recover, allowDownloading);
        }

        @Override
        public FWUpdateReturnCode disasterCheckSystem(boolean forced) {
            LOGGER.traceMethodCall();
            return FWUpdateService.this.disasterCheckSystem(forced);
        }

        @Override
        public FWUpdateReturnCode updateWithFile(FWUpdateSubsystem subsystem, String filePath) {
            LOGGER.traceMethodCall("subsystem", subsystem, "filePath", filePath);
            return FWUpdateService.this.updateWithFile(subsystem, filePath);
        }

        @Override
        public boolean onTransact(int code, @NonNull Parcel data, @Nullable Parcel reply, int flags) throws RemoteException {
            // Every incoming transaction runs inside the service watchdog's guard, keyed by this
            // stub's class and the transaction code. super.onTransact does the unmarshalling and
            // dispatches to the methods above.
            return getServiceWatchdog().runGuardedTransaction(getClass(), code, () -> super.onTransact(code, data, reply, flags));
        }
    };

    /**
     * Pattern shared by the guarded methods below: when canInvokeFeatureApi(false, TAG) refuses,
     * return a fixed fallback without touching the delegate. Otherwise return the delegate's
     * answer unchanged, all under the service's monitor.
     */
    private synchronized FWUpdateReturnCode checkForNewVersion() {
        if (!canInvokeFeatureApi(false, TAG)) {
            return FWUpdateReturnCode.Failed;
        }

        return mFWUpdateServiceDelegate.checkForNewVersion();
    }

    /**
     * The force flag and the meeting and user-activity overrides are passed through untouched; any
     * decision about them is made by the delegate.
     */
    private synchronized FWUpdateReturnCode updateTo(String version, boolean forced, boolean ignoreMeeting, boolean ignoreUserActivity) {
        if (!canInvokeFeatureApi(false, TAG)) {
            return FWUpdateReturnCode.Failed;
        }

        return mFWUpdateServiceDelegate.updateTo(version, forced, ignoreMeeting, ignoreUserActivity);
    }

    private synchronized FWUpdateReturnCode updateWithZip(String filePath, boolean forced, boolean ignoreMeeting, boolean ignoreUserActivity) {
        if (!canInvokeFeatureApi(false, TAG)) {
            return FWUpdateReturnCode.Failed;
        }

        return mFWUpdateServiceDelegate.updateWithZip(filePath, forced, ignoreMeeting, ignoreUserActivity);
    }

    private synchronized FWUpdateReturnCode updateNow(boolean ignoreMeeting, boolean ignoreUserActivity) {
        if (!canInvokeFeatureApi(false, TAG)) {
            return FWUpdateReturnCode.Failed;
        }

        return mFWUpdateServiceDelegate.updateNow(ignoreMeeting, ignoreUserActivity);
    }

    /**
     * updateToVersion may be null. retryWaitMinutes is forwarded as given, with no range check
     * here.
     */
    private synchronized FWUpdateReturnCode updateNowOrPostpone(boolean ignoreMeeting, boolean ignoreUserActivity, @Nullable String updateToVersion,
                                                                boolean forced, int retryWaitMinutes) {
        if (!canInvokeFeatureApi(false, TAG)) {
            return FWUpdateReturnCode.Failed;
        }

        return mFWUpdateServiceDelegate.updateNowOrPostpone(ignoreMeeting, ignoreUserActivity, updateToVersion, forced, retryWaitMinutes);
    }

    /**
     * A refused call is silently dropped, so callers get no signal that the URL was not stored.
     */
    private synchronized void setOtaServerUrl(String url) {
        if (!canInvokeFeatureApi(false, TAG)) {
            return;
        }

        mFWUpdateServiceDelegate.setOtaServerUrl(url);
    }

    @NonNull
    private synchronized String getOtaServerUrl() {
        if (!canInvokeFeatureApi(false, TAG)) {
            return "";
        }

        return mFWUpdateServiceDelegate.getOtaServerUrl();
    }

    /**
     * The channel may be null and is passed to the delegate as is.
     */
    private synchronized void setOtaChannel(@Nullable String channel) {
        if (!canInvokeFeatureApi(false, TAG)) {
            return;
        }

        mFWUpdateServiceDelegate.setOtaChannel(channel);
    }

    @NonNull
    private synchronized String getOtaChannel() {
        if (!canInvokeFeatureApi(false, TAG)) {
            return "";
        }

        return mFWUpdateServiceDelegate.getOtaChannel();
    }

    /**
     * The next flag selects between two versions inside the delegate. A refused call returns ""
     * whichever is asked for.
     */
    private synchronized String getVersion(boolean next) {
        if (!canInvokeFeatureApi(false, TAG)) {
            return "";
        }

        return mFWUpdateServiceDelegate.getVersion(next);
    }

    private synchronized String getCollabOSVersion(boolean next) {
        if (!canInvokeFeatureApi(false, TAG)) {
            return "";
        }

        return mFWUpdateServiceDelegate.getCollabOSVersion(next);
    }

    private synchronized String getVersionName(boolean next) {
        if (!canInvokeFeatureApi(false, TAG)) {
            return "";
        }

        return mFWUpdateServiceDelegate.getVersionName(next);
    }

    /**
     * Public, unlike its siblings, so it can also be called in-process. It takes the same guard
     * and monitor as the Binder path.
     */
    public synchronized String getVersionDescription(boolean next) {
        if (!canInvokeFeatureApi(false, TAG)) {
            return "";
        }

        return mFWUpdateServiceDelegate.getVersionDescription(next);
    }

    private synchronized String getVersionNotesURL(boolean next) {
        if (!canInvokeFeatureApi(false, TAG)) {
            return "";
        }

        return mFWUpdateServiceDelegate.getVersionNotesURL(next);
    }

    /**
     * When refused, it reports Idle rather than an error value, so a caller cannot tell a rejected
     * query from an idle updater.
     */
    private synchronized FWUpdateGlobalState getCurrentUpdateState() {
        if (!canInvokeFeatureApi(false, TAG)) {
            return FWUpdateGlobalState.Idle;
        }

        return mFWUpdateServiceDelegate.getCurrentUpdateState();
    }

    /**
     * The subsystem is not checked here; a refused call yields "" for any subsystem.
     */
    private synchronized String getSubsystemCurrentVersion(FWUpdateSubsystem subsystem) {
        if (!canInvokeFeatureApi( false, TAG)) {
            return "";
        }

        return mFWUpdateServiceDelegate.getSubsystemCurrentVersion(subsystem);
    }

    private synchronized String getSubsystemHwVersion(FWUpdateSubsystem subsystem) {
        if (!canInvokeFeatureApi( false, TAG)) {
            return "";
        }

        return mFWUpdateServiceDelegate.getSubsystemHwVersion(subsystem);
    }

    /**
     * No result is returned, so a refused call and a completed one look the same to the caller.
     */
    private synchronized void cleanArtifacts() {
        if (!canInvokeFeatureApi(false, TAG)) {
            return;
        }

        mFWUpdateServiceDelegate.cleanArtifacts();
    }

    private synchronized void setDesiredVersion(String version) {
        if (!canInvokeFeatureApi(false, TAG)) {
            return;
        }

        mFWUpdateServiceDelegate.setDesiredVersion(version);
    }

    /**
     * recover and allowDownloading are forwarded to the delegate, which decides how far the check
     * goes.
     */
    private synchronized FWUpdateReturnCode checkSystem(boolean recover, boolean allowDownloading) {
        if (!canInvokeFeatureApi(false, TAG)) {
            return FWUpdateReturnCode.Failed;
        }

        return mFWUpdateServiceDelegate.checkSystem(recover, allowDownloading);
    }

    private synchronized FWUpdateReturnCode disasterCheckSystem(boolean forced) {
        if (!canInvokeFeatureApi(false, TAG)) {
            return FWUpdateReturnCode.Failed;
        }

        return mFWUpdateServiceDelegate.disasterCheckSystem(forced);
    }

    /**
     * Updates a single subsystem from a local file path. A refused call reports Failed before the
     * path is looked at.
     */
    private synchronized FWUpdateReturnCode updateWithFile(FWUpdateSubsystem subsystem, String filePath) {
        if (!canInvokeFeatureApi(false, TAG)) {
            return FWUpdateReturnCode.Failed;
        }

        return mFWUpdateServiceDelegate.updateWithFile(subsystem, filePath);
    }

    /**
     * Not synchronized, and it passes true to canInvokeFeatureApi where every other entry point
     * passes false. Registration therefore never waits on a long update call holding the monitor.
     */
    private void registerListener(IFWUpdateListener listener) {
        if (!canInvokeFeatureApi(true, TAG)) {
            return;
        }

        mListenersDelegate.registerListener(listener);
    }

    /**
     * The same guard as registerListener; if it refuses, the listener stays registered.
     */
    private void unregisterListener(IFWUpdateListener listener) {
        if (!canInvokeFeatureApi(true, TAG)) {
            return;
        }

        mListenersDelegate.unregisterListener(listener);
    }

    /**
     * The period is in minutes. Any validation or clamping happens in the delegate, whose return
     * code is passed back.
     */
    private synchronized FWUpdateReturnCode setPeriodicCheckPeriod(int mins) {
        if (!canInvokeFeatureApi(false, TAG)) {
            return FWUpdateReturnCode.Failed;
        }

        return mFWUpdateServiceDelegate.setPeriodicCheckPeriod(mins);
    }

    /**
     * Yields 0 when refused, so callers cannot tell that apart from a period of zero.
     */
    private synchronized int getPeriodicCheckPeriod() {
        if (!canInvokeFeatureApi(false, TAG)) {
            return 0;
        }

        return mFWUpdateServiceDelegate.getPeriodicCheckPeriod();
    }

    /**
     * Each of the three start methods only forwards to the matching delegate starter; scheduling
     * lives in the delegate.
     */
    private synchronized FWUpdateReturnCode startPeriodicVersionCheck() {
        if (!canInvokeFeatureApi(false, TAG)) {
            return FWUpdateReturnCode.Failed;
        }

        return mFWUpdateServiceDelegate.startPeriodicVersionCheck();
    }

    private synchronized FWUpdateReturnCode startPeriodicDisasterCheck() {
        if (!canInvokeFeatureApi(false, TAG)) {
            return FWUpdateReturnCode.Failed;
        }

        return mFWUpdateServiceDelegate.startPeriodicDisasterCheck();
    }

    private synchronized FWUpdateReturnCode startPeriodicRoutineCheck() {
        if (!canInvokeFeatureApi(false, TAG)) {
            return FWUpdateReturnCode.Failed;
        }

        return mFWUpdateServiceDelegate.startPeriodicRoutineCheck();
    }

    /**
     * A null configuration is allowed through to the delegate.
     */
    private synchronized FWUpdateReturnCode setSchedule(@Nullable ScheduledUpdateConfiguration conf) {
        if (!canInvokeFeatureApi(false, TAG)) {
            return FWUpdateReturnCode.Failed;
        }

        return mFWUpdateServiceDelegate.setSchedule(conf);
    }

    /**
     * Falls back to a freshly built default ScheduledUpdateConfiguration instead of null when
     * refused.
     */
    private synchronized ScheduledUpdateConfiguration getSchedule() {
         if (!canInvokeFeatureApi(false, TAG)) {
            return new ScheduledUpdateConfiguration.Builder().build();
        }

        return mFWUpdateServiceDelegate.getSchedule();
    }

    /**
     * Delegate callbacks: each one fans the same arguments out to every registered client via
     * notifyListeners, without touching the service lock.
     */
    @Override
    public void onUpdateStarted(@NonNull FWUpdateFlow updateFlow, @NonNull List<FWUpdateJobDescription> updateJobs) {
        mListenersDelegate.notifyListeners(listener -> listener.onUpdateStarted(updateFlow, updateJobs));
    }

    /**
     * idx, the per-job progress and totalProgress are relayed unchanged.
     */
    @Override
    public void onUpdateProgress(@NonNull FWUpdateFlow updateFlow, int idx, @NonNull UpdateState state, float progress, int totalProgress) {
        mListenersDelegate.notifyListeners(listener -> listener.onUpdateProgress(updateFlow, idx, state, progress, totalProgress));
    }

    @Override
    public void onUpdateFinished(@NonNull FWUpdateFlow updateFlow, @NonNull List<FWUpdateJobDescription> updateJobs) {
        mListenersDelegate.notifyListeners(listener -> listener.onUpdateFinished(updateFlow, updateJobs));
    }

    /**
     * Relays global state changes such as the ones getCurrentUpdateState reports.
     */
    @Override
    public void onStateUpdate(@NonNull FWUpdateFlow updateFlow, @NonNull FWUpdateGlobalState state) {
        mListenersDelegate.notifyListeners(listener -> listener.onStateUpdate(updateFlow, state));
    }

    @Override
    public void onDownloadProgress(@NonNull FWUpdateFlow updateFlow, float progress) {
        mListenersDelegate.notifyListeners(listener -> listener.onDownloadProgress(updateFlow, progress));
    }

    /**
     * Only initializes the delegate, which must already exist from doCreate. The delegate's result
     * becomes the init result.
     */
    @Override
    protected synchronized boolean doInit() {
        LOGGER.traceMethodCall();

        return mFWUpdateServiceDelegate.init();
    }

    /**
     * The && chain short-circuits. For example, if the mode service fails to bind, the
     * housekeeping service is never bound and the delegate is not started. If the housekeeping
     * bind fails instead, the mode listener and broadcast receiver are already running when false
     * is returned.
     */
    @Override
    protected synchronized boolean doStart() {
        LOGGER.traceMethodCall();

        return startModeObserving() &&
                startHouseKeepingObserving() &&
                mFWUpdateServiceDelegate.start(mModeListener);
    }

    /**
     * Stops the broadcast receiver first, then both observers, then the delegate. isFwUpdate is
     * only logged.
     */
    @Override
    protected synchronized void doStop(boolean isFwUpdate) {
        LOGGER.traceMethodCall("isFwUpdate", isFwUpdate);

        mBroadcastReceiver.stop(this);
        stopHouseKeepingObserving();
        stopModeObserving();
        mFWUpdateServiceDelegate.stop();
    }

    /**
     * Returns false while the service is being updated and true otherwise; BaseService decides
     * what to do with that answer.
     */
    @Override
    protected boolean shouldStop(boolean isBeingUpdated) {
        return !isBeingUpdated;
    }

    /**
     * Publishes the feature binder under the IFWUpdateService class name and the base binder under
     * the name BaseServiceManager derives. Then it builds the delegate and the receiver that later
     * lifecycle steps rely on.
     */
    @Override
    public void doCreate() {
        LOGGER.traceMethodCall();

        ServiceManager.addService(IFWUpdateService.class.getName(), mBinder);
        ServiceManager.addService(BaseServiceManager.getBaseServiceName(IFWUpdateService.class, IBaseService.class), mBaseBinder);

        mFWUpdateServiceDelegate = new FWUpdateServiceDelegate(this, mServiceConfiguration, this, this, getAnalyticsManager());
        mBroadcastReceiver = new FWUpdateBroadcastReceiver();
    }

    /**
     * Chooses the binder by intent action. An action equal to the IBaseService class name gets the
     * base binder. Any other action, including a null one (equals(null) is false), gets the update
     * binder.
     */
    public IBinder onBind(Intent intent) {
        LOGGER.traceMethodCall();

        return IBaseService.class.getName().equals(intent.getAction()) ? mBaseBinder : mBinder;
    }

    /**
     * Binds on every call, but creates and registers the listener only once. A second start with
     * the listener still present just returns true.
     */
    private synchronized boolean startHouseKeepingObserving() {
        if (!mHouseKeepingMgr.bind()) {
            Log.e(TAG, "Failed to bind HouseKeepingService");
            return false;
        }

        if (mHouseKeepingListener != null) {
            return true;
        }

        mHouseKeepingListener = new HouseKeepingListenerStub() {
            @Override
            public void onMeetingStateChanged(MeetingState state) {
                // Any meeting state other than Idle counts as an active meeting for the delegate.
                mFWUpdateServiceDelegate.setMeetingActive(state != MeetingState.Idle);
            }
        };

        mHouseKeepingMgr.registerListener(mHouseKeepingListener);
        return true;
    }

    /**
     * Unregisters and clears the listener so the next start registers a fresh one, then unbinds
     * whether or not a listener existed.
     */
    private synchronized void stopHouseKeepingObserving() {
        if (mHouseKeepingListener != null) {
            mHouseKeepingMgr.unregisterListener(mHouseKeepingListener);
            mHouseKeepingListener = null;
        }

        mHouseKeepingMgr.unbind();
    }

    /**
     * Not synchronized itself, but only reached from the synchronized doStart. The broadcast
     * receiver is started only when a new mode listener is created, so a repeated start does not
     * start it twice.
     */
    private boolean startModeObserving() {
        if (!mModeMgr.bind()) {
            Log.e(TAG, "Failed to bind ModeService");
            return false;
        }

        if (mModeListener != null) {
            return true;
        }

        // The listener gets the mode manager it observes; doStart then hands this same listener to
        // the delegate.
        mModeListener = new FWUpdateModeListener(mModeMgr);
        mModeMgr.registerListener(mModeListener);
        mBroadcastReceiver.start(this, mFWUpdateServiceDelegate);
        return true;
    }

    /**
     * Mirrors startModeObserving, except that the broadcast receiver is stopped in doStop rather
     * than here.
     */
    private void stopModeObserving() {
        if (mModeListener != null) {
            mModeMgr.unregisterListener(mModeListener);
            mModeListener = null;
        }
        mModeMgr.unbind();
    }
}
