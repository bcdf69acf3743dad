/*
 * Runs the configuration and control service: it publishes a binder for clients and drives a set
 * of internal managers that each own one hardware area, such as firmware update, device mode,
 * displays, audio or Bluetooth. doCreate builds every internal manager on one shared background
 * handler and registers the binders with ServiceManager. doStart binds eight client-side service
 * managers, then posts startInternalManagers five seconds later, which starts each internal
 * manager and sets the ready flag. Every internal manager reports device changes through one
 * shared listener, which pushes the new Device to all registered clients. doStop cancels any
 * pending start, stops the internal managers, clears the ready flag and unbinds the service
 * managers.
 */
package com.garnelix.service.config;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garnelix.service.aicvservice.AICVServiceManager;
import com.garnelix.service.audioservice.AudioServiceManager;
import com.garnelix.service.baseservice.BaseService;
import com.garnelix.service.baseservice.BaseServiceManager;
import com.garnelix.service.baseservice.IBaseService;
import com.garnelix.service.baseservice.ServiceListenersDelegate;
import com.garnelix.service.config.manager.aicv.InternalAICVManager;
import com.garnelix.service.config.manager.audio.InternalAudioServiceManager;
import com.garnelix.service.config.manager.bluetooth.InternalBluetoothManager;
import com.garnelix.service.config.manager.collaboration.InternalCollaborationStateManager;
import com.garnelix.service.config.manager.connectivity.InternalConnectivityManager;
import com.garnelix.service.config.manager.device.DeviceInfoManager;
import com.garnelix.service.config.manager.device.IDeviceInfoManager;
import com.garnelix.service.config.manager.display.AndroidDisplayManager;
import com.garnelix.service.config.manager.display.DisplaysProvider;
import com.garnelix.service.config.manager.display.InternalDisplayManager;
import com.garnelix.service.config.manager.hdmi.InternalHDMIManager;
import com.garnelix.service.config.manager.micpod.AudioTopologyParser;
import com.garnelix.service.config.manager.micpod.InternalMicPodManager;
import com.garnelix.service.config.manager.mode.InternalDeviceModeManager;
import com.garnelix.service.config.manager.remote.InternalRemoteServiceManager;
import com.garnelix.service.config.manager.settings.InternalRegionalSettingsManager;
import com.garnelix.service.config.manager.tap.InternalTapManager;
import com.garnelix.service.config.manager.update.InternalFirmwareUpdateManager;
import com.garnelix.service.config.manager.update.UpdateResult;
import com.garnelix.service.config.util.DeviceUtil;
import com.garnelix.service.config.util.ObjectUtils;
import com.garnelix.service.fwupdate.FWUpdateServiceManager;
import com.garnelix.service.hdmiservice.HDMIServiceManager;
import com.garnelix.service.housekeepingservice.HouseKeepingServiceManager;
import com.garnelix.service.modeservice.ModeServiceManager;
import com.garnelix.service.remoteservice.RemoteServiceManager;
import com.garnelix.service.utils.ConnectivityUtils;
import com.garnelix.service.utils.log.Logger;
import com.garnelix.service.utils.log.LoggerManager;
import com.garnelix.service.uvcservice.UVCServiceManager;
import com.garnelix.syncdatamodel.model.device.Component;
import com.garnelix.syncdatamodel.model.device.Device;
import com.garnelix.syncdatamodel.model.device.DeviceAICVMode;
import com.garnelix.syncdatamodel.model.device.DeviceControlResponse;
import com.garnelix.syncdatamodel.model.device.DeviceMode;
import com.garnelix.syncdatamodel.model.device.DeviceRemoteMode;
import com.garnelix.syncdatamodel.model.device.UpdateSchedule;
import com.garnelix.syncdatamodel.model.device.UpdateStatus;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Acts as a façade for the configuration and control of different hardware
 * functionality. E.g. firmware updation, reboot etc.
 *
 */
@SuppressLint("MissingPermission")
public class ConfigService extends BaseService {

    /**
     * Tag for android.util.Log, for the class logger, for the listener delegate and for every
     * canInvokeFeatureApi gate in the binder implementation.
     */
    private static final String TAG = "Logi_CfgS";

    /**
     * Public prefix made of TAG followed by an underscore.
     */
    public static final String MODULE_TAG = TAG + "_";

    /**
     * Logger used only for traceMethodCall entries, which record each public call and its
     * arguments.
     */
    private static final Logger LOGGER = LoggerManager.getDefault().getLogger(TAG);

    /**
     * Assigned once in initVars during doCreate and null before that. Readers copy it into a local
     * or null-check it first, and getLastKnownDevice throws a RemoteException while it is still
     * null.
     */
    @Nullable
    private IDeviceInfoManager mDeviceInfoManager;

    /**
     * Binder that clients talk to. It is published through ServiceManager in doCreate and returned
     * from onBind for any action other than the base-service one.
     */
    @NonNull
    private final ConfigServiceImplementation mConfigServiceImplementation = new ConfigServiceImplementation();

    /**
     * The one listener passed to every internal manager. A non-null Device is forwarded to all
     * registered clients through notifyClients; a null one is logged and dropped, so clients never
     * receive null.
     */
    @NonNull
    private final IDeviceListener mUpdateChangingListener = new IDeviceListener.Stub() {
        // Runs on whatever thread the internal manager calls it from, which for managers posting
        // to their handler is the shared ConfigServiceManagersThread.
        @Override
        public void onDevice(Device device) {
            if (device == null) {
                Log.e(TAG, "onDevice: device is null");
                return;
            }
            mConfigServiceImplementation.notifyClients(device);
        }
    };

    /**
     * Internal managers are all null until initVars runs in doCreate. The display and tap managers
     * can stay null after that, so every use below checks for null first.
     */
    @Nullable
    private InternalFirmwareUpdateManager mInternalFirmwareUpdateManager;
    @Nullable
    private InternalDeviceModeManager mInternalDeviceModeManager;
    @Nullable
    private InternalHDMIManager mInternalHDMIManager;
    @Nullable
    private InternalDisplayManager mInternalDisplayManager;
    @Nullable
    private InternalCollaborationStateManager mInternalCollaborationStateManager;
    @Nullable
    private InternalRegionalSettingsManager mInternalRegionalSettingsManager;
    @Nullable
    private InternalConnectivityManager mInternalConnectivityManager;
    @Nullable
    private InternalRemoteServiceManager mInternalRemoteServiceManager;
    @Nullable
    private InternalAudioServiceManager mInternalAudioServiceManager;
    @Nullable
    private InternalAICVManager mInternalAICVManager;
    @Nullable
    private InternalTapManager mInternalTapManager;
    @Nullable
    private InternalMicPodManager mInternalMicpodManager;
    @Nullable
    private InternalBluetoothManager mInternalBluetoothManager;

    /**
     * Client-side managers for other system services. doStart binds them in this declaration
     * order, and startInternalManagers hands several of them to the internal managers.
     */
    @NonNull
    private final FWUpdateServiceManager mFWUpdateManager = new FWUpdateServiceManager();
    @NonNull
    private final ModeServiceManager mModeServiceManager = new ModeServiceManager();
    @NonNull
    private final HDMIServiceManager mHDMIServiceManager = new HDMIServiceManager();
    @NonNull
    private final RemoteServiceManager mRemoteServiceManager = new RemoteServiceManager();
    @NonNull
    private final AudioServiceManager mAudioServiceManager = new AudioServiceManager();
    @NonNull
    private final AICVServiceManager mAICVServiceManager = new AICVServiceManager();
    @NonNull
    private final HouseKeepingServiceManager mHouseKeepingManager = new HouseKeepingServiceManager();
    /**
     * The UVC manager is bound here but never started directly; it is only handed to the
     * collaboration state manager.
     */
    @NonNull
    private final UVCServiceManager mUvcServiceManager = new UVCServiceManager();

    /**
     * Built without a Looper, so it posts to the looper of the thread that constructs the service.
     * It only carries the delayed startInternalManagers call, which doStop cancels.
     */
    @NonNull
    private final Handler mDelayHandler = new Handler();

    /**
     * False until startInternalManagers has started every non-null manager, and set back to false
     * once stopInternalManagers has stopped them all. isReady and dump report it.
     */
    @NonNull
    private final AtomicBoolean mReadyFlag = new AtomicBoolean(false);

    /**
     * Binds the eight service managers one by one and returns false at the first failed bind. In
     * that case nothing is scheduled and later managers are not bound. After a start that does
     * bind all eight, isReady stays false for at least the 5000 ms delay before
     * startInternalManagers runs.
     */
    @Override
    protected synchronized boolean doStart() {
        // The internal managers are not started inline. They start from the delayed post at the
        // end of this method, which gives the freshly bound services time before the managers are
        // handed to them.
        LOGGER.traceMethodCall();

        // TODO: update sync model with 'not ready' status here

        if (!mFWUpdateManager.bind()) {
            Log.e(TAG, "Failed to bind FWUpdateService");
            return false;
        }
        if (!mModeServiceManager.bind()) {
            Log.e(TAG, "Failed to bind ModeService");
            return false;
        }
        if (!mHDMIServiceManager.bind()) {
            Log.e(TAG, "Failed to bind HDMIService");
            return false;
        }
        if (!mRemoteServiceManager.bind()) {
            Log.e(TAG, "Failed to bind RemoteService");
            return false;
        }
        if (!mAudioServiceManager.bind()) {
            Log.e(TAG, "Failed to bind AudioService");
            return false;
        }
        if (!mAICVServiceManager.bind()) {
            Log.e(TAG, "Failed to bind AICVService");
            return false;
        }
        if (!mHouseKeepingManager.bind()) {
            Log.e(TAG, "Failed to bind HouseKeepingService");
            return false;
        }
        if (!mUvcServiceManager.bind()) {
            Log.e(TAG, "Failed to bind UVCService");
            return false;
        }

        // Do not start other components here
        mDelayHandler.postDelayed(this::startInternalManagers, 5000L);

        return true;
    }

    /**
     * All setup happens in doCreate, so initialization has nothing left to do and always reports
     * success.
     */
    @Override
    protected boolean doInit() {
        return true;
    }

    /**
     * Order matters. The pending delayed start is removed first so it cannot run after this stop
     * and set the ready flag back to true. The internal managers are then stopped while the
     * service managers they were started with are still bound, and only after that are those
     * managers unbound.
     */
    @Override
    protected synchronized void doStop(boolean isFwUpdate) {
        LOGGER.traceMethodCall("isFwUpdate", isFwUpdate);

        // A null token removes every pending callback and message on this handler, including a
        // startInternalManagers that has not fired yet.
        mDelayHandler.removeCallbacksAndMessages(null);

        stopInternalManagers();

        mFWUpdateManager.unbind();
        mModeServiceManager.unbind();
        mHDMIServiceManager.unbind();
        mRemoteServiceManager.unbind();
        mAudioServiceManager.unbind();
        mAICVServiceManager.unbind();
        mHouseKeepingManager.unbind();
        mUvcServiceManager.unbind();
    }

    /**
     * Declines to stop when the stop comes from a firmware update (isFwUpdate true) and agrees to
     * stop in every other case.
     */
    @Override
    protected boolean shouldStop(boolean isFwUpdate) {
        return !isFwUpdate;
    }

    /**
     * initVars must run before buildInitialDevice, because the latter reads mDeviceInfoManager and
     * only logs an error when it is null. The binders are published last, so clients can only
     * reach them once the managers exist.
     */
    @Override
    public void doCreate() {
        LOGGER.traceMethodCall();
        initVars();

        buildInitialDevice();

        // Registers the configuration binder under the fully qualified name of
        // IConfigurationService.
        ServiceManager.addService(IConfigurationService.class.getName(), this.mConfigServiceImplementation);

        // The base binder is registered under a second name that BaseServiceManager derives from
        // both interfaces, so the two binders do not share one name.
        ServiceManager.addService(BaseServiceManager.getBaseServiceName(IConfigurationService.class, IBaseService.class), mBaseBinder);
    }

    /**
     * Creates one HandlerThread and gives its handler to every internal manager. Work they post is
     * therefore serialized on that single thread. The same DeviceInfoManager instance and the same
     * change listener are shared by all of them.
     */
    private void initVars() {
        LOGGER.traceMethodCall();

        DeviceInfoManager deviceInfoManager = DeviceInfoManager.getInstance(getApplication());
        mDeviceInfoManager = deviceInfoManager;

        final HandlerThread handlerThread = new HandlerThread("ConfigServiceManagersThread");
        handlerThread.start();
        final Handler handler = new Handler(handlerThread.getLooper());

        // Built first because getInternalTapManager needs it to be non-null.
        mInternalFirmwareUpdateManager = new InternalFirmwareUpdateManager(getApplicationContext(), handler,
                deviceInfoManager, mUpdateChangingListener);

        mInternalDeviceModeManager = new InternalDeviceModeManager(handler, deviceInfoManager, mUpdateChangingListener);

        // Built before the display manager, which receives this HDMI manager both directly and
        // through its DisplaysProvider.
        mInternalHDMIManager = new InternalHDMIManager(handler, deviceInfoManager, mUpdateChangingListener);

        // Becomes null when the system DisplayManager is unavailable. Start and stop then skip it.
        mInternalDisplayManager = getInternalDisplayManager(deviceInfoManager, handler);

        // Unlike the other managers, this one receives three service managers at construction
        // instead of one at start.
        mInternalCollaborationStateManager = new InternalCollaborationStateManager(
                handler,
                deviceInfoManager,
                mUpdateChangingListener,
                mModeServiceManager,
                mAudioServiceManager,
                mUvcServiceManager);

        mInternalRegionalSettingsManager = new InternalRegionalSettingsManager(handler, deviceInfoManager,
                mUpdateChangingListener);

        mInternalConnectivityManager = new InternalConnectivityManager(handler, deviceInfoManager,
                mUpdateChangingListener);

        mInternalRemoteServiceManager = new InternalRemoteServiceManager(handler, deviceInfoManager,
                mUpdateChangingListener);

        mInternalAudioServiceManager = new InternalAudioServiceManager(handler, deviceInfoManager,
                mUpdateChangingListener);

        mInternalAICVManager = new InternalAICVManager(handler, deviceInfoManager, mUpdateChangingListener);
        // TODO: move to statemachine, use abstract on update
        mInternalTapManager = getInternalTapManager(deviceInfoManager, handler);

        // The only internal manager given a parser at construction. It is later started with the
        // same AudioServiceManager as the audio manager.
        mInternalMicpodManager = new InternalMicPodManager(handler, deviceInfoManager, mUpdateChangingListener, new AudioTopologyParser());

        mInternalBluetoothManager = new InternalBluetoothManager(handler, deviceInfoManager, mUpdateChangingListener);
    }

    /**
     * Returns null when the firmware update manager is missing, because the tap manager is built
     * around it. initVars assigns the firmware manager before this method is reached, so a normal
     * doCreate takes the non-null path.
     */
    @Nullable
    private InternalTapManager getInternalTapManager(DeviceInfoManager deviceInfoManager, Handler handler) {
        if (mInternalFirmwareUpdateManager == null) {
            Log.e(TAG, "mInternalFirmwareUpdateManager is null, can't create internal tap  manager");
            return null;
        }

        return new InternalTapManager(handler,
                deviceInfoManager,
                mUpdateChangingListener,
                mInternalFirmwareUpdateManager);
    }

    /**
     * One AndroidDisplayManager wraps the system DisplayManager and is shared by the
     * DisplaysProvider and the InternalDisplayManager. The HDMI manager is passed both directly
     * and inside the provider, so it must already be assigned when this runs.
     */
    @Nullable
    private InternalDisplayManager getInternalDisplayManager(DeviceInfoManager deviceInfoManager, Handler handler) {
        final DisplayManager displayManager = getDisplayManager();
        if (displayManager == null) {
            Log.e(TAG, "DisplayManager is null, can't create internal display manager");
            return null;
        }

        AndroidDisplayManager androidDisplayManager = new AndroidDisplayManager(displayManager);

        return new InternalDisplayManager(handler,
                deviceInfoManager,
                mUpdateChangingListener,
                mInternalHDMIManager,
                new DisplaysProvider(mInternalHDMIManager, androidDisplayManager),
                androidDisplayManager);
    }

    /**
     * Context.getSystemService can return null. That is the case getInternalDisplayManager guards
     * against.
     */
    @Nullable
    private DisplayManager getDisplayManager() {
        return (DisplayManager) getApplicationContext().getSystemService(Context.DISPLAY_SERVICE);
    }


    /**
     * Seeds the shared device state with a connectivity-based status before any internal manager
     * starts. For example, with a ConnectivityManager present and no connection, the status
     * becomes OFFLINE. If the ConnectivityManager itself is null, no status is set and the builder
     * is applied unchanged.
     */
    private void buildInitialDevice() {
        final IDeviceInfoManager deviceInfoManager = mDeviceInfoManager;
        if (deviceInfoManager != null) {
            final ConnectivityManager connectionManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            DeviceInfoManager.StateBuilder stateBuilder = deviceInfoManager.newStateBuilder();
            if (connectionManager != null) {
                if (ConnectivityUtils.isConnectionAvailable(connectionManager)) {
                    stateBuilder.setComponentStatus(Component.Status.IDLE_AVAILABLE);
                } else {
                    stateBuilder.setComponentStatus(Component.Status.OFFLINE);
                }
            }
            deviceInfoManager.updateDevice(stateBuilder);
        } else {
            Log.e(TAG, "deviceInfoManager is NULL. Wrong lifecycle?");
        }
    }

    /**
     * Any action other than the IBaseService name gets the configuration binder. That includes a
     * null action, because equals(null) is false.
     */
    public IBinder onBind(Intent intent) {
        LOGGER.traceMethodCall();
        if (IBaseService.class.getName().equals(intent.getAction())) {
            return mBaseBinder;
        }
        return mConfigServiceImplementation;
    }

    /**
     * Stops every manager that exists, in a fixed order that differs from the start order. The
     * ready flag is cleared only after the last stop call has returned.
     */
    private void stopInternalManagers() {
        if (mInternalFirmwareUpdateManager != null) {
            mInternalFirmwareUpdateManager.stop();
        }

        if (mInternalDeviceModeManager != null) {
            mInternalDeviceModeManager.stop();
        }

        if (mInternalHDMIManager != null) {
            mInternalHDMIManager.stop();
        }

        if (mInternalCollaborationStateManager != null) {
            mInternalCollaborationStateManager.stop();
        }

        if (mInternalRegionalSettingsManager != null) {
            mInternalRegionalSettingsManager.stop();
        }

        if (mInternalConnectivityManager != null) {
            mInternalConnectivityManager.stop();
        }

        if (mInternalDisplayManager != null) {
            mInternalDisplayManager.stop();
        }

        if (mInternalRemoteServiceManager != null) {
            mInternalRemoteServiceManager.stop();
        }

        if (mInternalAudioServiceManager != null) {
            mInternalAudioServiceManager.stop();
        }

        if (mInternalAICVManager != null) {
            mInternalAICVManager.stop();
        }

        if (mInternalTapManager != null) {
            mInternalTapManager.stop();
        }

        if (mInternalMicpodManager != null) {
            mInternalMicpodManager.stop();
        }

        if (mInternalBluetoothManager != null) {
            mInternalBluetoothManager.stop();
        }

        mReadyFlag.set(false); // Not ready status
    }

    /**
     * Runs on the thread behind mDelayHandler, 5000 ms after a successful doStart. The managers
     * that need only a Context start first, then those that take a bound service manager; the
     * audio and mic pod managers share the AudioServiceManager. The ready flag becomes true only
     * after every non-null manager has been started.
     */
    private void startInternalManagers() {

        LOGGER.traceMethodCall();

        // Application context handed to the managers that start from a Context and take no service
        // manager.
        @SuppressLint("MissingPermission") Context context = getApplicationContext();

        // FIXME: nullable context

        if (mInternalCollaborationStateManager != null) {
            mInternalCollaborationStateManager.start(context);
        }

        if (mInternalRegionalSettingsManager != null) {
            mInternalRegionalSettingsManager.start(context);
        }

        if (mInternalConnectivityManager != null) {
            mInternalConnectivityManager.start(context);
        }

        if (mInternalFirmwareUpdateManager != null) {
            mInternalFirmwareUpdateManager.start(mFWUpdateManager);
        }

        if (mInternalDeviceModeManager != null) {
            mInternalDeviceModeManager.start(mModeServiceManager);
        }

        if (mInternalHDMIManager != null) {
            mInternalHDMIManager.start(mHDMIServiceManager);
        }

        if (mInternalDisplayManager != null) {
            mInternalDisplayManager.start(context);
        }

        if (mInternalRemoteServiceManager != null) {
            mInternalRemoteServiceManager.start(mRemoteServiceManager);
        }

        if (mInternalAudioServiceManager != null) {
            mInternalAudioServiceManager.start(mAudioServiceManager);
        }

        if (mInternalAICVManager != null) {
            mInternalAICVManager.start(mAICVServiceManager);
        }

        if (mInternalTapManager != null) {
            mInternalTapManager.start(mHouseKeepingManager);
        }

        if (mInternalMicpodManager != null) {
            mInternalMicpodManager.start(mAudioServiceManager);
        }

        if (mInternalBluetoothManager != null) {
            mInternalBluetoothManager.start(context);
        }

        mReadyFlag.set(true); // Ready
    }

    // FIXME: check implementation according to documentation
    private class ConfigServiceImplementation extends IConfigurationService.Stub {

        /**
         * Holds the registered client listeners under TAG. Registration and unregistration go
         * straight to it from any binder thread, and notifyClients iterates it.
         */
        private final ServiceListenersDelegate<IDeviceListener> mDeviceListenersDelegate = new ServiceListenersDelegate<>(TAG);

        /**
         * Reflects only whether startInternalManagers has completed since the last stop, not
         * whether each manager started successfully.
         */
        @Override
        public boolean isReady() throws RemoteException {
            return mReadyFlag.get();
        }

        @Override
        @AnyThread
        public void registerDeviceChangedListener(IDeviceListener listener) {
            LOGGER.traceMethodCall("listener", listener);
            mDeviceListenersDelegate.registerListener(listener);
        }

        @Override
        @AnyThread
        public void unregisterDeviceChangedListener(IDeviceListener listener) {
            LOGGER.traceMethodCall("listener", listener);
            mDeviceListenersDelegate.unregisterListener(listener);
        }

        /**
         * An exception thrown by one client's onDevice is caught inside the callback and logged at
         * debug level. It therefore does not escape to the delegate while other listeners are
         * being notified.
         */
        private void notifyClients(@NonNull Device device) {
            mDeviceListenersDelegate.notifyListeners(listener -> {
                try {
                    listener.onDevice(device);
                } catch (Exception e) {
                    Log.d(TAG, "Service notifying failed.", e);
                }
            });
        }

        /**
         * A negative period is rejected before tracing or gating, while zero passes. The call is
         * then gated by canInvokeFeatureApi, and a refused gate returns silently.
         */
        @Override
        public void updateFirmware(int reportingPeriodSeconds) {
            if (reportingPeriodSeconds < 0) {
                Log.e(TAG, "updateFirmware: reportingPeriodSeconds is negative");
                return;
            }

            LOGGER.traceMethodCall("reportingPeriodSeconds", reportingPeriodSeconds);

            if (!canInvokeFeatureApi(false, TAG)) {
                return;
            }

            if (mInternalFirmwareUpdateManager != null) {
                mInternalFirmwareUpdateManager.updateFirmware(reportingPeriodSeconds);
            } else {
                Log.e(TAG, "mInternalFirmwareUpdateManager is NULL.");
            }
        }

        /**
         * Unlike the other gated calls, a refused gate here only logs a warning and still returns
         * the current device. The call fails only when doCreate has not yet assigned the device
         * info manager.
         */
        @Override
        public Device getLastKnownDevice() throws RemoteException {
            LOGGER.traceMethodCall();

            if (!canInvokeFeatureApi(false, TAG)) {
                Log.w(TAG, "getLastKnownDevice: called while isStarted() = false");
            }

            final IDeviceInfoManager deviceInfoManager = mDeviceInfoManager;

            if (deviceInfoManager != null) {
                return deviceInfoManager.getDevice();
            } else {
                throw new RemoteException("Called before onCreate method. It's never gonna happen");
            }
        }

        /**
         * Gated like updateFirmware. The version check itself is delegated to the firmware manager
         * and nothing is returned to the caller.
         */
        @Override
        public void checkNewFirmware() {
            LOGGER.traceMethodCall();

            if (!canInvokeFeatureApi(false, TAG)) {
                return;
            }

            if (mInternalFirmwareUpdateManager != null) {
                mInternalFirmwareUpdateManager.checkNewVersion();
            } else {
                Log.e(TAG, "mInternalFirmwareUpdateManager is NULL.");
            }
        }

        /**
         * Null is rejected before the feature gate, so a null mode is logged even while the gate
         * would refuse the call.
         */
        @Override
        public void setForceDeviceMode(DeviceMode deviceMode) {
            LOGGER.traceMethodCall("deviceMode", deviceMode);
            if (deviceMode == null) {
                Log.e(TAG, "setForceDeviceMode: deviceMode is null");
                return;
            }

            if (!canInvokeFeatureApi(false, TAG)) {
                return;
            }

            if (mInternalDeviceModeManager != null) {
                mInternalDeviceModeManager.setForceMode(deviceMode);
            } else {
                Log.e(TAG, "mInternalDeviceModeManager is NULL.");
            }
        }

        /**
         * Reboot and the other control calls below share callControlMethod, which decides whether
         * a meeting or an update blocks the action.
         */
        @Override
        @NonNull
        public DeviceControlResponse rebootDevice(boolean isForced) {
            LOGGER.traceMethodCall("isForced", isForced);
            return callControlMethod(isForced, () -> DeviceUtil.rebootDevice(getApplicationContext()));
        }

        @Override
        @NonNull
        public DeviceControlResponse shutdownDevice(boolean isForced) {
            LOGGER.traceMethodCall("isForced", isForced);
            return callControlMethod(isForced, () -> DeviceUtil.shutdownDevice(getApplicationContext()));
        }

        /**
         * The Wi-Fi lambdas pass the Application object, while reboot and shutdown pass the
         * application context.
         */
        @Override
        @NonNull
        public DeviceControlResponse enableWiFi(boolean isForced) {
            LOGGER.traceMethodCall("isForced", isForced);
            return callControlMethod(isForced, () -> DeviceUtil.switchWiFiState(getApplication(), true));
        }

        @Override
        @NonNull
        public DeviceControlResponse disableWiFi(boolean isForced) {
            LOGGER.traceMethodCall("isForced", isForced);
            return callControlMethod(isForced, () -> DeviceUtil.switchWiFiState(getApplication(), false));
        }

        /**
         * Has no feature gate. The mode binder goes straight to the remote service manager, whose
         * result is returned as the mode actually bound.
         */
        @Override
        @NonNull
        public DeviceRemoteMode bindMode(@NonNull DeviceRemoteMode mode, @NonNull IBinder modeBinder) throws RemoteException {
            LOGGER.traceMethodCall("bindMode", modeBinder, modeBinder);

            InternalRemoteServiceManager internalRemoteServiceManager = mInternalRemoteServiceManager;
            if (internalRemoteServiceManager != null) {
                return internalRemoteServiceManager.bindMode(mode, modeBinder);
            } else {
                throw new RemoteException("mInternalRemoteServiceManager is NULL. Should never happen");
            }
        }

        /**
         * Like bindMode, a missing remote service manager surfaces to the caller as a
         * RemoteException rather than a logged error.
         */
        @Override
        public void unbindMode(@NonNull IBinder modeBinder) throws RemoteException {
            LOGGER.traceMethodCall("unbindMode", modeBinder);

            InternalRemoteServiceManager internalRemoteServiceManager = mInternalRemoteServiceManager;
            if (internalRemoteServiceManager != null) {
                internalRemoteServiceManager.unbindMode(modeBinder);
            } else {
                throw new RemoteException("mInternalRemoteServiceManager is NULL. Should never happen");
            }
        }

        /**
         * Blocks the calling binder thread on the returned future until the firmware manager
         * completes. The minutes value is passed through unchecked, and an execution failure or an
         * interruption yields false.
         */
        @Override
        public boolean setPeriodicCheckPeriod(int minutes) throws RemoteException {
            LOGGER.traceMethodCall("setPeriodicCheckPeriod", minutes);
            if (mInternalFirmwareUpdateManager != null) {
                try {
                    return mInternalFirmwareUpdateManager.setPeriodicCheckPeriod(minutes).get();
                } catch (ExecutionException | InterruptedException e) {
                    Log.e(TAG, "Exception while calling setPeriodicCheckPeriod", e);
                    return false;
                }
            } else {
                Log.e(TAG, "mInternalFirmwareUpdateManager is NULL.");
                return false;
            }
        }

        /**
         * Returns an UpdateResult code and blocks on the future like setPeriodicCheckPeriod. Any
         * exception or a missing manager maps to UpdateResult.Failed.
         */
        @Override
        public int updateTo(String version, boolean ignoreMeeting, boolean ignoreUserActivity) throws RemoteException {
            LOGGER.traceMethodCall("updateTo", ignoreMeeting, ignoreUserActivity);
            if (mInternalFirmwareUpdateManager != null) {
                try {
                    return mInternalFirmwareUpdateManager.updateTo(version, ignoreMeeting, ignoreUserActivity).get();
                } catch (ExecutionException | InterruptedException e) {
                    Log.e(TAG, "Exception while calling updateTo", e);
                    return UpdateResult.Failed;
                }
            } else {
                Log.e(TAG, "mInternalFirmwareUpdateManager is NULL.");
                return UpdateResult.Failed;
            }
        }

        /**
         * The schedule, including null, is passed unchanged to the firmware manager.
         * clearUpdateSchedule relies on null meaning no schedule.
         */
        @Override
        public int scheduleUpdate(UpdateSchedule updateSchedule) throws RemoteException {
            LOGGER.traceMethodCall("scheduleUpdate", "ver: " + String.valueOf(updateSchedule));
            if (mInternalFirmwareUpdateManager != null) {
                try {
                    return mInternalFirmwareUpdateManager.scheduleUpdate(updateSchedule).get();
                } catch (ExecutionException | InterruptedException e) {
                    Log.e(TAG, "Exception while calling scheduleUpdate", e);
                    return UpdateResult.Failed;
                }
            } else {
                Log.e(TAG, "mInternalFirmwareUpdateManager is NULL.");
                return UpdateResult.Failed;
            }
        }

        /**
         * Clears the schedule by passing null to scheduleUpdate. It reports true only when the
         * result equals UpdateResult.OK, so any other code becomes false.
         */
        @Override
        public boolean clearUpdateSchedule() {
            LOGGER.traceMethodCall("clearUpdateSchedule");
            if (mInternalFirmwareUpdateManager != null) {
                try {
                    return mInternalFirmwareUpdateManager.scheduleUpdate(null).get() == UpdateResult.OK;
                } catch (ExecutionException | InterruptedException e) {
                    Log.e(TAG, "Exception while calling scheduleUpdate", e);
                    return false;
                }
            } else {
                Log.e(TAG, "mInternalFirmwareUpdateManager is NULL.");
                return false;
            }
        }

        // Forced means - it doesn't matter what situation is.
        // Not forced means - only if the situation is regular: no update in progress, no meeting etc
        @NonNull
        private DeviceControlResponse callControlMethod(boolean isForced, @NonNull Callable<Boolean> method) {
            // The device status and update status are read once before the action, so the decision
            // uses that snapshot. Returns FAILED_BY_ERROR when the device info manager is null,
            // when the action returns false or null, or when anything inside the try throws.
            LOGGER.traceMethodCall("isForced", isForced);

            if (mDeviceInfoManager != null) {

                // The status and update status both come from the device's self descriptor.
                Device device = mDeviceInfoManager.getDevice();
                Component.Status status = device.getSelfDescriptor().getStatus();
                UpdateStatus updateStatus = device.getSelfDescriptor().getUpdateStatus();

                try {

                    if (isForced) {
                        final Boolean methodResult = method.call();
                        if (methodResult != null && methodResult) {
                            return DeviceControlResponse.SUCCESS;
                        } else {
                            return DeviceControlResponse.FAILED_BY_ERROR;
                        }
                    } else {

                        // The update check comes before the meeting check. A device that is both
                        // updating and IN_USE therefore gets BLOCKED_BY_UPDATE, and the action is
                        // not called.
                        if (UpdateStatus.UPDATE_IN_PROGRESS.equals(updateStatus)) {
                            return DeviceControlResponse.BLOCKED_BY_UPDATE;
                        } else {

                            // TODO: do we need to take to account the status UNAVAILABLE?
                            if (Component.Status.IN_USE.equals(status)) {
                                return DeviceControlResponse.BLOCKED_BY_MEETING;
                            } else {
                                // Reached only when not forced, no update is in progress and the
                                // status is not IN_USE. The action then runs exactly as in the
                                // forced branch.
                                final Boolean methodResult = method.call();
                                if (methodResult != null && methodResult) {
                                    return DeviceControlResponse.SUCCESS;
                                } else {
                                    return DeviceControlResponse.FAILED_BY_ERROR;
                                }
                            }
                        }
                    }

                } catch (Exception e) {
                    Log.e(TAG, "Exception ", e);
                }
            }

            // Common exit for a missing device info manager and for any exception caught above.
            return DeviceControlResponse.FAILED_BY_ERROR;
        }


        /**
         * The four audio key calls have no feature gate or null branch of their own. They rely on
         * ObjectUtils.getOrThrow for the manager and return its boolean result directly.
         */
        @Override
        public boolean audioVolumeUp(boolean isKeyPressed) throws RemoteException {
            LOGGER.traceMethodCall("audioVolumeUp", isKeyPressed);
            return ObjectUtils.getOrThrow(mInternalAudioServiceManager).audioVolumeUp(isKeyPressed);
        }

        @Override
        public boolean audioVolumeDown(boolean isKeyPressed) throws RemoteException {
            LOGGER.traceMethodCall("audioVolumeDown", isKeyPressed);
            return ObjectUtils.getOrThrow(mInternalAudioServiceManager).audioVolumeDown(isKeyPressed);
        }

        @Override
        public boolean audioMute(boolean isKeyPressed) throws RemoteException {
            LOGGER.traceMethodCall("audioMute", isKeyPressed);
            return ObjectUtils.getOrThrow(mInternalAudioServiceManager).audioMute(isKeyPressed);
        }

        @Override
        public boolean audioCall(boolean isKeyPressed) throws RemoteException {
            LOGGER.traceMethodCall("audioCall", isKeyPressed);
            return ObjectUtils.getOrThrow(mInternalAudioServiceManager).audioCall(isKeyPressed);
        }

        /**
         * A refused gate logs an error and returns. The mode is not null-checked here and goes to
         * the AICV manager as given.
         */
        @Override
        public void setAICVMode(DeviceAICVMode mode) {
            LOGGER.traceMethodCall("setAICVMode", mode);
            if (!canInvokeFeatureApi(false, TAG)) {
                Log.e(TAG, "Can't yet set AICVMode");
                return;
            }
            if (mInternalAICVManager != null) {
                // TODO: check for update mode etc ?
                mInternalAICVManager.setAICVServiceMode(mode);
            } else {
                Log.e(TAG, "mInternalAICVManager is NULL.");
            }
        }

        /**
         * Neither Bluetooth call is gated by canInvokeFeatureApi. A missing manager returns false
         * instead of throwing.
         */
        @Override
        public boolean enableBluetooth() {
            LOGGER.traceMethodCall("enableBluetooth");
            if (mInternalBluetoothManager != null) {
                return mInternalBluetoothManager.enableBluetooth();
            } else {
                Log.e(TAG, "mInternalBluetoothManager is NULL.");
                return false;
            }
        }

        @Override
        public boolean disableBluetooth() {
            LOGGER.traceMethodCall("disableBluetooth");
            if (mInternalBluetoothManager != null) {
                return mInternalBluetoothManager.disableBluetooth();
            } else {
                Log.e(TAG, "mInternalBluetoothManager is NULL.");
                return false;
            }
        }

        /**
         * Writes the device info manager's own dump first, when it exists, then the base lifecycle
         * flags and the ready flag. AtomicBoolean prints as true or false.
         */
        @Override
        protected void dump(FileDescriptor fd, PrintWriter fout, String[] args) {
            fout.println("\nConfigService\n");
            fout.println("DeviceInfoManager:");
            if (mDeviceInfoManager != null) {
                mDeviceInfoManager.dump(fd, fout, args);
            }
            fout.append("\tIsInitialized = ").append(String.valueOf(isInitialized())).println();
            fout.append("\tIsStarted = ").append(String.valueOf(isStarted())).println();
            fout.append("\tReadyFlag = ").append(String.valueOf(mReadyFlag)).println();
        }
    }
}
