/*
 * Runs as an Android service that binds one child service per SystemServiceType other than ALL,
 * waits for every binding to connect, initializes the connected children in parallel, runs a
 * firmware check and then starts each child, reporting one result code to a listener. A binder
 * published under the ISystemService name lets other processes bind, stop, init, start and query
 * single children or all of them. Two concurrent collections hold the shared state: mServices maps
 * a type to its ServiceKeeper as soon as binding is requested, and mServicesBound records types
 * whose connection has arrived. A handler timeout aborts a start attempt whose bindings stall.
 * Disconnect, freeze and reboot events go to a restart handler or a reboot dialog, and crashes
 * during a firmware update are deferred until that update's reboot request.
 */
package com.garnelix.service.systemservice;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Process;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.AnyThread;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.garnelix.service.aicvservice.AICVService;
import com.garnelix.service.aicvservice.AICVServiceManager;
import com.garnelix.service.audioservice.AudioService;
import com.garnelix.service.audioservice.AudioServiceManager;
import com.garnelix.service.baseservice.BaseServiceManager;
import com.garnelix.service.baseservice.IBaseServiceListener;
import com.garnelix.service.baseservice.ICompletionCallback;
import com.garnelix.service.config.ConfigService;
import com.garnelix.service.config.ConfigServiceManager;
import com.garnelix.service.fwupdate.FWUpdateService;
import com.garnelix.service.fwupdate.FWUpdateServiceManager;
import com.garnelix.service.hdmiservice.HDMIService;
import com.garnelix.service.hdmiservice.HDMIServiceManager;
import com.garnelix.service.housekeepingservice.HouseKeepingService;
import com.garnelix.service.housekeepingservice.HouseKeepingServiceManager;
import com.garnelix.service.ledservice.LEDService;
import com.garnelix.service.ledservice.LEDServiceManager;
import com.garnelix.service.models.control.RebootReason;
import com.garnelix.service.models.control.ServicesStopReason;
import com.garnelix.service.models.control.SystemServiceResultCode;
import com.garnelix.service.models.control.SystemServiceType;
import com.garnelix.service.models.led.LedLightId;
import com.garnelix.service.modeservice.ModeService;
import com.garnelix.service.modeservice.ModeServiceManager;
import com.garnelix.service.ptzfservice.PTZFService;
import com.garnelix.service.ptzfservice.PtzfServiceManager;
import com.garnelix.service.remoteservice.RemoteService;
import com.garnelix.service.remoteservice.RemoteServiceManager;
import com.garnelix.service.systemservice.analytics.SystemServiceAnalyticsManager;
import com.garnelix.service.systemservice.dummy.DummyService;
import com.garnelix.service.systemservice.dummy.DummyServiceManager;
import com.garnelix.service.ui.dialog.DialogType;
import com.garnelix.service.ui.dialog.SystemDialog;
import com.garnelix.service.ui.dialog.SystemDialogFactory;
import com.garnelix.service.usbservice.LogiUsbService;
import com.garnelix.service.usbservice.LogiUsbServiceManager;
import com.garnelix.service.utils.ServiceUtils;
import com.garnelix.service.utils.analytics.AnalyticsManager;
import com.garnelix.service.utils.log.Logger;
import com.garnelix.service.utils.log.LoggerManager;
import com.garnelix.service.uvcservice.UVCService;
import com.garnelix.service.uvcservice.UVCServiceManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;

/**
 * SystemService is responsible for handling service requests, interacting with ServiceKeepers,
 * coordinating with SystemFirmwareCheck, LED, and SystemServiceAnalyticsManager, managing service
 * health and life cycle, dispatching service initialization and readiness status, and handling
 * service freeze events.
 * SystemService implements ServiceKeeper.IServiceKeeperListener, Handler.Callback, and ServiceRestartHandler.RestartDelegate.
 */
public class SystemService extends Service implements ServiceKeeper.IServiceKeeperListener, Handler.Callback,
        ServiceRestartHandler.RestartDelegate {
    private static final String TAG = "Logi_SS";
    public static final String MODULE_TAG = "Logi_SS_";
    private static final Logger LOGGER = LoggerManager.getDefault().getLogger(TAG);

    /**
     * Re-armed after every connection, so it limits the gap between two consecutive connections
     * rather than the total bind time.
     */
    private static final int BIND_SERVICES_TIMEOUT_MSEC = 10 * 1000;
    private static final int START_SERVICE_TIMEOUT_SEC = 30;
    /**
     * The ordinal of ALL, used as the initial capacity of the map of init futures in initFw.
     */
    private static final int SERVICE_TYPES_CNT = SystemServiceType.ALL.ordinal();

    /**
     * A keeper is added when binding is requested, before its connection arrives, and removed on
     * stop or disconnect, so presence here does not mean the child is connected.
     */
    private final ConcurrentHashMap<SystemServiceType, ServiceKeeper<?>> mServices =
            new ConcurrentHashMap<>();
    /**
     * Holds the types whose onServiceConnected has arrived; allServicesConnected compares its size
     * with the number of enum values minus ALL.
     */
    private final Set<SystemServiceType> mServicesBound =  ConcurrentHashMap.newKeySet();
    /**
     * Receives the next onReportStartResult; it is cleared only after a successful delivery, so a
     * RemoteException leaves it set for the next result.
     */
    private volatile ISystemServiceResultListener mStartFwListener = null;
    /**
     * Uses the looper of the thread that constructs the service, and delivers its messages to
     * handleMessage below.
     */
    private final Handler mHandler = new Handler(this);
    private SystemFirmwareCheck mSystemFwCheck;

    /**
     * Message codes are the ordinals of this enum, and handleMessage indexes values() with
     * msg.what, so only these ordinals may be posted to mHandler.
     */
    private enum HandlerMessage {
        StartFwTimeout,
    }

    /**
     * True from the moment startFw begins binding until a result is reported or the timeout fires;
     * it blocks overlapping start attempts and gates initFw in onServiceConnected.
     */
    private volatile boolean mStartingFw = false;
    private Context mContext;
    /**
     * When set, disconnects and reboot requests are ignored, and the restart handler is put in
     * test mode.
     */
    private volatile boolean mInstrumentationMode;
    /**
     * Passed to bindService, so connection callbacks run one at a time on this thread instead of
     * the main thread.
     */
    private final ExecutorService mServiceConnectionExecutor = Executors.newSingleThreadExecutor();
    /**
     * Runs initFw away from the connection thread; having one thread means two init runs never
     * overlap.
     */
    private final ExecutorService mParallelTaskExecutor = Executors.newSingleThreadExecutor();
    /**
     * Holds the waiter of the binder start call that is running, or null when no start call is
     * waiting.
     */
    private final AtomicReference<ConnectionWaiter> mConnectionWaiter = new AtomicReference<>();

    private SystemServiceAnalyticsManager mAnalyticsManager;
    private ServiceRestartHandler mServiceRestartHandler;
    /**
     * Set when a full start begins and read when all services are ready, so the reported ready
     * time covers binding, init and start.
     */
    private volatile long mStartTime;
    /**
     * Set by a FW_UPDATE stop request and cleared by a non-full FW_UPDATE reboot request; while
     * set, freeze events are ignored and crashes of children other than FWUPD are only recorded.
     */
    private final AtomicBoolean mIsFirmwareUpdating = new AtomicBoolean();
    /**
     * Records that a child crashed during a firmware update, which makes the update's reboot
     * request show the reboot dialog.
     */
    private final AtomicBoolean mForceRestartAfterUpdate = new AtomicBoolean();
    /**
     * Flipped once by stopServicesWithRebootDialog; nothing in this class resets it, and once it
     * is set crash handling stops.
     */
    private final AtomicBoolean mIsSystemRebooting = new AtomicBoolean();
    /**
     * Binder instance that provides access to system service management, initialization, and control methods.
     * Handles synchronous service start/stop/init/start logic and service state queries for the system.
     */
    private final ISystemService.Stub mBinder = new ISystemService.Stub() {
        /**
         * Starts the specified type of system service and ensures it is bound. If the type is "ALL", starts all required system services.
         * @param type The type of service to start, or SystemServiceType.ALL to start all services.
         * @return true if the service(s) started successfully, false otherwise.
         */
        public synchronized boolean start(final SystemServiceType type) {
            // The stub's methods are synchronized on the stub, so a second binder call waits while
            // this one blocks in waitConnection.
            LOGGER.traceMethodCall("SystemServiceType", type);

            if (type == null) {
                Log.e(TAG, "start: type is null");
                return false;
            }

            // Set the ConnectionWaiter synchronously
            mConnectionWaiter.set(new ConnectionWaiter(type));

            // Start the requested service(s)
            if (type != SystemServiceType.ALL) {
                // A connected type needs no new bind; a type that is only requested but not yet
                // connected falls through, and startService skips the bind because its keeper
                // already exists.
                if (mServicesBound.contains(type)) {
                    // Already bound, nothing to wait for
                    return true;
                }

                startService(type);
            } else {
                // If all services are already connected, there is nothing to wait for and we can return.
                if (allServicesConnected()) {
                    return true;
                }

                // Requests a bind for every child type; types that already have a keeper are
                // skipped inside startService, so only missing children are bound.
                Stream.of(SystemServiceType.values())
                        .filter(serviceType -> serviceType != SystemServiceType.ALL)
                        .forEach(SystemService.this::startService);
            }

            // Wait for the connection to succeed or fail
            final boolean isStarted = mConnectionWaiter.get().waitConnection();
            // Cleared after the wait, which lasts at most ConnectionWaiter's 10 seconds, so later
            // connections are not matched against this finished call.
            mConnectionWaiter.set(null);
            return isStarted;
        }

        /**
         * Stops a specific service or all services.
         * @param type The SystemServiceType to stop, or SystemServiceType.ALL to stop all services.
         * @return boolean True if the operation was started successfully, false if the system
         * service type is invalid.
         */
        public synchronized boolean stop(final SystemServiceType type) {
            LOGGER.traceMethodCall("type", type);

            if (type == null) {
                Log.e(TAG, "stop: type is null");
                return false;
            }

            if (type != SystemServiceType.ALL) {
                // Returns false when no keeper exists for the type.
                return stopService(type);
            } else {
                // For ALL the per-type results are discarded and true is returned even if some
                // stops failed.
                Stream.of(SystemServiceType.values())
                        .filter(serviceType -> serviceType != SystemServiceType.ALL)
                        .forEach(SystemService.this::stopService);
            }
            return true;
        }

        public synchronized boolean serviceApiInit(final SystemServiceType type) {
            LOGGER.traceMethodCall("type", type);

            if (type == null) {
                Log.e(TAG, "serviceApiInit: type is null");
                return false;
            }

            if (type != SystemServiceType.ALL) {
                boolean init = serviceInit(type);
                // After FWUPD is initialized on its own, the firmware check runs with false as its
                // second argument, unlike initFw, which passes true.
                if (SystemServiceType.FWUPD == type) {
                    mSystemFwCheck.checkFw(mServices, false);
                }
                return init;
            } else {
                // Per-type init results are discarded for ALL.
                Stream.of(SystemServiceType.values())
                        .filter(serviceType -> serviceType != SystemServiceType.ALL)
                        .forEach(SystemService.this::serviceInit);
            }
            return true;
        }

        public synchronized boolean serviceApiStart(final SystemServiceType type) {
            LOGGER.traceMethodCall("type", type);

            if (type == null) {
                Log.e(TAG, "serviceApiStart: type is null");
                return false;
            }

            if (type != SystemServiceType.ALL) {
                return serviceStart(type);
            } else {
                // Starts run in enum order, and a failure does not stop later types, unlike the
                // start loop in startFw(checkResult).
                Stream.of(SystemServiceType.values())
                        .filter(serviceType -> serviceType != SystemServiceType.ALL)
                        .forEach(SystemService.this::serviceStart);
            }
            return true;
        }

        public synchronized boolean serviceApiStop(final SystemServiceType type, boolean update) {
            LOGGER.traceMethodCall("type", type, "update", update);

            if (type == null) {
                Log.e(TAG, "serviceApiStop: type is null");
                return false;
            }

            if (type != SystemServiceType.ALL) {
                return serviceStop(type, update);
            } else {
                Stream.of(SystemServiceType.values())
                        .filter(serviceType -> serviceType != SystemServiceType.ALL)
                        .forEach(serviceType -> serviceStop(serviceType, update));
            }
            return true;
        }


        public synchronized void startFw(ISystemServiceResultListener cb) {
            LOGGER.traceMethodCall("listener", cb);

            SystemService.this.startFw(cb);
        }

        public synchronized void restartFw(ISystemServiceResultListener cb) {
            LOGGER.traceMethodCall("listener", cb);

            SystemService.this.restartFw(cb);
        }

        // Not synchronized; the volatile field makes the change visible to connection and crash
        // callbacks on other threads.
        public void setInstrumentationMode(boolean enable) {
            LOGGER.traceMethodCall("enable", enable);

            mInstrumentationMode = enable;
            mServiceRestartHandler.setTestMode(enable);
        }

        public synchronized boolean isServiceRunning(final SystemServiceType type) {
            // For ALL, every child type must be connected; one missing type gives false.
            if (type == SystemServiceType.ALL) {
                for (SystemServiceType currType : SystemServiceType.values()) {
                    if (currType != SystemServiceType.ALL && !mServicesBound.contains(currType)) {
                        return false;
                    }
                }
                return true;
            }
            return mServicesBound.contains(type);
        }
    };

    /**
     * Registered on each child once it connects, so reboot and stop-all requests from any child
     * are handled by the outer methods.
     */
    private final IBaseServiceListener mBaseServiceListener = new IBaseServiceListener.Stub() {
        @Override
        public void onRebootRequired(RebootReason rebootReason, boolean isFullReboot,
                                     long postponeMillis, long delayMillis) {
            LOGGER.traceMethodCall("rebootReason", rebootReason, "isFullReboot", isFullReboot,
                    "postponeMillis", postponeMillis, "delayMillis", delayMillis);
            SystemService.this.onRebootRequired(rebootReason, isFullReboot, postponeMillis, delayMillis);
        }

        @Override
        public void onStopAllServices(ServicesStopReason stopReason, ICompletionCallback callback) {
            LOGGER.traceMethodCall("stopReason", stopReason);
            SystemService.this.onStopAllServices(stopReason, callback);
        }
    };

    /**
     * Lifecycle callback for the service.
     * This method is called when the service is created.
     */
    @Override
    public void onCreate() {
        // Analytics, the firmware check and the restart handler are created before
        // startAllServicesIfRequested, because startFw passes the restart handler as its listener.
        LOGGER.traceMethodCall();

        super.onCreate();

        mAnalyticsManager = new SystemServiceAnalyticsManager(new AnalyticsManager(this));
        mAnalyticsManager.onSystemServiceCreated();
        mContext = this;
        mSystemFwCheck = new SystemFirmwareCheck(this, this::startFw);
        mServiceRestartHandler = new ServiceRestartHandler(this, this, mAnalyticsManager);

        // Make the system service available to other services
        ServiceManager.addService(ISystemService.class.getName(),
                mBinder);

        // Start all the client services
        startAllServicesIfRequested();
    }

    @Override
    public void onDestroy() {
        LOGGER.traceMethodCall();

        mAnalyticsManager.onSystemServiceDestroyed();
        super.onDestroy();
        // Children are stopped and unbound before the executors shut down, because bindService
        // uses the connection executor.
        unbindAndStopServiceProcesses();
        mServiceConnectionExecutor.shutdown();
        mParallelTaskExecutor.shutdown();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LOGGER.traceMethodCall();

        // START_STICKY asks the system to recreate the service after its process is killed; the
        // intent can then be null, which the null check handles.
        super.onStartCommand(intent, flags, startId);
        String action = null;
        if (intent != null) {
            action = intent.getAction();
        }
        Log.i(TAG, "Received intent with action " + action);
        if ("com.garnelix.action.SERVICE_FREEZE".equals(action)) {
            handleServiceFreezeEvent(intent);
        }
        return START_STICKY;
    }

    private void handleServiceFreezeEvent(final Intent intent) {
        String methodName = intent.getStringExtra("com.garnelix.service.METHOD_NAME");
        String serviceName = intent.getStringExtra("com.garnelix.service.SERVICE_NAME");
        // A missing timeout extra reads as 0.
        int timeout = intent.getIntExtra("com.garnelix.service.TIMEOUT", 0);
        mAnalyticsManager.onSystemServiceFreeze(methodName, serviceName, timeout);
        // A freeze is always recorded in analytics, but during a firmware update it does not reach
        // the restart handler.
        if (!mIsFirmwareUpdating.get()) {
            Log.e(TAG, "Received system freeze event: " + methodName + " in " + serviceName + " timeout " + timeout);
            mServiceRestartHandler.onResult(SystemServiceResultCode.SERVICE_FREEZE, null);
        } else {
            Log.e(TAG, "Ignoring service freeze event as system is updating: " + methodName + " in " + serviceName + " timeout " + timeout);
        }
    }

    @Override
    public IBinder onBind(final Intent intent) {
        LOGGER.traceMethodCall();
        return mBinder;
    }

    @MainThread
    private void startAllServicesIfRequested() {
        LOGGER.traceMethodCall();
        if (mStartingFw) {
            Log.w(TAG, "Already starting FW");
            return;
        }

        // With this property set nothing is bound at creation, and children start only through a
        // binder call.
        final boolean isKongServiceDisabled =
                SystemServiceManager.getServiceConfiguration().getPropertyBoolean("no-start-at-boot");
        if (isKongServiceDisabled) {
            Log.w(TAG, "LSS auto start is blocked in SystemProperties");
            return;
        }

        // The restart handler is the listener, so a failed or timed-out first start goes to it
        // rather than to a remote caller.
        startFw(mServiceRestartHandler);
    }

    /**
     * Checks whether all required services are connected.
     *
     * @return true if all services are connected, false otherwise
     *
     */
    @AnyThread
    private boolean allServicesConnected() {
        // One enum value is ALL, so it is excluded: with 13 child types plus ALL, values() has 14
        // entries and all 13 children must be bound.
        return mServicesBound.size() == SystemServiceType.values().length - 1;
    }

    @NonNull
    private ServiceKeeper<?> createServiceKeeper(final SystemServiceType systemServiceType) {
        ServiceKeeper<?> serviceKeeper = null;
        // Each case pairs a child type with its manager and service class; a child type with no
        // case here cannot be started.
        switch (systemServiceType) {
            case PTZF -> serviceKeeper = new ServiceKeeper<>(this, systemServiceType,
                    new PtzfServiceManager(), PTZFService.class, this, mAnalyticsManager);
            case LED -> serviceKeeper = new ServiceKeeper<>(this, systemServiceType,
                    new LEDServiceManager(), LEDService.class, this, mAnalyticsManager);
            case MODE -> serviceKeeper = new ServiceKeeper<>(this, systemServiceType,
                    new ModeServiceManager(), ModeService.class, this, mAnalyticsManager);
            case UVC -> serviceKeeper = new ServiceKeeper<>(this, systemServiceType,
                    new UVCServiceManager(), UVCService.class, this, mAnalyticsManager);
            case FWUPD -> serviceKeeper = new ServiceKeeper<>(this, systemServiceType,
                    new FWUpdateServiceManager(), FWUpdateService.class, this, mAnalyticsManager);
            case HDMI -> serviceKeeper = new ServiceKeeper<>(this, systemServiceType,
                    new HDMIServiceManager(), HDMIService.class, this, mAnalyticsManager);
            case CONFIG -> serviceKeeper = new ServiceKeeper<>(this, systemServiceType,
                    new ConfigServiceManager(), ConfigService.class, this, mAnalyticsManager);
            case AUDIO -> serviceKeeper = new ServiceKeeper<>(this, systemServiceType,
                    new AudioServiceManager(), AudioService.class, this, mAnalyticsManager);
            case REMOTE -> serviceKeeper = new ServiceKeeper<>(this, systemServiceType,
                    new RemoteServiceManager(), RemoteService.class, this, mAnalyticsManager);
            case AICV -> serviceKeeper = new ServiceKeeper<>(this, systemServiceType,
                    new AICVServiceManager(), AICVService.class, this, mAnalyticsManager);
            case HK -> serviceKeeper = new ServiceKeeper<>(this, systemServiceType,
                    new HouseKeepingServiceManager(), HouseKeepingService.class, this, mAnalyticsManager);
            case USB -> serviceKeeper = new ServiceKeeper<>(this, systemServiceType,
                    new LogiUsbServiceManager(), LogiUsbService.class, this, mAnalyticsManager);
            case DUMMY -> serviceKeeper = new ServiceKeeper<>(this, systemServiceType,
                    new DummyServiceManager(), DummyService.class, this, mAnalyticsManager);
            default -> {
                assert serviceKeeper != null;
            }
        }
        return serviceKeeper;
    }

    /**
     * Start a service of the specified type.
     * @param type The type of service to start.
     */
    @AnyThread
    private void startService(final SystemServiceType type) {
        LOGGER.traceMethodCall("Service Type", type);

        if (type == SystemServiceType.ALL) {
            // Do nothing - at this stage the "all services" flag should not appear
            return;
        }

        // This check covers the common case; computeIfAbsent still guards against two callers
        // racing, because its mapping function runs at most once for an absent key.
        if (mServices.get(type) != null) {
            Log.w(TAG, "Service " + type + " already started");
            return;
        }

        mServices.computeIfAbsent(type, serviceType -> {
            final ServiceKeeper<?> serviceKeeper = createServiceKeeper(type);
            // BIND_AUTO_CREATE creates the child if it is not running, and BIND_ABOVE_CLIENT ranks
            // the child above this service for memory reclaim; callbacks arrive on the connection
            // executor.
            mContext.bindService(serviceKeeper.getIntent(), Context.BIND_AUTO_CREATE | Context.BIND_ABOVE_CLIENT,
                    mServiceConnectionExecutor, serviceKeeper.getConnection());
            return serviceKeeper;
        });
    }

    @AnyThread
    private boolean stopService(final SystemServiceType type) {
        LOGGER.traceMethodCall("Service Type", type);

        if (type == SystemServiceType.ALL) {
            // We don't support stopping of "all services" at this stage, abort
            return false;
        }

        // Both collections drop the type before unbinding, so lookups and allServicesConnected
        // stop counting it even if a later step throws.
        final ServiceKeeper<?> serviceKeeper = mServices.remove(type);
        mServicesBound.remove(type);

        if (serviceKeeper == null) {
            Log.w(TAG, "Service " + type + " does not exist");
            return false;
        }

        // The listener is unregistered only from a manager that reports ready.
        if (serviceKeeper.get() != null && serviceKeeper.get().isReady()) {
            serviceKeeper.get().unregisterListener(mBaseServiceListener);
        }
        serviceKeeper.unbindService();
        // This is Context.stopService with the keeper's intent, not a recursive call to this
        // method.
        stopService(serviceKeeper.getIntent());
        return true;
    }

    @AnyThread
    private boolean serviceInit(final SystemServiceType type) {
        LOGGER.traceMethodCall("type", type);

        if (type == SystemServiceType.ALL) {
            // We don't support init of "all services" at this stage, abort
            return false;
        }

        try {
            final ServiceKeeper<?> service = mServices.get(type);
            // Needs a keeper, a manager and readiness; any throwable also yields false, so one
            // failing child cannot break an ALL loop.
            if (service != null && service.get() != null && service.get().isReady()) {
                return service.get().init();
            } else {
                Log.e(TAG, "serviceInit: failed " + type);
            }
        } catch (Throwable th) {
            Log.e(TAG, "Can't init service" + type, th);
        }
        return false;
    }

    @AnyThread
    private boolean serviceStart(final SystemServiceType type) {
        LOGGER.traceMethodCall("type", type);

        if (type == SystemServiceType.ALL) {
            // We don't support start of "all services" at this stage, abort
            return false;
        }

        try {
            final ServiceKeeper<?> service = mServices.get(type);
            if (service != null && service.get() != null && service.get().isReady()) {
                return service.get().start();
            } else {
                Log.e(TAG, "serviceStart: failed " + type);
            }
        } catch (Throwable th) {
            Log.e(TAG, "Can't start service" + type, th);
        }
        return false;
    }

    @AnyThread
    private boolean serviceStop(final SystemServiceType type, boolean isFwUpdate) {
        LOGGER.traceMethodCall("Service Type", type, "isFwUpdate", isFwUpdate);

        if (type == SystemServiceType.ALL) {
            // We don't support stopping of "all services" at this stage, abort
            return false;
        }

        final ServiceKeeper<?> service = mServices.get(type);
        if (service != null && service.get() != null && service.get().isReady()) {
            try {
                // Success means the stop call returned without throwing; the binding is kept.
                service.get().stop(isFwUpdate);
                return true;
            } catch (Throwable throwable) {
                Log.e(TAG, "Exception while stopping service: " + type, throwable);
            }
        } else {
            Log.e(TAG, "serviceStop: failed " + type);
        }
        return false;
    }

    @AnyThread
    synchronized void startAllServices() {
        LOGGER.traceMethodCall();
        // Restarting the clock here means a direct call to startAllServices also measures its own
        // ready time.
        mStartTime = SystemClock.elapsedRealtime();
        Arrays.stream(SystemServiceType.values())
                .filter(serviceType -> serviceType != SystemServiceType.ALL)
                .forEach(this::startService);
    }

    @AnyThread
    synchronized void stopAllServices(boolean isFwUpdate) {
        LOGGER.traceMethodCall();
        final long startTime = SystemClock.elapsedRealtime();
        // Only types that have a keeper are stopped, at the manager level; their bindings stay in
        // place.
        mServices.keySet().forEach(type -> serviceStop(type, isFwUpdate));
        Log.d(TAG, "stopAllServices: completed in msec: " + (SystemClock.elapsedRealtime() - startTime));
    }

    @AnyThread
    private synchronized void unbindAndStopServiceProcesses() {
        // Unbind all services
        final Set<SystemServiceType> keys = new HashSet<>(mServices.keySet());
        for (final SystemServiceType type : keys) {
            stopService(type);
        }
        mServices.clear();
    }

    @Override
    public synchronized boolean handleMessage(@NonNull Message msg) {
        // msg.what must be a HandlerMessage ordinal; any other value makes the array index throw.
        final HandlerMessage msgType = HandlerMessage.values()[msg.what];

        switch (msgType) {
            case StartFwTimeout -> {
                Log.e(TAG, "Start FW timeout");
                // The flag is cleared before reporting, so a TIMEOUT result allows a new startFw.
                mStartingFw = false;
                onReportStartResult(SystemServiceResultCode.TIMEOUT, null);
            }
        }
        // Returning false lets Handler.handleMessage run as well, after this callback.
        return false;
    }

    @MainThread
    private void startFw(final ISystemServiceResultListener listener) {
        LOGGER.traceMethodCall();
        mStartTime = SystemClock.elapsedRealtime();

        // The listener is stored before the in-progress check, so a second caller replaces the
        // first and receives the result of the attempt already running.
        mStartFwListener = listener;
        if (mStartingFw) {
            Log.w(TAG, "Already starting FW");
            return;
        }

        // If all children are already bound, OK is reported at once without init or start.
        if (allServicesConnected()) {
            Log.w(TAG, "All services are already running");
            onReportStartResult(SystemServiceResultCode.OK, null);
            return ;
        }
        // Manager stop runs before unbinding, so children left from an earlier partial attempt are
        // shut down before the fresh bind.
        stopAllServices(false);
        unbindAndStopServiceProcesses();
        // Set before binding, because connection callbacks can arrive on the connection executor
        // as soon as bindService is called and must see it to re-arm the timeout and trigger
        // initFw.
        mStartingFw = true;
        startAllServices();
        resetTimeout(BIND_SERVICES_TIMEOUT_MSEC);
    }

    private void restartFw(final ISystemServiceResultListener listener) {
        LOGGER.traceMethodCall();
        // While a start is running, a restart only replaces the listener, which then receives that
        // start's result.
        if (mStartingFw) {
            mStartFwListener = listener;
            Log.w(TAG, "Already starting FW");
            return;
        }
        // The pending timeout is dropped here, and startFw arms a new one.
        mHandler.removeMessages(HandlerMessage.StartFwTimeout.ordinal());
        stopAllServices(false);
        // Afterwards mServicesBound is empty, so startFw cannot take its all-connected shortcut
        // and performs a full rebind.
        unbindAndStopServiceProcesses();
        startFw(listener);
    }

    @AnyThread
    private void initFw() {
        LOGGER.traceMethodCall();
        final long startTime = SystemClock.elapsedRealtime();
        final HashMap<SystemServiceType, CompletableFuture<Boolean>> inits = new HashMap<>(SERVICE_TYPES_CNT);
        // supplyAsync without an executor runs each init on the common fork-join pool, so all
        // bound children initialize concurrently.
        mServicesBound.forEach(type -> inits.put(type, CompletableFuture.supplyAsync(() -> serviceInit(type))));

        final StringBuilder msg = new StringBuilder();
        try {
            try {
                // The wait is 30 seconds for all of the inits together; a timeout is caught so the
                // loop below reports unfinished futures by name.
                CompletableFuture.allOf(inits.values().toArray(new CompletableFuture[0])).get(START_SERVICE_TIMEOUT_SEC, TimeUnit.SECONDS);
            } catch (TimeoutException e) {
                Log.e(TAG,"initFw: Some service(s) timed out");
            }

            boolean successfulStart = true;
            for (final SystemServiceType systemServiceType : inits.keySet()) {
                final CompletableFuture<Boolean> f = inits.get(systemServiceType);
                if (f == null) {
                    return;
                }

                // A finished future returning false and an unfinished one both count as failures,
                // and both append the type name: with LED and HDMI failing, msg is " LED HDMI" and
                // the reason becomes "srv:  LED HDMI".
                if (f.isDone()) {
                    if (!f.get()) {
                        Log.e(TAG,"Service initialization failed: " + systemServiceType);
                        successfulStart = false;
                        msg.append(" ").append(systemServiceType.name());
                    }
                } else {
                    Log.e(TAG,"Service initialization timed out: " + systemServiceType);
                    successfulStart = false;
                    msg.append(" ").append(systemServiceType.name());
                }
            }

            if (successfulStart) {
                final long initDuration = SystemClock.elapsedRealtime() - startTime;
                Log.d(TAG,"Successfully inited all services in msec: " + initDuration);
                mAnalyticsManager.onServicesInitialized(initDuration);
                // Check the firmware; the start step follows from the check result
                mSystemFwCheck.checkFw(mServices, true);
                return;
            }
        } catch (Exception e) {
            Log.e(TAG,"initFw: CompletableFuture generated an exception: " + e);
            msg.append("NA");
        }
        onReportStartResult(SystemServiceResultCode.INIT_FAILED, "srv: " + msg.toString());
    }

    @AnyThread
    private void startFw(final @Nullable SystemFirmwareCheck.FirmwareCheckResult checkResult) {
        LOGGER.traceMethodCall("checkResult", checkResult);
        final long startTime = SystemClock.elapsedRealtime();

        // Children start in enum order and the loop stops at the first failure, so later types are
        // not started: a failing HDMI start reports START_FAILED with reason "srv: HDMI".
        for (final SystemServiceType systemServiceType : SystemServiceType.values()) {
            if (systemServiceType != SystemServiceType.ALL && !serviceStart(systemServiceType)) {
                onReportStartResult(SystemServiceResultCode.START_FAILED, "srv: " + systemServiceType);
                return;
            }
        }

        final long startupDuration = SystemClock.elapsedRealtime() - startTime;
        Log.d(TAG,"Successfully started all services in msec: " + startupDuration);
        mAnalyticsManager.onServicesStarted(startupDuration);

        mStartingFw = false;
        // mStartTime was set when the start attempt began, so this span covers binding, init and
        // start together.
        final long becomingReadyDuration = SystemClock.elapsedRealtime() - mStartTime;
        Log.i(TAG,"==== ALL SERVICES ARE READY in msec: " + becomingReadyDuration + " ====");
        mAnalyticsManager.onServicesReady(becomingReadyDuration);

        onReportStartResult(SystemServiceResultCode.OK, null);
    }

    @Override
    @WorkerThread
    public void onServiceConnected(final SystemServiceType type) {
        LOGGER.traceMethodCall("type", type);
        // The type is added before the waiter check, so allServicesConnected already counts this
        // connection.
        mServicesBound.add(type);

        ConnectionWaiter connectionWaiter = mConnectionWaiter.get();
        if (connectionWaiter != null) {
            // A waiter for ALL is released only when the last child connects; a waiter for one
            // type is released when that type connects.
            if (connectionWaiter.mServiceType == SystemServiceType.ALL && allServicesConnected()) {
                connectionWaiter.notifyServiceConnected();
            } else if (connectionWaiter.mServiceType == type) {
                connectionWaiter.notifyServiceConnected();
            }
        }

        ServiceKeeper<?> service = mServices.get(type);
        if (service != null) {
            // Registers the shared listener so this child's reboot and stop-all requests reach
            // this service.
            service.get().registerListener(mBaseServiceListener);
        }

        // Each connection pushes the timeout 10 seconds further: 13 children connecting 5 seconds
        // apart finish without a timeout even though the total is 65 seconds.
        if (mStartingFw) {
            // Reset connect timeout
            resetTimeout(BIND_SERVICES_TIMEOUT_MSEC);
        }

        // Both conditions are needed; binds started from the binder's start method, which does not
        // set mStartingFw, never trigger initFw here.
        if (allServicesConnected() && mStartingFw) {
            Log.i(TAG, "all processes binded, time: " + (SystemClock.elapsedRealtime() - mStartTime));

            // All services have just started. Move on to initialization and start steps.
            mHandler.removeMessages(HandlerMessage.StartFwTimeout.ordinal());

            // Run initialization on a separate executor so this thread is released
            mParallelTaskExecutor.submit((Runnable) this::initFw);
        }
    }

    private void resetTimeout(long delay) {
        LOGGER.traceMethodCall();
        // Removing before posting keeps at most one timeout message pending.
        mHandler.removeMessages(HandlerMessage.StartFwTimeout.ordinal());
        mHandler.sendEmptyMessageDelayed(HandlerMessage.StartFwTimeout.ordinal(), delay);
    }

    @Override
    @WorkerThread
    public void onServiceDisconnected(final SystemServiceType type) {
        LOGGER.traceMethodCall("type", type);
        // The keeper is dropped so a later startService builds and binds a fresh one for this
        // type.
        final ServiceKeeper<?> serviceKeeper = mServices.get(type);
        if (serviceKeeper != null) {
            serviceKeeper.unbindService();
            mServices.remove(type);
        } else {
            Log.d(TAG, "Can't find service keeper for  " + type);
        }

        mServicesBound.remove(type);

        // In instrumentation mode the state is cleaned up, but no restart follows.
        if (mInstrumentationMode) {
            return;
        }

        onServiceCrashed(type);
    }

    @WorkerThread
    private void onServiceCrashed(final SystemServiceType type) {
        // The checks run in order: config property, test mode, reboot in progress, firmware
        // update; only when all pass does the restart handler get SERVICE_DISCONNECTED.
        final boolean isDisabledRebootOnServiceCrash = SystemServiceManager.getServiceConfiguration()
                .getPropertyBoolean("no-reboot-on-crash");
        if (isDisabledRebootOnServiceCrash) {
            return;
        }

        // Don't react on crashes while on test mode
        if (mInstrumentationMode) {
            return;
        }

        if (mIsSystemRebooting.get()) {
            // System rebooting - don't take any action
            return;
        }

        // A crash of FWUPD itself is not deferred and goes straight to the restart handler.
        if (mIsFirmwareUpdating.get() && type != SystemServiceType.FWUPD) {
            // While updating FW, only remember the crash; it is handled once the FW update reboot request arrives
            mForceRestartAfterUpdate.set(true);
            return;
        }

        mServiceRestartHandler.onResult(SystemServiceResultCode.SERVICE_DISCONNECTED, null);
    }

    @AnyThread
    private void showFatalLed() {
        try {
            // The unchecked cast relies on LED being mapped to LEDServiceManager in
            // createServiceKeeper; the catch also covers a null manager.
            final ServiceKeeper<LEDServiceManager> serviceKeeper = getServiceKeeper(SystemServiceType.LED);
            if (serviceKeeper != null && serviceKeeper.get().isReady()) {
                serviceKeeper.get().setLight(LedLightId.FatalError);
            } else {
                Log.w(TAG, "LED service is not ready");
            }
        } catch (Throwable th) {
            Log.e(TAG, "Can't show Fatal Led", th);
        }
    }

    @AnyThread
    private <T extends BaseServiceManager> ServiceKeeper<T> getServiceKeeper(final SystemServiceType type) {
        // Unchecked: the caller's type argument must match the manager that createServiceKeeper
        // pairs with the type, or a ClassCastException appears at the point of use.
        return (ServiceKeeper<T>) mServices.get(type);
    }

    private void onReportStartResult(final SystemServiceResultCode status, String reason) {
        LOGGER.traceMethodCall("code", status, "msg", reason);

        // A reported result ends the current start attempt, so a later startFw can run again.
        mStartingFw = false;
        // Read once into a local, since the volatile field may be replaced by startFw or restartFw
        // on another thread.
        final ISystemServiceResultListener listener = mStartFwListener;
        if (listener == null) {
            return;
        }

        try {
            listener.onResult(status, reason);
            // Cleared only after a successful delivery; on RemoteException the listener stays set.
            mStartFwListener = null;
        } catch (RemoteException e) {
            Log.e(TAG, "Can't dispatch result to StartFwListener", e);
        }
    }

    @AnyThread
    private void onRebootRequired(final RebootReason rebootReason, final boolean isFullReboot,
                                  final long postponeMillis, final long delayMillis) {
        // Don't react on reboot request while on test mode
        if (mInstrumentationMode) {
            return;
        }
        mAnalyticsManager.onRebootRequired(rebootReason, isFullReboot, postponeMillis);

        // A full reboot shows the reboot dialog whatever the reason.
        if (isFullReboot) {
            stopServicesWithRebootDialog(postponeMillis, delayMillis, rebootReason);
            return;
        }

        // A non-full firmware-update reboot ends the update state, and reboots only if a child
        // crashed meanwhile.
        if (rebootReason == RebootReason.FW_UPDATE) {
            // FW update finished; reboot only if a service crashed during the update
            mIsFirmwareUpdating.set(false);
            if (mForceRestartAfterUpdate.get()) {
                stopServicesWithRebootDialog(postponeMillis, delayMillis, rebootReason);
            }
            return;
        }

        // Restart firmware after other requests
        restartFw(mServiceRestartHandler);
    }

    @AnyThread
    private void onStopAllServices(final ServicesStopReason stopReason, final ICompletionCallback callback) {

        // Only FW_UPDATE is acted on; any other stop reason is logged and its callback is never
        // called.
        if (stopReason == ServicesStopReason.FW_UPDATE) {
            // Set before the stop, so crashes caused by the stop itself are deferred rather than
            // restarting the firmware.
            mIsFirmwareUpdating.set(true);
            // Manager stop with isFwUpdate true; bindings remain, so the children stay counted as
            // connected.
            stopAllServices(true);
            if (callback != null) {
                try {
                    callback.onCompleted();
                } catch (RemoteException e) {
                    Log.e(TAG, "Could not callback all services stop", e);
                }
            }
        } else {
            Log.d(TAG, "Ignoring Services Stop Request. Stop Reason: " + stopReason);
        }
    }

    @AnyThread
    private void stopServicesWithRebootDialog(long postponeMillis, long delayMillis,
                                              final RebootReason rebootReason) {
        // compareAndSet lets only the first request build a dialog; later ones return at once.
        if (!mIsSystemRebooting.compareAndSet(false, true)) {
            return;
        }
        final SystemDialog dialog = SystemDialogFactory.createDialog(
                mContext,
                DialogType.REBOOT_WITH_TIMER,
                null,
                () -> ServiceUtils.rebootDevice(mContext),
                delayMillis,
                false);

        // postponeMillis delays when the dialog appears, while delayMillis is passed to the timed
        // reboot dialog, which calls ServiceUtils.rebootDevice through the given action.
        if (postponeMillis > 0) {
            new Timer().schedule(ServiceUtils.timerTask(dialog::show), postponeMillis);
        } else {
            dialog.show();
        }
    }

    @Override
    public void restartServices() {
        LOGGER.traceMethodCall();
        Log.w(TAG, "Killing all services!!!");

        // The LED is set before unbinding, because unbinding removes the LED keeper that
        // showFatalLed needs.
        showFatalLed();
        unbindAndStopServiceProcesses();

        final ActivityManager activityManager = getSystemService(ActivityManager.class);
        final List<ActivityManager.RunningAppProcessInfo> appProcessList =
                Objects.requireNonNull(activityManager).getRunningAppProcesses();
        if (appProcessList == null) {
            Log.e(TAG,"no running processes");
            return;
        }

        appProcessList.stream()
                .filter(runningAppProcessInfo -> {
                    String processName = runningAppProcessInfo.processName;
                    // Matches this package's named sub-processes, whose names contain the package
                    // name followed by a colon, and leaves out the current process, which is
                    // killed last.
                    return runningAppProcessInfo.pid != Process.myPid()
                            && processName.contains(getPackageName() + ":");
                })
                .forEach(runningAppProcessInfo -> {
                    Log.d(TAG, "Killing " + runningAppProcessInfo.processName);
                    Process.killProcess(runningAppProcessInfo.pid);
                });

        Log.d(TAG, "Suicide!!!");
        // Killing its own process ends this method; nothing after it runs.
        Process.killProcess(Process.myPid());
    }

    /**
     * A one-shot wait: a single latch count released by the first matching connection.
     */
    private static class ConnectionWaiter {
        public final SystemServiceType mServiceType;

        private final CountDownLatch mCountDownLatch;

        private static final int CONNECTION_TIMEOUT = 10;

        public ConnectionWaiter(final SystemServiceType type) {
            mServiceType = type;
            mCountDownLatch = new CountDownLatch(1);
        }

        public void notifyServiceConnected() {
            // Counting down a latch already at zero has no effect, so repeated notifications are
            // harmless.
            mCountDownLatch.countDown();
        }

        public boolean waitConnection() {
            try {
                // Returns false if no notification arrives within 10 seconds.
                return mCountDownLatch.await(CONNECTION_TIMEOUT, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Log.w(TAG, "Interrupted connection wait to: " + mServiceType);
                return false;
            }
        }
    }
}
