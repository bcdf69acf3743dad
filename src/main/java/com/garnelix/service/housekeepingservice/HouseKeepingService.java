/*
 * Runs the housekeeping binder service. It owns one manager for each concern (power state, Tap
 * connection, Tap PIR, system wake-up, the OQC OOB tool and meeting status), and links each
 * manager's callback to a private notify method through a listener field. Each notify method
 * records analytics where applicable and broadcasts to remote IHouseKeepingListener clients
 * through mListenersDelegate. Incoming calls arrive on mBinder, which forwards them to private
 * getters that read from the managers. doInit passes mAnalyticsManager to two managers, so
 * doCreate must already have run, or those managers receive null.
 */
package com.garnelix.service.housekeepingservice;

import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.ServiceManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garnelix.service.baseservice.BaseService;
import com.garnelix.service.baseservice.BaseServiceManager;
import com.garnelix.service.baseservice.IBaseService;
import com.garnelix.service.baseservice.ServiceListenersDelegate;
import com.garnelix.service.housekeepingservice.analytics.HouseKeepingAnalyticsManager;
import com.garnelix.service.housekeepingservice.manager.OqcOobToolManager;
import com.garnelix.service.housekeepingservice.manager.PowerStateManager;
import com.garnelix.service.housekeepingservice.manager.SystemWakeUpManager;
import com.garnelix.service.housekeepingservice.manager.TapConnectionManager;
import com.garnelix.service.housekeepingservice.manager.TapPirManager;
import com.garnelix.service.models.control.MeetingState;
import com.garnelix.service.models.housekeeping.PowerState;
import com.garnelix.service.models.housekeeping.SystemWakeUpReason;
import com.garnelix.service.utils.log.Logger;
import com.garnelix.service.utils.log.LoggerManager;

public class HouseKeepingService extends BaseService {

    /**
     * The tag that indicates the module that is logging.
     */
    public static final String MODULE_TAG = "Logi_HKS_";
    /**
     * The same tag names the logger and the listener delegate, so their log lines share one module
     * prefix.
     */
    private static final String TAG = "Logi_HKS";
    private static final Logger LOGGER = LoggerManager.getDefault().getLogger(TAG);
    /**
     * Holds the registered remote listeners. Every notify method below broadcasts through this
     * single delegate.
     */
    private final ServiceListenersDelegate<IHouseKeepingListener> mListenersDelegate =
            new ServiceListenersDelegate<>(TAG);
    private final PowerStateManager mPowerStateMgr = new PowerStateManager();
    private final TapConnectionManager mTapConnectionMgr = new TapConnectionManager();
    private final TapPirManager mTapPirMgr = new TapPirManager();
    private final SystemWakeUpManager mSystemWakeUpMgr = new SystemWakeUpManager();
    private final OqcOobToolManager mOqcOobToolManager = new OqcOobToolManager();
    private final MeetingStatusUpdate mMeetingStatusUpdate = new MeetingStatusUpdate();
    /**
     * Assigned only in doCreate. It stays null until then, and doInit and most notify methods use
     * it without a null check.
     */
    private HouseKeepingAnalyticsManager mAnalyticsManager;

    /**
     * Each listener field binds one manager's callback to the matching notify method. Each field
     * is created once, so the same instance is handed to that manager's init.
     */
    private final MeetingStatusUpdate.IMeetingStateListener mMeetingStateListener =
            this::notifyMeetingStateChanged;
    private final PowerStateManager.IPowerStateListener mPowerStateListener =
            this::notifyPowerStateChanged;
    private final TapConnectionManager.ITapConnectionListener mTapConnectionListener =
            this::notifyTapConnectionChanged;
    private final TapPirManager.ITapPirListener mTapPirListener =
            this::notifyTapPirChanged;
    private final SystemWakeUpManager.ISystemWakeUpListener mSystemWakeUpListener =
            this::notifySystemWakeUp;
    private final OqcOobToolManager.IOqcOobToolListener mOqcOobToolListener =
            on -> notifyOqcOobToolTriggered(on);

    /**
     * Binder handed to clients. Each method logs the call and forwards it to the private method of
     * the same name on the outer service, so all state stays in the managers.
     */
    private final IHouseKeepingService.Stub mBinder = new IHouseKeepingService.Stub() {
        @Override
        public PowerState getPowerState() {
            LOGGER.traceMethodCall();
            return HouseKeepingService.this.getPowerState();
        }

        @Override
        public boolean isTapAvailable() {
            LOGGER.traceMethodCall();
            return HouseKeepingService.this.isTapAvailable();
        }

        @Override
        public String getSerialNumber() {
            LOGGER.traceMethodCall();
            return HouseKeepingService.this.getSerialNumber();
        }

        @Override
        public boolean getTapPirState() {
            LOGGER.traceMethodCall();
            return HouseKeepingService.this.getTapPirState();
        }

        @Override
        public void setPirWakeUp(boolean enabled) {
            LOGGER.traceMethodCall();
            HouseKeepingService.this.setPirWakeUp(enabled);
        }

        @Override
        public boolean getPirWakeUp() {
            LOGGER.traceMethodCall();
            return HouseKeepingService.this.getPirWakeUp();
        }

        @Override
        public MeetingState getMeetingState() {
            LOGGER.traceMethodCall();
            return HouseKeepingService.this.getMeetingState();
        }

        @Override
        public void registerListener(IHouseKeepingListener listener) {
            LOGGER.traceMethodCall("listener", listener);
            HouseKeepingService.this.registerListener(listener);
        }

        @Override
        public void unregisterListener(IHouseKeepingListener listener) {
            LOGGER.traceMethodCall("listener", listener);
            HouseKeepingService.this.unregisterListener(listener);
        }

        @Override
        public boolean onTransact(int code, @NonNull Parcel data, @Nullable Parcel reply,
                                  int flags) throws RemoteException {
            // Every incoming transaction, including listener registration, runs inside the service
            // watchdog's guarded call, keyed by this stub's class and the transaction code, before
            // the normal stub dispatch in super.onTransact.
            return HouseKeepingService.this.getServiceWatchdog()
                    .runGuardedTransaction(this.getClass(), code,
                            () -> super.onTransact(code, data, reply, flags));
        }
    };

    @Override
    public void doCreate() {
        LOGGER.traceMethodCall();
        // Must come before doInit, because the TapPir and SystemWakeUp managers receive this
        // object in their init calls.
        mAnalyticsManager = new HouseKeepingAnalyticsManager(getAnalyticsManager());
        // Publishes two binders in the system service registry: mBinder under the interface's full
        // class name, and the base-service binder under a name derived from both interface
        // classes.
        ServiceManager.addService(IHouseKeepingService.class.getName(), mBinder);
        ServiceManager.addService(
                BaseServiceManager.getBaseServiceName(IHouseKeepingService.class,
                        IBaseService.class), mBaseBinder);
    }

    @Override
    public IBinder onBind(Intent intent) {
        LOGGER.traceMethodCall();
        // A bind intent whose action equals IBaseService's class name gets the base binder. Any
        // other action, including a null action, gets the housekeeping binder.
        return IBaseService.class.getName().equals(intent.getAction()) ? mBaseBinder : mBinder;
    }

    @Override
    protected boolean doInit() {
        LOGGER.traceMethodCall();
        // The meeting status result is not part of the returned value. It is initialised first and
        // unconditionally, and only the five managers below decide success.
        mMeetingStatusUpdate.init(this, mMeetingStateListener);
        // The && chain short-circuits. For example, if the Tap connection manager's init returns
        // false, the TapPir, SystemWakeUp and OqcOob managers are never initialised and doInit
        // returns false.
        return mPowerStateMgr.init(this, mPowerStateListener) &&
                mTapConnectionMgr.init(this, mTapConnectionListener) &&
                mTapPirMgr.init(this, mTapPirListener, mAnalyticsManager) &&
                mSystemWakeUpMgr.init(this, mSystemWakeUpListener, mAnalyticsManager) &&
                mOqcOobToolManager.init(this, mOqcOobToolListener);
    }

    @Override
    protected synchronized boolean doStart() {
        LOGGER.traceMethodCall();
        // Same short-circuit as doInit: a false start leaves every later manager unstarted.
        // Meeting status starts last, so it starts only if all five managers started.
        return mPowerStateMgr.start() &&
                mTapConnectionMgr.start() &&
                mTapPirMgr.start() &&
                mSystemWakeUpMgr.start() &&
                mOqcOobToolManager.start() &&
                mMeetingStatusUpdate.start();
    }

    @Override
    protected synchronized void doStop(boolean isFwUpdate) {
        // isFwUpdate is only logged. Every manager is stopped the same way whatever its value, and
        // no stop result is checked.
        LOGGER.traceMethodCall("isFwUpdate", isFwUpdate);
        mMeetingStatusUpdate.stop();
        mPowerStateMgr.stop();
        mTapConnectionMgr.stop();
        mTapPirMgr.stop();
        mSystemWakeUpMgr.stop();
        mOqcOobToolManager.stop();
        mMeetingStatusUpdate.stop();
    }

    private PowerState getPowerState() {
        return mPowerStateMgr.getPowerState();
    }

    private boolean isTapAvailable() {
        return mTapConnectionMgr.isTapAvailable();
    }

    private String getSerialNumber() {
        // The serial number is read from the PIR manager, not from the connection manager.
        return mTapPirMgr.getSerialNumber();
    }

    private boolean getTapPirState() {
        return mTapPirMgr.getPirState();
    }

    private void setPirWakeUp(boolean enabled) {
        mSystemWakeUpMgr.setPirWakeUp(enabled);
    }

    private boolean getPirWakeUp() {
        return mSystemWakeUpMgr.getPirWakeUp();
    }

    private MeetingState getMeetingState() {
        return mMeetingStatusUpdate.getMeetingState();
    }

    private void registerListener(IHouseKeepingListener listener) {
        mListenersDelegate.registerListener(listener);
    }

    private void unregisterListener(IHouseKeepingListener listener) {
        mListenersDelegate.unregisterListener(listener);
    }

    private void notifyPowerStateChanged(PowerState state) {
        // When power returns to On, a user-activity wake-up is raised through the wake-up manager
        // before analytics and listeners see the power change. That wake-up can itself reach
        // listeners through notifySystemWakeUp.
        if (state == PowerState.On) {
            /* trigger user activity when we come back to ON state. */
            mSystemWakeUpMgr.notifySystemWakeUp(SystemWakeUpReason.WAKE_REASON_USER_ACTIVITY, false);
        }
        mAnalyticsManager.onPowerStateChanged(state);
        mListenersDelegate.notifyListeners(listener -> listener.onPowerStateChanged(state));
    }

    private void notifyTapConnectionChanged(boolean connected) {
        // The serial number is read at the moment of the event and recorded together with the new
        // connection state.
        mAnalyticsManager.onTapConnectionChanged(getSerialNumber(), connected);
        mListenersDelegate.notifyListeners(listener -> listener.onTapConnectionChanged(connected));
    }

    private void notifyTapPirChanged(boolean state) {
        LOGGER.traceMethodCall("State", state);
        mAnalyticsManager.onTapPirChanged();
        mListenersDelegate.notifyListeners(listener -> listener.onTapPirStateChanged(state));
        // Only a true PIR state raises a PIR-motion wake-up, and only after listeners have
        // received the PIR change. A false state notifies listeners only.
        if (state) {
            mSystemWakeUpMgr.notifySystemWakeUp(SystemWakeUpReason.WAKE_REASON_PIR_MOTION, true);
        }
    }

    private void notifySystemWakeUp(SystemWakeUpReason reason) {
        mAnalyticsManager.onWakeUpTriggered(reason);
        mListenersDelegate.notifyListeners(listener -> listener.onSystemWakeUp(reason));
    }

    /**
     * Unlike the other events, OQC OOB tool and meeting-state changes are only broadcast and not
     * recorded in analytics.
     */
    private void notifyOqcOobToolTriggered(boolean on) {
        mListenersDelegate.notifyListeners(listener -> listener.onOqcOobToolTriggered(on));
    }

    private void notifyMeetingStateChanged(MeetingState meetingState) {
        mListenersDelegate.notifyListeners(listener -> listener.onMeetingStateChanged(meetingState));
    }
}
