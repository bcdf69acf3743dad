/*
 * Decides which remote mode the remote control is in, and passes remote key presses and Bluetooth
 * link events on to a delegate and to analytics. A client claims a mode through bindMode, with its
 * own binder as the ownership token; the service stores that binder and links to its death. The
 * mode falls back to ptz on unbind, when the holder dies, or when the housekeeping service reports
 * that the OQC/OOB tool has launched. Mode changes write the temporary remote-mode property and
 * notify listeners, but device mode DEVICE forces ptz while keeping the stored binding. doInit and
 * doStart use the delegate built in doCreate, so doCreate must run first.
 */
package com.garnelix.service.remoteservice;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.garnelix.service.audioservice.AudioServiceManager;
import com.garnelix.service.baseservice.BaseService;
import com.garnelix.service.baseservice.BaseServiceManager;
import com.garnelix.service.baseservice.IBaseService;
import com.garnelix.service.baseservice.ServiceListenersDelegate;
import com.garnelix.service.housekeepingservice.HouseKeepingListenerStub;
import com.garnelix.service.housekeepingservice.HouseKeepingServiceManager;
import com.garnelix.service.models.mode.DeviceMode;
import com.garnelix.service.models.ptzf.PtzData;
import com.garnelix.service.models.remote.RemoteMode;
import com.garnelix.service.modeservice.ModeServiceListenerStub;
import com.garnelix.service.modeservice.ModeServiceManager;
import com.garnelix.service.ptzfservice.PtzfServiceManager;
import com.garnelix.service.remoteservice.analytics.RemoteAnalyticsManager;
import com.garnelix.service.utils.log.Logger;
import com.garnelix.service.utils.log.LoggerManager;

/**
 * Remote Service
 *
 * This class provides the RemoteService API, which for the most part is a bindMode and unbindMode APIs.
 */
public class RemoteService extends BaseService implements IBinder.DeathRecipient {

    private static final String TAG = "Logi_RemoteS";
    public static final String MODULE_TAG = TAG + '_';
    private static final Logger LOGGER = LoggerManager.getDefault().getLogger(TAG);

    /**
     * Binder of the client that bound the current remote mode
     */
    private IBinder mModeBinder;

    /**
     * The current remote mode
     */
    private RemoteMode mRemoteMode = RemoteMode.ptz;

    /**
     * Broadcast receiver that listens to intent from the remote or other interceptor.
     */
    private BroadcastReceiver mMediaIntentReceiver;

    /**
     * On launch the mode is forced to ptz and listeners are told. On exit only the flag is
     * cleared, and the mode stays ptz until a new bind.
     */
    private class HouseKeepingListenerStubImpl extends HouseKeepingListenerStub {
        @Override
        public void onOqcOobToolTriggered(boolean launched) {
            // Holds the same monitor as bindMode and unbindMode, so the flag and the forced mode
            // cannot interleave with a bind.
            synchronized (RemoteService.this) {
                mOqcOobToolLaunched = launched;
                if (launched) {
                    Log.i(TAG, "Force set remote mode to ptz");
                    mRemoteMode = RemoteMode.ptz;
                    RemoteServiceManager.getServiceConfiguration().setPropertyStringTemp(RemoteServiceProperties.PROP_REMOTE_MODE, mRemoteMode.name());
                    // mModeBinder stays stored, so its holder's later unbindMode still matches and
                    // resets the mode normally.
                    updateRemoteMode();
                }
            }
        }
    }

    /**
     * Forwards device mode changes from the mode service into onDeviceModeChanged.
     */
    private class ModeServiceListener extends ModeServiceListenerStub {
        @Override
        public void onModeChanged(DeviceMode mode) {
            LOGGER.traceMethodCall("mode", mode);
            RemoteService.this.onDeviceModeChanged(mode);
        }
    }

    /** Listeners delegate */
    private final ServiceListenersDelegate<IRemoteListener> mListenersDelegate
            = new ServiceListenersDelegate<>(TAG);
    /** Service delegate */
    private RemoteServiceDelegate mRemoteServiceDelegate;

    /** The remote service HouseKeeping manager */
    private HouseKeepingServiceManager mHouseKeepingServiceManager = new HouseKeepingServiceManager();

    /** The current device mode service client */
    private final ModeServiceManager mModeServiceManager = new ModeServiceManager();

    /** Up when OQC tool or OOB starting */
    private boolean mOqcOobToolLaunched;

    /**
     * Built in doCreate; MediaIntentReceiver reports key-down presses and Bluetooth connects and
     * disconnects to it.
     */
    private RemoteAnalyticsManager mRemoteAnalyticsManager;

    /**
     * Kept so doStop unregisters the same instance that doStart registered; null while nothing is
     * registered.
     */
    private HouseKeepingListenerStubImpl mHouseKeepingListener;

    private ModeServiceListener mModeServiceListener;

    /**
     * Resets the remote mode to PTZ and stores it in the configuration.
     */
    private void setDefaultMode() {
        // Listeners are not notified here; callers that need them told follow this with
        // updateRemoteMode.
        mRemoteMode = RemoteMode.ptz;
        RemoteServiceManager.getServiceConfiguration().setPropertyStringTemp(RemoteServiceProperties.PROP_REMOTE_MODE, mRemoteMode.name());
    }

    /**
     * Returns the mode now in effect for the caller. It returns null for a null binder or mode, or
     * while the OQC/OOB tool runs. It returns ptz when the feature API check fails or the device
     * is in DEVICE mode.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    synchronized RemoteMode bindMode(RemoteMode remoteModeBinding, IBinder modeBinder) {

        if(!canInvokeFeatureApi(false, TAG)) {
            return RemoteMode.ptz;
        }

        if (modeBinder == null) {
            Log.e(TAG,"bindMode: Null binder");
            return null;
        }

        if (remoteModeBinding == null){
            Log.e(TAG,"bindMode: mode is null");
            return null;
        }

        if (mOqcOobToolLaunched) {
            Log.i(TAG, "OQC/OOB test tool launched. Block remote bind.");
            return null;
        }

        // A request may not exceed the current mode's ordinal. For example, current ordinal 0 and
        // request ordinal 1 gives 0 < 1, so the request is declined and the current mode is
        // returned. A request for ordinal 0 over a current 1 goes ahead, as does an equal ordinal.
        if(mRemoteMode.ordinal() < remoteModeBinding.ordinal()){
            Log.i(TAG,"Decline remote mode: " + remoteModeBinding+ " in current mode: "+ mRemoteMode);
            return mRemoteMode;
        }
        // Releases the previous holder first, which resets to ptz and notifies listeners, so
        // listeners may briefly see ptz before the new mode. With no holder, mModeBinder is null
        // and unbindMode returns at once.
        unbindMode(mModeBinder);
        //Set the new binder
        mModeBinder = modeBinder;
        mRemoteMode = remoteModeBinding;
        // Registers this service for the holder's death so binderDied can reset the mode; if
        // linking throws, linkToDeath falls back to ptz.
        linkToDeath(mModeBinder);
        // In DEVICE mode the binding is stored without a property write or notification, and the
        // caller gets ptz. onDeviceModeChanged applies the stored mode once DEVICE ends.
        if (mModeServiceManager.getDeviceMode() == DeviceMode.DEVICE) {
            Log.w(TAG, "Device Mode, storing but not applying remote mode binding to " + remoteModeBinding);
            return RemoteMode.ptz;
        } else {
            RemoteServiceManager.getServiceConfiguration().setPropertyStringTemp(RemoteServiceProperties.PROP_REMOTE_MODE, remoteModeBinding.name());
            updateRemoteMode();
        }
        return mRemoteMode;
    }

    /**
     * Only the holder that bound the mode can release it: a null binder, or one not equal to the
     * stored binder, is ignored. When no binder is stored, any non-null binder resets the mode to
     * ptz.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    synchronized void unbindMode(IBinder modeBinder) {
        if(!canInvokeFeatureApi(false, TAG)) {
            return;
        }
        if (modeBinder == null) {
            return;
        }
        if (mModeBinder != null && !mModeBinder.equals(modeBinder)) {
            Log.w(TAG, "Binder does not match");
            return;
        }
        //Reset to the default mode
        mRemoteMode = RemoteMode.ptz;
        RemoteServiceManager.getServiceConfiguration().setPropertyStringTemp(RemoteServiceProperties.PROP_REMOTE_MODE, mRemoteMode.name());
        updateRemoteMode();
        // Unlinks the stored binder rather than the argument; they match here, and when none is
        // stored unlinkToDeath returns on null.
        unlinkToDeath(mModeBinder);
        mModeBinder = null;
    }

    /**
     * If linking throws, no death notice will arrive, so the mode goes back to ptz in the field
     * and property without telling listeners.
     */
    void linkToDeath(IBinder modeBinder) {
        if (modeBinder == null) return;

        try {
            modeBinder.linkToDeath(this, 0);
        } catch (Exception e) {
            setDefaultMode();
            Log.e(TAG,"Binder is already died");
        }
    }

    /**
     * Undoes linkToDeath; if that throws, it also falls back to the default mode.
     */
    void unlinkToDeath(IBinder modeBinder) {
        if (modeBinder == null) return;

        try {
            modeBinder.unlinkToDeath(this, 0);
        } catch (Exception e) {
            setDefaultMode();
            Log.e(TAG,"Binder is already dead");
        }

    }

    /**
     * Called when the holding client's process dies. It resets and announces ptz, then drops the
     * binder so the next bindMode finds no holder.
     */
    @Override
    public synchronized void binderDied() {
        setDefaultMode();
        updateRemoteMode();
        Log.w(TAG, "Remote Mode Binder died");
        unlinkToDeath(mModeBinder);
        mModeBinder = null;
    }
    /**
     * updates the remote mode to all clients
     */
    private synchronized void updateRemoteMode() {
        // mRemoteMode is read inside each callback under the service monitor, so each listener
        // gets the value current when its callback runs.
        mListenersDelegate.notifyListeners( s -> {
            synchronized (RemoteService.this) {
                s.onModeChanged(mRemoteMode);
            }
        });
    }

    /**
     * Reports ptz while the device mode is DEVICE, whatever is bound; the stored binding is kept
     * for when DEVICE ends.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    synchronized RemoteMode getRemoteMode(){
        if (mModeServiceManager.getDeviceMode() == DeviceMode.DEVICE) {
            Log.w(TAG, "Device Mode, forced PTZ mode");
            return RemoteMode.ptz;
        }
        return mRemoteMode;
    }

    /**
     * Request for setting home position
     */
    private synchronized void setHomePosition(PtzData ptzData){
        // These position calls forward to the delegate created in doCreate, under the service
        // monitor.
        mRemoteServiceDelegate.setHomePosition(ptzData);
    }

    /**
     * Request for getting current home position
     */
    private synchronized PtzData getHomePosition(){
        return mRemoteServiceDelegate.getHomePosition();
    }

    /**
     * Request for setting preset position
     */
    private synchronized void setPresetPosition(PtzData ptzData) {
        mRemoteServiceDelegate.setPresetPosition(ptzData);
    }

    /**
     * Request for getting current Preset position
     */
    private synchronized PtzData getPresetPosition() {
        return mRemoteServiceDelegate.getPresetPosition();
    }

    /**
     * Register remote listener
     * @param listener IRemoteListener
     */
    private void registerListener(IRemoteListener listener) {
        LOGGER.traceMethodCall();
        // Registration does not take the service monitor; mListenersDelegate holds the list.
        if(!canInvokeFeatureApi(true, TAG)) {
            return;
        }
        mListenersDelegate.registerListener(listener);
    }

    /**
     * Unregister remote listener.
     */
    private void unregisterListener(IRemoteListener listener) {
        LOGGER.traceMethodCall();
        if(!canInvokeFeatureApi(true, TAG)) {
            return;
        }
        mListenersDelegate.unregisterListener(listener);
    }

    /**
     * Implementation of the BaseService interface - Lifecycle methods
     *
     * When Initialized, we hand the listeners to the Remote Delegate and reset to the default mode
     */
    @Override
    protected synchronized boolean doInit() {
        // Shares mListenersDelegate with the delegate, so key handling there notifies the same
        // listeners as mode changes.
        LOGGER.traceMethodCall();
        // Listener delegate so remote delegate can notify listener for key pressed
        mRemoteServiceDelegate.setListener(mListenersDelegate);

        setDefaultMode();

        return true;
    }

    @Override
    protected synchronized boolean doStart() {
        // Registers the receivers, then binds the housekeeping service and then the mode service;
        // a failure at either step returns false. The null check keeps repeated starts from
        // registering the receiver twice. If the delegate fails to start, it is stopped and false
        // is returned, while both services stay bound with their listeners registered.
        LOGGER.traceMethodCall();
        if (mMediaIntentReceiver == null) {
            mMediaIntentReceiver = new MediaIntentReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
            intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            // Bluetooth link events carry no permission requirement and only feed analytics.
            registerReceiver(mMediaIntentReceiver, intentFilter);
            // Remote keys only from a sender holding the permission the interceptor sends them with.
            registerReceiver(mMediaIntentReceiver, new IntentFilter("com.garnelix.intent.action.REMOTE_BUTTON"),
                    "com.garnelix.permission.REMOTE_BUTTON", null);
        }
        if (mHouseKeepingServiceManager.bind()) {
            mHouseKeepingListener = new HouseKeepingListenerStubImpl();
            mHouseKeepingServiceManager.registerListener(mHouseKeepingListener);

            if (mModeServiceManager.bind()) {
                mModeServiceListener = new ModeServiceListener();
                mModeServiceManager.registerListener(mModeServiceListener);

                // Applies the device mode in effect at start, rather than waiting for a change
                // callback.
                onDeviceModeChanged(mModeServiceManager.getDeviceMode());
                if (!mRemoteServiceDelegate.start()) {
                    mRemoteServiceDelegate.stop();
                    Log.e(TAG, "Remote Service Delegate init failed");
                    return false;
                }
            } else {
                Log.e(TAG, "Failed to bind to ModeService");
                return false;
            }
        } else {
            Log.e(TAG, "Failed to bind to housekeeping service");
            return false;
        }
        return true;
    }

    @Override
    protected synchronized void doStop(boolean isFwUpdate) {
        LOGGER.traceMethodCall("isFwUpdate", isFwUpdate);
        // Resets the stored mode to ptz without notifying listeners, and leaves mModeBinder and
        // its death link in place.
        setDefaultMode();
        if (mMediaIntentReceiver != null) {
            unregisterReceiver(mMediaIntentReceiver);
            mMediaIntentReceiver = null;
        }
        if (mHouseKeepingListener != null) {
            mHouseKeepingServiceManager.unregisterListener(mHouseKeepingListener);
            mHouseKeepingListener = null;
        }
        if (mModeServiceListener != null) {
            mModeServiceManager.unregisterListener(mModeServiceListener);
            mModeServiceListener = null;
        }
        if (mRemoteServiceDelegate != null) {
            mRemoteServiceDelegate.stop();
        }
        // Unbinding comes after unregistering, so the unregister calls still reach the bound
        // services.
        mHouseKeepingServiceManager.unbind();
        mModeServiceManager.unbind();
    }

    /**
     * Create, register the service manager
     * init the remote delegate
     */
    @Override
    public void doCreate() {
        // Publishes mBinder under the IRemoteService name and mBaseBinder under the base-service
        // name, the same split onBind uses. It then builds analytics and the delegate, which is
        // given its own ModeServiceManager instance.
        LOGGER.traceMethodCall();
        // Register service manager
        ServiceManager.addService(IRemoteService.class.getName(), mBinder);
        ServiceManager.addService(BaseServiceManager.getBaseServiceName(IRemoteService.class, IBaseService.class), mBaseBinder);

        mRemoteAnalyticsManager = new RemoteAnalyticsManager(getAnalyticsManager());
        mRemoteServiceDelegate = new RemoteServiceDelegate(this, new PtzfServiceManager(), new AudioServiceManager(), new ModeServiceManager(), mRemoteAnalyticsManager);
    }

    @Override
    public void onDestroy() {
        LOGGER.traceMethodCall();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        LOGGER.traceMethodCall();
        // An intent whose action is IBaseService's name gets the base binder; any other action,
        // including none, gets the remote binder.
        return IBaseService.class.getName().equals(intent.getAction()) ? mBaseBinder : mBinder;
    }

    /**
     * Binder implementation
     * We override onTransact so that each transaction runs guarded by the service watchdog
     */
    private final IRemoteService.Stub mBinder = new IRemoteService.Stub(){
        // Each method logs, then forwards to the outer method of the same name. Mode calls are
        // synchronized there, so concurrent binder threads take turns on the service monitor.
        @Override
        public RemoteMode bindMode(RemoteMode remoteMode, IBinder modeBinder) {
            LOGGER.traceMethodCall("mode", remoteMode);
            return RemoteService.this.bindMode(remoteMode, modeBinder);
        }

        @Override
        public void unbindMode(IBinder modeBinder) {
            LOGGER.traceMethodCall();
            RemoteService.this.unbindMode(modeBinder);
        }

        @Override
        public RemoteMode getRemoteMode(){
            LOGGER.traceMethodCall();
            return RemoteService.this.getRemoteMode();
        }

        @Override
        public PtzData getHomePosition() {
            LOGGER.traceMethodCall();
            return  RemoteService.this.getHomePosition();
        }

        @Override
        public void setHomePosition(PtzData ptzData){
            LOGGER.traceMethodCall("ptzData", ptzData);
            RemoteService.this.setHomePosition(ptzData);
        }

        @Override
        public PtzData getPresetPosition() {
            LOGGER.traceMethodCall();
            return  RemoteService.this.getPresetPosition();
        }

        @Override
        public void setPresetPosition(PtzData ptzData) {
            LOGGER.traceMethodCall("ptzData", ptzData);
            RemoteService.this.setPresetPosition(ptzData);
        }

        @Override
        public void registerListener(IRemoteListener listener) {
            LOGGER.traceMethodCall("listener", listener);
            RemoteService.this.registerListener(listener);
        }

        @Override
        public void unregisterListener(IRemoteListener listener) {
            LOGGER.traceMethodCall("listener", listener);
            RemoteService.this.unregisterListener(listener);
        }


        @Override
        public boolean onTransact(int code, @NonNull Parcel data, @Nullable Parcel reply, int flags) throws RemoteException {
            // Every incoming transaction code runs the generated dispatch inside the service
            // watchdog's guard.
            return getServiceWatchdog().runGuardedTransaction(this.getClass(), code, () -> super.onTransact(code, data, reply, flags));
        }
    };

    /**
     * React to changes in the device mode
     *
     * @param mode - The new DeviceMode
     */
    private void onDeviceModeChanged(DeviceMode mode) {
        // Entering DEVICE announces ptz but keeps mRemoteMode, so leaving DEVICE restores the
        // binding. For example, with mode M bound, DEVICE sends ptz to the property and listeners,
        // and any other device mode sends M again.
        if (mode == DeviceMode.DEVICE) {
            Log.i(TAG, "Device Mode, forcing RemoteMode to PTZ");
            RemoteServiceManager.getServiceConfiguration().setPropertyStringTemp(RemoteServiceProperties.PROP_REMOTE_MODE, RemoteMode.ptz.name());
            // Sends ptz directly, because updateRemoteMode would send the stored mode.
            mListenersDelegate.notifyListeners(s -> s.onModeChanged(RemoteMode.ptz));
        } else {
            // Back to previous mode
            Log.i(TAG, mode + " Mode, restoring RemoteMode to " + mRemoteMode);
            RemoteServiceManager.getServiceConfiguration().setPropertyStringTemp(RemoteServiceProperties.PROP_REMOTE_MODE, mRemoteMode.name());
            updateRemoteMode();
        }
    }

    /**
     * Receives remote button intents and Bluetooth connection changes.
     */
    private final class MediaIntentReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A remote key intent carries a KeyEvent. Only ACTION_DOWN is counted by analytics,
            // but both down and up go to the delegate under the service monitor, in order with
            // mode changes.
            if ("com.garnelix.intent.action.REMOTE_BUTTON".equals(intent.getAction())) {  //Remote key pressed
                LOGGER.traceMethodCall("action", intent.getAction());
                KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                Log.d(TAG, "RemoteInterceptor: Keyevent: " + keyEvent);
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    mRemoteAnalyticsManager.onRemoteKeyPressed();
                }
                synchronized (RemoteService.this) {
                    mRemoteServiceDelegate.handleRemoteKey(keyEvent);
                }
            } else if (intent.getAction().equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
                // Any ACL connection matched by the filter reports its device name to analytics.
                BluetoothDevice connectedDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                String deviceName = connectedDevice.getName();

                mRemoteAnalyticsManager.onRemoteConnected(deviceName);
            } else if (intent.getAction().equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
                mRemoteAnalyticsManager.onRemoteDisconnected();
            }
        }
    }
}
