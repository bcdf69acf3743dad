/*
 * Runs a test service whose binder methods and lifecycle hooks deliberately hang, spin, kill the
 * process, throw, or request a reboot. doCreate publishes two binders with ServiceManager, and
 * onBind picks one of them by intent action. doInit, doStart and doStop read boolean properties
 * from the shared dummy configuration to decide whether to crash or hang at that stage. Remote
 * calls and lifecycle hooks all end up in the same private hang, hangLoop, crash and callReboot
 * helpers.
 */
package com.garnelix.service.systemservice.dummy;

import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Process;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garnelix.service.baseservice.BaseService;
import com.garnelix.service.baseservice.BaseServiceManager;
import com.garnelix.service.baseservice.IBaseService;
import com.garnelix.service.configuration.ServiceConfiguration;
import com.garnelix.service.models.control.RebootReason;
import com.garnelix.service.utils.log.Logger;
import com.garnelix.service.utils.log.LoggerManager;

import java.util.concurrent.atomic.AtomicInteger;

public class DummyService extends BaseService {

    private static final String TAG = "Logi_Dummy";

    private static final Logger LOGGER = LoggerManager.getDefault().getLogger(TAG);

    /**
     * Obtained by constructing a DummyServiceManager, whose getConfiguration returns the static
     * dummy ServiceConfiguration, so this is the same object that manager class exposes.
     */
    private ServiceConfiguration mServiceConfiguration = new DummyServiceManager().getConfiguration();

    /**
     * Atomic because binder calls may arrive on different binder threads; setDummyValue and
     * getDummyValue are its only readers and writers.
     */
    private AtomicInteger mDummyValue = new AtomicInteger();

    private final IDummyService.Stub mBinder = new IDummyService.Stub() {

        @Override
        public void hang() {
            LOGGER.traceMethodCall();
            DummyService.this.hang();
        }

        @Override
        public void hangLoop() {
            LOGGER.traceMethodCall();
            DummyService.this.hangLoop();
        }

        @Override
        public void crash() {
            LOGGER.traceMethodCall();
            DummyService.this.crash();
        }

        @Override
        public void throwException() {
            LOGGER.traceMethodCall();
            // Throws straight out of the stub method, on the binder thread handling the call,
            // inside the guarded onTransact below.
            throw new NullPointerException();
        }

        @Override
        public void simpleCall() {
            LOGGER.traceMethodCall();
            // Logs the executing thread's name, which shows which binder thread served the call.
            Log.d(TAG, "Simple call" + Thread.currentThread().getName());
        }

        @Override
        public void setDummyValue(int value) {
            LOGGER.traceMethodCall();
            mDummyValue.set(value);
        }

        @Override
        public int getDummyValue() {
            LOGGER.traceMethodCall();
            return mDummyValue.get();
        }

        @Override
        public void callReboot() {
            LOGGER.traceMethodCall();
            DummyService.this.callReboot();
        }

        @Override
        public boolean onTransact(int code, @NonNull Parcel data, @Nullable Parcel reply, int flags) throws RemoteException {
            // Every transaction, including all the methods above, is dispatched by
            // super.onTransact inside the watchdog's runGuardedTransaction, keyed by this
            // anonymous stub's class and the transaction code.
            return getServiceWatchdog().runGuardedTransaction(getClass(), code,
                    () -> super.onTransact(code, data, reply, flags));
        }

    };

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // An intent whose action is the IBaseService class name gets the base binder. Any other
        // action, including null (equals(null) is false), gets the dummy binder.
        return IBaseService.class.getName().equals(intent.getAction()) ? mBaseBinder : mBinder;

    }

    @Override
    public void doCreate() {
        // Registers the dummy binder under the IDummyService class name and the base binder under
        // a name derived from both interfaces, so either can be looked up by name.
        ServiceManager.addService(IDummyService.class.getName(), mBinder);
        ServiceManager.addService(BaseServiceManager.getBaseServiceName(IDummyService.class, IBaseService.class), mBaseBinder);
    }

    @Override
    protected boolean doInit() {
        // Crash is checked before hang, so with both properties true the process dies and the hang
        // never happens. With neither true, init returns true.
        if (mServiceConfiguration.getPropertyBoolean(DummyServiceProperties.CRASH_ON_INIT)) {
            Log.d(TAG, "Crash in init");
            crash();
        }

        if (mServiceConfiguration.getPropertyBoolean(DummyServiceProperties.HANG_ON_INIT)) {
            Log.d(TAG, "Hang in init");
            hang();
        }
        return true;
    }

    @Override
    protected boolean doStart() {

        if (mServiceConfiguration.getPropertyBoolean(DummyServiceProperties.CRASH_ON_START)) {
            Log.d(TAG, "Crash in start");
            crash();
        }

        if (mServiceConfiguration.getPropertyBoolean(DummyServiceProperties.HANG_ON_START)) {
            Log.d(TAG, "Hang in start");
            hang();
        }
        return true;
    }

    @Override
    protected void doStop(boolean fwUpdate) {
        // Uses the same crash-then-hang order as init and start; fwUpdate is not consulted.
        if (mServiceConfiguration.getPropertyBoolean(DummyServiceProperties.CRASH_ON_STOP)) {
            Log.d(TAG, "Crash in stop");
            crash();
        }

        if (mServiceConfiguration.getPropertyBoolean(DummyServiceProperties.HANG_ON_STOP)) {
            Log.d(TAG, "Hang in stop");
            hang();
        }
    }

    private void hang() {
        Log.d(TAG, "Request Hang in thread: " + Thread.currentThread().getName());
        try {
            // Sleeps on the caller's thread for Long.MAX_VALUE milliseconds. Only an interrupt
            // ends it, after which an empty info line is logged and the method returns normally.
            Thread.sleep(Long.MAX_VALUE);
        } catch (Exception e) {
            Log.i(TAG, "");
        }
    }

    private void hangLoop() {
        Log.d(TAG, "Request Hang in Loop: " + Thread.currentThread().getName());
        // Busy-spins forever without sleeping, so unlike hang it keeps a CPU busy and an interrupt
        // does not end it.
        while (true) {
        }

    }

    private void crash() {
        Log.d(TAG, "Request Crash in thread: " + Thread.currentThread().getName());
        // Kills this service's own process at once, so nothing after the call in the caller runs.
        Process.killProcess(Process.myPid());
    }

    private void callReboot() {
        Log.d(TAG, "Trigger reboot");
        int delay = 5000;
        // Passes the same 5000 value twice to the base class's onRebootRequired, with
        // RESOLUTION_CHANGED as the reason and false for a full reboot.
        onRebootRequired(RebootReason.RESOLUTION_CHANGED, false, delay,delay);
    }
}
