/*
 * Base for bound Android services that exposes an init/start/stop lifecycle and listener
 * registration over a binder, routes every incoming transaction through a watchdog, and times each
 * lifecycle phase for analytics. onCreate runs the subclass's doCreate synchronously, then
 * launches doInit asynchronously. init blocks on that future, and both start and stop do nothing
 * unless it has completed with true. Listener registrations and the reboot and stop-all
 * notifications share one delegate that delivers callbacks on its own thread. Subclasses supply
 * the do* hooks and may refuse a stop through shouldStop.
 */
package com.garnelix.service.baseservice;

import android.app.Service;
import android.content.Intent;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garnelix.service.baseservice.analytics.BaseServiceAnalyticsManager;
import com.garnelix.service.models.control.RebootReason;
import com.garnelix.service.models.control.ServicesStopReason;
import com.garnelix.service.utils.ServiceUtils;
import com.garnelix.service.utils.analytics.AnalyticsManager;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class BaseService extends Service implements IBaseServiceListenersNotifier {

    /**
     * Built from the runtime subclass name, so each concrete service logs, and names its listener
     * thread, under its own tag.
     */
    private final String TAG = "Logi_" + getClass().getSimpleName();
    private final AtomicBoolean mIsStarted = new AtomicBoolean(false);
    private final ServiceListenersDelegate<IBaseServiceListener> mListenersDelegate = new ServiceListenersDelegate<>(TAG);
    private CompletableFuture<Boolean> mServiceInitFuture;
    private BinderTransactionWatchdog mServiceWatchdog;
    private BaseServiceAnalyticsManager mAnalyticsManager;
    private AnalyticsManager mBaseAnalyticsManager;

    /**
     * Binder handed to clients. Each call forwards to the enclosing service, so the lifecycle
     * rules and locking live in the outer methods.
     */
    protected IBaseService.Stub mBaseBinder = new IBaseService.Stub() {
        @Override
        public boolean init() {
            return BaseService.this.init();
        }

        @Override
        public boolean start() {
            return BaseService.this.start();
        }

        @Override
        public void stop(final boolean isFwUpdate) {
            BaseService.this.stop(isFwUpdate);
        }

        @Override
        public void registerListener(final IBaseServiceListener listener) {
            BaseService.this.registerListener(listener);
        }

        @Override
        public void unregisterListener(final IBaseServiceListener listener) {
            BaseService.this.unregisterListener(listener);
        }

        @Override
        public boolean onTransact(final int code, @NonNull final Parcel data, @Nullable final Parcel reply, final int flags) throws RemoteException {
            // Every transaction code runs under the watchdog's timed guard. getClass() here is the
            // anonymous stub subclass, and the watchdog climbs one superclass from it to find the
            // generated transaction constants.
            return getServiceWatchdog().runGuardedTransaction(getClass(), code, () -> super.onTransact(code, data, reply, flags));
        }
    };

    @Override
    public final void onCreate() {
        super.onCreate();
        // Analytics and the watchdog are created before doCreate, so subclasses can use
        // getAnalyticsManager and getServiceWatchdog from their hooks.
        mBaseAnalyticsManager = new AnalyticsManager(this);
        mAnalyticsManager = new BaseServiceAnalyticsManager(getAnalyticsManager(), getClass().getSimpleName());
        mServiceWatchdog = new BinderTransactionWatchdog(TAG, this);

        final long createTime = SystemClock.elapsedRealtime();
        doCreate();
        final long createDuration = SystemClock.elapsedRealtime() - createTime;
        mAnalyticsManager.onServiceCreated(createDuration);

        // doInit runs on the common fork-join pool, so onCreate returns without waiting. Until
        // doInit completes, isInitialized reports false and callers of init block.
        mServiceInitFuture = CompletableFuture.supplyAsync(() -> {
            final long initTime = SystemClock.elapsedRealtime();
            final boolean result = doInit();
            final long initDuration = SystemClock.elapsedRealtime() - initTime;
            mAnalyticsManager.onServiceInitialized(initDuration, result);
            return result;
        });
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.v(TAG, "onStartCommand");
        super.onStartCommand(intent, flags, startId);
        // Not sticky: if the process is killed, the system does not recreate the service just to
        // redeliver a start.
        return START_NOT_STICKY;
    }

    protected BinderTransactionWatchdog getServiceWatchdog() {
        return mServiceWatchdog;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mAnalyticsManager.onServiceDestroyed();
        // Takes the same path as a client stop, so it is skipped if initialization never succeeded
        // or if shouldStop refuses.
        stop(false);
    }

    protected void dump(final FileDescriptor fd, final PrintWriter writer, final String[] args) {
        final boolean isInit = isInitialized();
        final boolean isStarted = mIsStarted.get();
        // Started takes precedence over Init. For example, a service that is initialized and
        // started prints "mState=Started", and one that is neither prints "Idle".
        final String serviceState = isStarted ? "Started" : (isInit ? "Init" : "Idle");
        writer.append("mState=").append(serviceState);
    }

    @NonNull
    protected final AnalyticsManager getAnalyticsManager() {
        return mBaseAnalyticsManager;
    }

    protected final boolean init() {
        // Blocks the calling binder thread until doInit finishes. A null result maps to false, and
        // an exception thrown by doInit surfaces from join as a CompletionException.
        final Boolean isComplete = mServiceInitFuture.join();
        return isComplete != null ? isComplete : false;
    }

    /**
     * Synchronized with stop so a start and a stop cannot interleave their doStart and doStop
     * calls.
     */
    protected final synchronized boolean start() {
        if (!isInitialized()) {
            Log.w(TAG, "Trying to START service which hasn't been Initialized");
            return false;
        }
        if (isStarted()) {
            Log.d(TAG, "Service has already been started, ignoring...");
            // Repeat calls report success without calling doStart again.
            return true;
        }
        final long startTime = SystemClock.elapsedRealtime();
        final boolean result = doStart();
        final long startupDuration = SystemClock.elapsedRealtime() - startTime;
        mAnalyticsManager.onServiceStarted(startupDuration, result);
        // A failed doStart leaves the service unstarted, so a later start retries it.
        mIsStarted.set(result);
        return result;
    }

    protected final synchronized void stop(final boolean isFwUpdate) {
        if (!isInitialized()) {
            Log.d(TAG, "Trying to stop Service which hasn't been started, ignoring...");
            return;
        }
        if (!shouldStop(isFwUpdate)) {
            Log.d(TAG, "ignoring stop request");
            return;
        }
        // Cleared before doStop, so isStarted is already false while teardown runs. stop does not
        // check isStarted, so doStop can run on a service that was initialized but never started.
        mIsStarted.set(false);
        final long stopTime = SystemClock.elapsedRealtime();
        doStop(isFwUpdate);
        final long stopDuration = SystemClock.elapsedRealtime() - stopTime;
        mAnalyticsManager.onServiceStopped(stopDuration);
    }

    protected abstract void doCreate();

    protected abstract boolean doStart();
    protected abstract boolean doInit();
    protected abstract void doStop(boolean isFwUpdate);
    /**
     * Hook that lets a subclass refuse a stop, depending on whether it comes from a firmware
     * update. The default always stops.
     */
    protected boolean shouldStop(final boolean isFwUpdate) { return true; }

    private void registerListener(final IBaseServiceListener listener) {
        Log.v(TAG, "registerListener");
        mListenersDelegate.registerListener(listener);
    }

    private void unregisterListener(final IBaseServiceListener listener) {
        Log.v(TAG, "unregisterListener");
        mListenersDelegate.unregisterListener(listener);
    }

    protected final boolean isInitialized() {
        // False while doInit is still running, when it returned false or when it threw.
        // The future is null while doInit is already running but onCreate has not stored it yet.
        final Boolean result = mServiceInitFuture == null ? false : mServiceInitFuture.exceptionally(t -> false).getNow(false);
        return result != null ? result : false;
    }

    protected final boolean isStarted() {
        return mIsStarted.get();
    }

    @Override
    public void onRebootRequired(RebootReason rebootReason, boolean isFullReboot, long postponeMillis, long delayMillis) {
        Log.d(TAG, "onRebootRequired: " + rebootReason);
        // Delivered asynchronously on the delegate's thread. If no listener is registered, the
        // notification is logged and dropped.
        mListenersDelegate.notifyListeners(listener -> listener.onRebootRequired(rebootReason, isFullReboot, postponeMillis, delayMillis));
    }

    @Override
    public void onStopAllServices(ServicesStopReason servicesStopReason, ICompletionCallback stopServicesCompletionCallback) {
        Log.d(TAG, "onStopAllServices: " + servicesStopReason);
        mListenersDelegate.notifyListeners(listener -> listener.onStopAllServices(servicesStopReason, stopServicesCompletionCallback));
    }

    protected boolean canInvokeFeatureApi(final boolean isCallbackRegistration, final String tag) {
        // Callback registration is allowed before init completes, so clients can subscribe early.
        // Other feature calls need a successful doInit, but not a start.
        final boolean canInvoke = isCallbackRegistration || isInitialized();
        if (!canInvoke) {
            final String message = "Cannot invoke " + ServiceUtils.getCallersCallMethodName() + " due to incorrect state. State: " +
                    " isInitialized()= " + isInitialized() + " isStarted()= " + isStarted();
            Log.w(tag, message);
        }
        return canInvoke;
    }
}
