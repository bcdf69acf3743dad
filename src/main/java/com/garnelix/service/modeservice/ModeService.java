/*
 * Decides whether the unit runs in DEVICE or HOST mode from whether a USB host is connected, and
 * tells bound clients about mode and USB changes. USB plug changes from the STM HAL listener or
 * the USB_STATE broadcast go through updateUsbStatus. That method records mHostConnected and asks
 * the ModeSwitchHandler for the matching mode. Collaboration state broadcasts, HDMI-out plug-ins
 * and tap connection changes re-issue the same host-based request. The handler reports its chosen
 * mode back through mModeSwitchCallback, which sets the hub mode, records analytics and notifies
 * IModeListener clients; it also answers the handler's questions about meeting, HDMI, tap and USB
 * state. doCreate (or onCreateTest) must run before doStart, because doStart dereferences the
 * switch handler and analytics manager they create; doStop undoes what doStart sets up.
 */
package com.garnelix.service.modeservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.garnelix.service.baseservice.BaseService;
import com.garnelix.service.baseservice.BaseServiceManager;
import com.garnelix.service.baseservice.IBaseService;
import com.garnelix.service.baseservice.ServiceListenersDelegate;
import com.garnelix.service.configuration.ServiceConfiguration;
import com.garnelix.service.halmanager.stm.STMHalManager;
import com.garnelix.service.halmanager.stm.STMHalManagerListener;
import com.garnelix.service.hdmiservice.HDMIServiceManager;
import com.garnelix.service.hdmiservice.IHDMIListener;
import com.garnelix.service.housekeepingservice.HouseKeepingListenerStub;
import com.garnelix.service.housekeepingservice.HouseKeepingServiceManager;
import com.garnelix.service.models.hdmi.HDMIStatus;
import com.garnelix.service.models.mode.DeviceMode;
import com.garnelix.service.modeservice.analytics.ModeAnalyticsManager;
import com.garnelix.service.utils.hdmi.HDMIUtils;
import com.garnelix.service.utils.log.Logger;
import com.garnelix.service.utils.log.LoggerManager;

import java.util.List;
import java.util.concurrent.TimeUnit;

import logitech.hardware.app.CollaborationStateManager;

/** Mode Service. */
public class ModeService extends BaseService {

  /**
   * Default delay passed to ModeSwitchHandler.update and used for the stable-connection
   * notification after a USB change; on non-NXP hardware the delay is restored to this value after
   * every update.
   */
  public static final long WAIT_FOR_STABLE_DELAY_SHORT = TimeUnit.SECONDS.toMillis(1);
  /**
   * NXP dev kits use this on every update; other hardware uses it only for the one update that
   * follows switching the hub to mode 2.
   */
  public static final long WAIT_FOR_STABLE_DELAY_LONG = TimeUnit.SECONDS.toMillis(3);
  /**
   * Countdown handed to ModeSwitchHandler when it is constructed.
   */
  public static final long COUNT_DOWN_TIME = TimeUnit.SECONDS.toMillis(5);
  public static final long NOTIFICATION_TIME = TimeUnit.SECONDS.toMillis(3);

  private static final String TAG = "Logi_ModeS";
  public static final String MODULE_TAG = TAG + '_';
  private static final Logger LOGGER = LoggerManager.getDefault().getLogger(TAG);

  /**
   * Boolean config property; when it is set, setHKHubMode replaces whatever hub mode is requested
   * with 2.
   */
  @VisibleForTesting static final String FAKE_HOST_MODE_PROP = "debug.fake-host";

  /**
   * Registered IModeListener clients; mode, USB and stable-USB events are all fanned out through
   * this delegate.
   */
  private final ServiceListenersDelegate<IModeListener> mListenersDelegate =
      new ServiceListenersDelegate<>(TAG);

  private Context mContext;
  // Volatile because the mode switch callback reads and writes them under the switch handler's
  // lock, not the service's.
  private volatile boolean mHostConnected = false;
  /**
   * Delay for the next stable-USB notification and mode update; setHKHubMode raises it,
   * updateUsbStatus consumes it and resets it.
   */
  private volatile long mWaitForStableDelay = WAIT_FOR_STABLE_DELAY_SHORT;
  /**
   * Collaboration state snapshot; inMeeting treats any non-zero value as an ongoing meeting.
   */
  private volatile Integer mMeetingState = 0;
  /**
   * Non-null exactly while the receiver is registered, which makes register and unregister
   * idempotent.
   */
  private BroadcastReceiver mReceiver;
  /**
   * Posts the delayed onUsbStableConnection on the main looper; each USB change first cancels any
   * pending post, so only the last change within the delay is reported.
   */
  private Handler mStableNotifyHandler = new Handler(Looper.getMainLooper());
  /**
   * Persisted settings: the "forced" mode, the "host-detected" flag and counter, and the fake-host
   * debug property.
   */
  private ServiceConfiguration mSrvCfg = ModeServiceManager.getServiceConfiguration();
  /**
   * Receives target modes through update and reports the chosen mode through the callback; created
   * in doCreate or onCreateTest.
   */
  private ModeSwitchHandler mModeSwitchHandler;
  private HouseKeepingListenerStub mHkListener;
  private HouseKeepingServiceManager mHkMgr = new HouseKeepingServiceManager();
  private HDMIServiceManager mHDMIService = new HDMIServiceManager();
  private HDMIListener mHDMIListener;
  private STMHalManager mSTMHalMgr;
  private ModeAnalyticsManager mModeAnalyticsManager;
  /**
   * Set only by onCreateTest; it selects the fake STM manager, enables USB_STATE broadcasts and
   * skips HDMI and housekeeping observing.
   */
  private boolean mTestFlow;

  static final String PROPERTY_VALUE_FORCED_MODE_HOST = "host";
  static final String PROPERTY_VALUE_FORCED_MODE_DEVICE = "device";

  /**
   * Creates the STM manager once, using the fake one on NXP dev kits, QC EVBs and the test flow.
   * It then connects and seeds the host state, and fails init if the connection fails.
   */
  @Override
  protected synchronized boolean doInit() {
    LOGGER.traceMethodCall();

    if (mSTMHalMgr == null) {
      mSTMHalMgr =
          (ServiceConfiguration.isNxpDevKit()) || (ServiceConfiguration.isQcEVB()) || mTestFlow
              ? new FakeSTMHalManager()
              : new STMHalManager();
    }

    if (!mSTMHalMgr.connect()) {
      Log.e(TAG, "Failed to connect STM HIDL service");
      return false;
    }

    // Only records the host state and config property; no mode update or listener call happens
    // until doStart.
    setUsbStatus(mSTMHalMgr.isUsbPlugged());

    return true;
  }

  @Override
  protected synchronized boolean doStart() {
    LOGGER.traceMethodCall();

    // setForceDeviceMode stores the name lowercase, so "device" uppercases to DeviceMode.DEVICE; a
    // value that is not a DeviceMode name makes valueOf throw IllegalArgumentException.
    String modeStr = mSrvCfg.getPropertyString("forced", "");
    if (!TextUtils.isEmpty(modeStr)) {
      DeviceMode mode = DeviceMode.valueOf(modeStr.toUpperCase());
      mModeSwitchHandler.setForceMode(mode);
    }

    CollaborationStateManager collabStateMgr = new CollaborationStateManager();
    // Snapshot taken before observers start, so inMeeting is correct even before the first
    // collaboration broadcast arrives.
    mMeetingState = collabStateMgr.getState();

    // doStop disconnects the HAL, so a restart needs its own connect rather than relying on
    // doInit.
    if (!mSTMHalMgr.connect()) {
      Log.e(TAG, "Failed to connect STM HIDL service");
      return false;
    }

    // The && chain stops at the first failure: if STM subscription fails, HDMI and housekeeping
    // are never bound, and subscriptions that succeeded are left in place when false is returned.
    boolean subscribeToObservers = startHidlStmObserving() && startHdmiObserving() && startHkObserving();
    if (!subscribeToObservers) {
      Log.e(TAG, "Failed to subscribe to observers");
      return false;
    }

    // First mode request after start, taken from the current plug state; listeners are not told,
    // because nothing changed from their view.
    updateUsbStatus(mSTMHalMgr.isUsbPlugged(), false);

    // Register to receive USB and meeting state events
    registerBroadcastReceiver();

    mModeAnalyticsManager.onModeStarted(mModeSwitchHandler.getDeviceMode());

    return true;
  }

  /**
   * Broadcasts are cut first and the observers next, then pending switches and stable
   * notifications are dropped, and the HAL disconnected. Host and meeting state are reset so the
   * next doStart rebuilds them from fresh reads.
   */
  @Override
  protected synchronized void doStop(boolean isFwUpdate) {
    LOGGER.traceMethodCall("isFwUpdate", isFwUpdate);

    // Unregister USB handler and Meeting state handler
    unregisterBroadcastReceiver();

    stopHidlStmObserving();
    stopHdmiObserving();
    stopHkObserving();

    mModeSwitchHandler.stop();

    mStableNotifyHandler.removeCallbacksAndMessages(null);

    // release connection
    mSTMHalMgr.disconnect();

    mHostConnected = false;
    mMeetingState = 0;
  }

  /**
   * The fake STM manager's setListener never calls back, so on dev kits and in the test flow USB
   * plug changes arrive through the USB_STATE broadcast instead.
   */
  private void registerBroadcastReceiver() {
    if (mReceiver != null) {
      return;
    }

    mReceiver = new ModeServiceBroadcastReceiver();
    IntentFilter filter = new IntentFilter();

    // register USB event only for NXP/QCEVB and the test flow
    if (ServiceConfiguration.isNxpDevKit() || ServiceConfiguration.isQcEVB() || mTestFlow) {
      filter.addAction(UsbManager.ACTION_USB_STATE);
    }

    filter.addAction("logitech.intent.action.COLLAB_STATE_CHANGED");
    mContext.registerReceiver(mReceiver, filter);
  }

  private void unregisterBroadcastReceiver() {
    if (mReceiver == null) {
      return;
    }

    mContext.unregisterReceiver(mReceiver);
    mReceiver = null;
  }

  /**
   * HAL plug events are treated as real changes, so listeners are notified, unlike the initial
   * read in doStart.
   */
  private final STMHalManagerListener mSTMHalMgrListener =
      new STMHalManagerListener() {
        @Override
        public void onUsbPluggedChanged(boolean plugged) {
          LOGGER.traceMethodCall("plugged", plugged);

          updateUsbStatus(plugged, true);
        }
      };

  private boolean startHidlStmObserving() {
    boolean result = mSTMHalMgr.setListener(0, mSTMHalMgrListener);
    if (!result) {
      Log.d(TAG, "Failed to subscribe to STM Manager");
    }

    return result;
  }

  private void stopHidlStmObserving() {
    mSTMHalMgr.removeListener(mSTMHalMgrListener);
  }

  /**
   * Binding runs on every call but the listener is registered only once. It is seeded with the
   * current HDMI-out plugged count so later events compare against it; a null status list fails
   * the start.
   */
  private boolean startHdmiObserving() {
    if (mTestFlow) {
      Log.d(TAG, "Test flow, no HDMI observing");
      return true;
    }

    if (!mHDMIService.bind()) {
      Log.e(TAG, "Failed to bind HDMIService");
      return false;
    }

    if (mHDMIListener != null) {
      // Listener already registered, return success.
      return true;
    }

    List<HDMIStatus> hdmiStatus = mHDMIService.getHdmiOutStatus();
    if (hdmiStatus == null) {
      Log.e(TAG, "Empty HDMI Status");
      return false;
    }

    mHDMIListener = new HDMIListener(HDMIUtils.getHdmiPluggedNumber(hdmiStatus));
    mHDMIService.registerListener(mHDMIListener);
    return true;
  }

  /**
   * Clears and unbinds unconditionally, so it is harmless when observing never started.
   */
  private void stopHdmiObserving() {
    if (mHDMIListener != null) {
      mHDMIService.unregisterListener(mHDMIListener);
    }

    mHDMIListener = null;
    mHDMIService.unbind();
  }

  /**
   * Publishes the mode binder and the base binder under their interface names, then builds the
   * analytics manager and a switch handler that starts in HOST mode.
   */
  @Override
  protected void doCreate() {
    ServiceManager.addService(IModeService.class.getName(), mBinder);
    ServiceManager.addService(
        BaseServiceManager.getBaseServiceName(IModeService.class, IBaseService.class),
        mBaseBinder);

    mContext = this;
    mModeAnalyticsManager = new ModeAnalyticsManager(getAnalyticsManager());
    mModeSwitchHandler =
        new ModeSwitchHandler(
            DeviceMode.HOST,
            this,
            COUNT_DOWN_TIME,
            mModeSwitchCallback,
            mModeAnalyticsManager);
  }

  @Override
  public void onDestroy() {
    Log.v(TAG, "onDestroy");
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    Log.v(TAG, "onBind");
    // Only an intent whose action equals the IBaseService name gets the base binder; any other
    // action, including none, gets the mode binder.
    return IBaseService.class.getName().equals(intent.getAction()) ? mBaseBinder : mBinder;
  }

  /**
   * Each call delegates to the service's private methods, where the permission checks and locking
   * happen.
   */
  private final IModeService.Stub mBinder =
      new IModeService.Stub() {

        @Override
        public void setForceDeviceMode(DeviceMode deviceMode, boolean persistent) {
          LOGGER.traceMethodCall("deviceMode", deviceMode, "persistent", persistent);
          ModeService.this.setForceDeviceMode(deviceMode, persistent);
        }

        @Override
        public DeviceMode getForceDeviceMode() {
          LOGGER.traceMethodCall();
          return ModeService.this.getForceDeviceMode();
        }

        @Override
        public DeviceMode getDeviceMode() {
          LOGGER.traceMethodCall();
          return ModeService.this.getDeviceMode();
        }

        @Override
        public void registerListener(IModeListener listener) {
          LOGGER.traceMethodCall("listener", listener);
          ModeService.this.registerListener(listener);
        }

        @Override
        public void unregisterListener(IModeListener listener) {
          LOGGER.traceMethodCall("listener", listener);
          ModeService.this.unregisterListener(listener);
        }

        @Override
        public boolean isUsbConnected() {
          LOGGER.traceMethodCall();
          boolean connected = ModeService.this.isUsbConnected();
          Log.v(TAG, "IModeService.Stub#isUsbConnected: " + connected);
          return connected;
        }

        @Override
        public boolean onTransact(
            int code, @NonNull Parcel data, @Nullable Parcel reply, int flags)
            throws RemoteException {
          // Every incoming transaction, whatever its code, runs inside the service watchdog's
          // guarded wrapper.
          return getServiceWatchdog()
              .runGuardedTransaction(
                  getClass(), code, () -> super.onTransact(code, data, reply, flags));
        }
      };

  /** A broadcast receiver for the Mode Service. */
  private class ModeServiceBroadcastReceiver extends BroadcastReceiver {

    /**
     * USB_STATE updates host state with notification. A missing USB_CONNECTED extra counts as
     * disconnected. A collaboration change re-reads the state rather than trusting the intent;
     * when it reaches 0, the handler is asked again for the host-based mode, now with inMeeting
     * false.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (TextUtils.isEmpty(action)) {
        return;
      }

      LOGGER.traceMethodCall("intent", intent);

      switch (action) {
        case UsbManager.ACTION_USB_STATE:
          boolean connected = intent.getBooleanExtra(UsbManager.USB_CONNECTED, false);
          updateUsbStatus(connected, true);
          break;

        case "logitech.intent.action.COLLAB_STATE_CHANGED":
          {
            // Meeting and host state are shared with binder and HAL callback threads, so they are
            // written under the service lock; the mode switch callback reads them without it.
            synchronized (ModeService.this) {
              mMeetingState = new CollaborationStateManager().getState();
              Log.v(TAG, "mMeetingState=" + mMeetingState);

              if (mMeetingState == 0) {
                mModeSwitchHandler.update(mHostConnected ? DeviceMode.DEVICE : DeviceMode.HOST);
              }
              break;
            }
          }
      }
    }
  }

  /**
   * Reacts only when HDMI out goes from nothing plugged to something plugged: 0→1 re-requests the
   * host-based mode, while 1→2 and 1→0 only update the count. HDMI-in events are only logged.
   */
  private class HDMIListener extends IHDMIListener.Stub {

    private int mHDMIOutCnt;

    HDMIListener(int HDMIOutCnt) {
      mHDMIOutCnt = HDMIOutCnt;
    }

    @Override
    public void onHdmiOutChanged(List<HDMIStatus> statusList) {
      LOGGER.traceMethodCall();

      int pluggedNumber = HDMIUtils.getHdmiPluggedNumber(statusList);
      if ((mHDMIOutCnt == 0) && (pluggedNumber > 0)) {
        synchronized (ModeService.this) {
          mModeSwitchHandler.update(mHostConnected ? DeviceMode.DEVICE : DeviceMode.HOST);
        }
      }

      // Updated on every event, including unplugs, so a later 0→n transition is detected again.
      mHDMIOutCnt = pluggedNumber;
    }

    @Override
    public void onHdmiInChanged(List<HDMIStatus> statusList) {
      LOGGER.traceMethodCall();
    }
  }

  /**
   * Binds on every call, creates the listener only once, and skips everything in the test flow.
   */
  private boolean startHkObserving() {
    if (mTestFlow) {
      Log.d(TAG, "Test flow, no HK observing");
      return true;
    }

    if (!mHkMgr.bind()) {
      Log.d(TAG, "Can't bind to housekeeping service");
      return false;
    }

    if (mHkListener != null) {
      return true;
    }

    mHkListener =
        new HouseKeepingListenerStub() {
          @Override
          public void onTapConnectionChanged(boolean connected) {
            LOGGER.traceMethodCall();

            synchronized (ModeService.this) {
              // The tap's connected flag is ignored; the request is always recomputed from the USB
              // host state, and the handler can query isTapAvailable itself.
              DeviceMode m = mHostConnected ? DeviceMode.DEVICE : DeviceMode.HOST;
              mModeSwitchHandler.update(m);
            }
          }
        };
    mHkMgr.registerListener(mHkListener);
    return true;
  }

  /**
   * Unbinds even when no listener was registered.
   */
  private void stopHkObserving() {
    if (mHkListener != null) {
      mHkMgr.unregisterListener(mHkListener);
      mHkListener = null;
    }

    mHkMgr.unbind();
  }

  /**
   * Null modes and callers refused by canInvokeFeatureApi return silently. A persistent request
   * stores the lowercase name, e.g. DEVICE as "device", which doStart restores. Analytics records
   * the resolved mode, so AUTO is logged as DEVICE or HOST.
   */
  private synchronized void setForceDeviceMode(DeviceMode deviceMode, boolean persistent) {
    if (deviceMode == null) {
      Log.e(TAG, "setForceDeviceMode: deviceMode is null");
      return;
    }

    Log.d(TAG, "setForceMode: " + deviceMode);

    final boolean isSystemRequired = false;
    if (!canInvokeFeatureApi(isSystemRequired, TAG)) {
      return;
    }

    if (persistent) {
      mSrvCfg.setPropertyString("forced", deviceMode.name().toLowerCase());
    }

    mModeSwitchHandler.setForceMode(deviceMode);

    // AUTO resolves to the mode matching the current USB host connection
    if (deviceMode == DeviceMode.AUTO) {
      deviceMode = mHostConnected ? DeviceMode.DEVICE : DeviceMode.HOST;
    }

    mModeSwitchHandler.update(deviceMode);
    // forced mode
    mModeAnalyticsManager.onForcedMode(deviceMode);
  }

  /**
   * Callers that fail the feature check get AUTO instead of the real setting.
   */
  private synchronized DeviceMode getForceDeviceMode() {
    Log.d(TAG, "getForceMode");

    final boolean isSystemRequired = false;
    if (!canInvokeFeatureApi(isSystemRequired, TAG)) {
      return DeviceMode.AUTO;
    }

    return mModeSwitchHandler.getForceMode();
  }

  /**
   * Callers that fail the feature check get AUTO instead of the current mode.
   */
  private synchronized DeviceMode getDeviceMode() {
    Log.d(TAG, "getMode");

    final boolean isSystemRequired = false;
    if (!canInvokeFeatureApi(isSystemRequired, TAG)) {
      return DeviceMode.AUTO;
    }

    return mModeSwitchHandler.getDeviceMode();
  }

  /**
   * Unlike the getters, listener registration requires a system caller; refused callers are
   * ignored without an error.
   */
  private void registerListener(IModeListener listener) {
    final boolean isSystemRequired = true;
    if (!canInvokeFeatureApi(isSystemRequired, TAG)) {
      return;
    }

    mListenersDelegate.registerListener(listener);
  }

  private void unregisterListener(IModeListener listener) {
    final boolean isSystemRequired = true;
    if (!canInvokeFeatureApi(isSystemRequired, TAG)) {
      return;
    }

    mListenersDelegate.unregisterListener(listener);
  }

  private void notifyListener(DeviceMode deviceMode) {
    mListenersDelegate.notifyListeners(listener -> listener.onModeChanged(deviceMode));
  }

  /**
   * Synchronized so binder callers see the value written by the locked update paths.
   */
  private synchronized boolean isUsbConnected() {
    return mHostConnected;
  }

  /**
   * Callback to process the USB plug in/out status change.
   *
   * @param plugged The USB connected is connected or disconnected.
   * @param notifyListeners Whether to notify the listeners or not.
   */
  private synchronized void updateUsbStatus(boolean plugged, boolean notifyListeners) {
    setUsbStatus(plugged);

    // Listeners get onUsbConnection at once, and onUsbStableConnection only after the delay with
    // no further change. The lambda captures plugged, so the stable event reports the state at
    // post time.
    if (notifyListeners) {
      mListenersDelegate.notifyListeners(listener -> listener.onUsbConnection(plugged));
      mModeAnalyticsManager.onUsbCConnected(plugged);

      mStableNotifyHandler.removeCallbacksAndMessages(null);
      mStableNotifyHandler.postDelayed(
          () ->
              mListenersDelegate.notifyListeners(
                  listener -> listener.onUsbStableConnection(plugged)),
          mWaitForStableDelay);
    }

    // A connected host means DEVICE; no host means HOST.
    DeviceMode deviceMode = mHostConnected ? DeviceMode.DEVICE : DeviceMode.HOST;

    // NXP dev kits use a fixed long stable delay on ModeSwitchHandler.
    if (ServiceConfiguration.isNxpDevKit()) {
      // On NXP the delay is fixed, so mWaitForStableDelay is never reset there.
      mModeSwitchHandler.update(deviceMode, WAIT_FOR_STABLE_DELAY_LONG);
    } else {
      mModeSwitchHandler.update(deviceMode, mWaitForStableDelay);
      // The reset limits the long delay that setHKHubMode sets to one update, e.g. long for the
      // update after hub mode 2, then short again.
      mWaitForStableDelay = WAIT_FOR_STABLE_DELAY_SHORT;
    }
  }

  /**
   * Set the USB host connection status
   *
   * @param plugged The status to set.
   */
  private synchronized void setUsbStatus(boolean plugged) {
    // The counter grows on every connected report, including repeated true reports with no change
    // in between.
    mHostConnected = plugged;

    mSrvCfg.setPropertyIntTemp("host-detected", mHostConnected ? 1 : 0);
    if (mHostConnected) {
      mSrvCfg.incrementCounter("host-detected");
    }
  }

  /**
   * Applies the hub mode on device 0 through the STM manager, skipping the call when it already
   * matches. Switching to mode 2 makes the next update use the long delay. The fake manager always
   * reports 0, so there the set call always runs.
   */
  private void setHKHubMode(int mode) {
    Log.d(TAG, "Set HK hub mode to " + mode);

    // Debug override: fake host mode pins the HK hub mode
    if (mSrvCfg.getPropertyBoolean(FAKE_HOST_MODE_PROP)) {
      mode = 2;
      Log.w(TAG, "Fake HOST mode is enabled. Keep HK hub mode in " + mode);
    }

    if (mSTMHalMgr.getHubMode(0) == mode) {
      Log.d(TAG, "Current HK hub mode already is " + mode);
      return;
    }

    mSTMHalMgr.setHubMode(0, mode);
    if (mode == 2) {
      // Use the longer stable delay for the next USB status notification
      mWaitForStableDelay = WAIT_FOR_STABLE_DELAY_LONG;
    }
  }

  /**
   * Mode Switch Callback wrapper.
   */
  private final ModeSwitchHandler.IModeSwitchCallback mModeSwitchCallback =
      new ModeSwitchHandler.IModeSwitchCallback() {
        // DEVICE sets hub mode 2 and HOST sets 1, with NXP kits also changing USB functions. Any
        // other mode touches no hardware but is still recorded and sent to listeners.
        @Override
        public void onModeChanged(DeviceMode deviceMode) {
          LOGGER.traceMethodCall("deviceMode", deviceMode);

          UsbManager usbMgr = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
          if (deviceMode == DeviceMode.DEVICE) {
            if (ServiceConfiguration.isNxpDevKit()) {
              usbMgr.setCurrentFunctions(16L);
            }
            setHKHubMode(2);
          } else if (deviceMode == DeviceMode.HOST) {
            if (ServiceConfiguration.isNxpDevKit()) {
              usbMgr.setCurrentFunctions(0L);
            }
            setHKHubMode(1);
          }

          // mode changed
          mModeAnalyticsManager.onModeChanged(deviceMode);

          notifyListener(deviceMode);
        }

        @Override
        public boolean inMeeting() {
          LOGGER.traceMethodCall();

          // Reads the volatile snapshot without the service lock; it is updated only by doStart,
          // doStop and the collaboration broadcast.
          return mMeetingState != 0;
        }

        // Queries the HDMI service live on each call rather than using the listener's cached
        // count.
        @Override
        public boolean isHdmiInAvailable() {
          LOGGER.traceMethodCall();

          return HDMIUtils.getHdmiPluggedNumber(mHDMIService.getHdmiInStatus()) > 0;
        }

        @Override
        public boolean isHdmiOutAvailable() {
          LOGGER.traceMethodCall();

          return HDMIUtils.getHdmiPluggedNumber(mHDMIService.getHdmiOutStatus()) > 0;
        }

        @Override
        public boolean isTapAvailable() {
          LOGGER.traceMethodCall();

          return mHkMgr.isTapAvailable();
        }

        @Override
        public boolean isUsbAvailable() {
          // Read without the service lock; the volatile field still gives the latest written
          // value.
          return mHostConnected;
        }
      };

  /**
   * Stands in for the STM HAL where it is absent: every call succeeds or does nothing, hub mode
   * always reads 0, and listeners are never called back.
   */
  private class FakeSTMHalManager extends STMHalManager {

    static final String TAG_FakeSTMHalManager = ModeService.TAG + "_FakeSTMHalManager";
    final Logger LOGGER =
        LoggerManager.getDefault().getLogger(TAG_FakeSTMHalManager);

    @Override
    public boolean connect() {
      LOGGER.traceMethodCall("connect");
      return true;
    }

    @Override
    public void disconnect() {
      LOGGER.traceMethodCall("disconnect");
    }

    @Override
    public boolean isUsbPlugged() {
      LOGGER.traceMethodCall();

      try {
        UsbManager usbMgr = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        // Any attached USB device counts as plugged; any exception, such as a missing USB service,
        // counts as unplugged.
        return usbMgr.getDeviceList().size() != 0;
      } catch (Exception e) {
        return false;
      }
    }

    @Override
    public boolean setHubMode(int device, int mode) {
      LOGGER.traceMethodCall("device", device, "mode", mode);

      return true;
    }

    @Override
    public int getHubMode(int device) {
      LOGGER.traceMethodCall("device", device);

      return 0;
    }

    @Override
    public boolean setListener(int device, STMHalManagerListener listener) {
      LOGGER.traceMethodCall("device", device, "callback", listener);

      return true;
    }

    @Override
    public void removeListener(STMHalManagerListener listener) {
      LOGGER.traceMethodCall("callback", listener);
    }
  }

  /**
   * Test setup: it prepares a looper on the calling thread, runs the base onCreate, and builds the
   * switch handler on the given looper with the supplied callback in place of mModeSwitchCallback.
   * mTestFlow is set last.
   */
  public void onCreateTest(
      Context context, Looper looper, ModeSwitchHandler.IModeSwitchCallback modeSwitchCallback) {
    Log.v(TAG, "onCreateTest");
    Looper.prepare();
    super.onCreate();
    mContext = context;

    mModeSwitchHandler =
        new ModeSwitchHandler(
            looper, DeviceMode.HOST, mContext, COUNT_DOWN_TIME, modeSwitchCallback);
    mTestFlow = true;
  }
}
