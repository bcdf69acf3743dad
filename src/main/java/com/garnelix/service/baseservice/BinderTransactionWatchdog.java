/*
 * Detects binder transactions that stay on a service thread too long. Each call to
 * runGuardedTransaction arms a guard on a dedicated handler thread, and that guard checks the
 * transaction at cumulative 1, 4 and 15 seconds, logging at rising levels. The guard is disarmed
 * when the transaction returns or throws. If the last check finds the transaction still running,
 * the process sends itself SIGQUIT to trigger a thread dump. Five seconds later it starts the
 * system service with an intent naming the owning service, the AIDL method resolved by reflection
 * and the timeout. Nothing is reported while a debugger is attached or awaited.
 */
package com.garnelix.service.baseservice;

import android.app.Service;
import android.content.Intent;
import android.os.Debug;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.os.RemoteException;
import android.util.Log;

import androidx.annotation.Nullable;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public class BinderTransactionWatchdog {

    public static final String ACTION_KONG_SERVICE_FREEZE = "com.garnelix.action.SERVICE_FREEZE";
    public static final String EXTRA_SERVICE_NAME = "com.garnelix.service.SERVICE_NAME";
    public static final String EXTRA_METHOD_NAME = "com.garnelix.service.METHOD_NAME";
    public static final String EXTRA_TIMEOUT = "com.garnelix.service.TIMEOUT";

    private static final String FIELD_PREFIX_TRANSACTION = "TRANSACTION_";
    private static final String THREAD_HANDLER_NAME = "Watchdog Handler";
    /**
     * Cumulative seconds since the transaction began; the last entry is the freeze threshold.
     */
    private static final int[] STATE_CHECK_TIMEOUT_SECONDS = {1, 4, 15}; // timeouts when transaction state will be checked
    private static final long DUMP_RESTART_TIMEOUT_SECONDS = 5; // delay between the thread dump and notifying SystemService

    private final String mLogTag;
    private final Service mOwner;
    private final Handler mWatchdogHandler;

    public BinderTransactionWatchdog(final String logTag, final Service owner) {
        mLogTag = logTag;
        mOwner = owner;
        // Foreground priority keeps the checks on time while the guarded binder thread or the rest
        // of the process is busy.
        final HandlerThread handlerThread = new HandlerThread(THREAD_HANDLER_NAME, Process.THREAD_PRIORITY_FOREGROUND);
        handlerThread.start();
        mWatchdogHandler = new Handler(handlerThread.getLooper());
    }

    public boolean runGuardedTransaction(final Class<?> stubClass, final int transactionId, final TransactionCallable transactionCallable) throws RemoteException {
        // A new guard is made for each call and bound to the current binder thread, so that
        // thread's stack can be dumped if the call hangs.
        final TimeoutGuardHandler timeoutGuardHandler = new TimeoutGuardHandler(stubClass, transactionId, Thread.currentThread());
        timeoutGuardHandler.start();
        try {
            return transactionCallable.transact();
        } finally {
            // Runs on success and on exception, removing any pending check so a call that has
            // returned is not reported.
            timeoutGuardHandler.finish();
        }
    }

    private void onTimeout(final TimeoutGuardHandler callGuardHandler, final int timeout) {
        // Without this test, time spent paused at breakpoints would trip the freeze handling.
        if (!Debug.isDebuggerConnected() && !Debug.waitingForDebugger()) {
            Log.w(mLogTag, "Detected service freeze in " + callGuardHandler.toString() + "Trace: \n" +
                    dumpStackTrace(callGuardHandler.mTaskExecutionThread) + " \n" +
                    " notifying SystemService...");
            Log.e(mLogTag, "Initiating ThreadDump, please review /data/anr/ for details about this issue.");
            // SIGQUIT makes the runtime write stack dumps of all threads, which is what the log
            // line above points to.
            Process.sendSignal(Process.myPid(), Process.SIGNAL_QUIT);

            // notify SystemService about the freeze
            mWatchdogHandler.postDelayed(() -> {
                final Intent serviceUpdateIntent = new Intent();
                serviceUpdateIntent.setClassName("com.garnelix.service.systemservice", "com.garnelix.service.systemservice.SystemService");
                serviceUpdateIntent.setAction(ACTION_KONG_SERVICE_FREEZE)
                        .putExtra(EXTRA_SERVICE_NAME, mOwner.getClass().getCanonicalName())
                        .putExtra(EXTRA_METHOD_NAME, getAIDLMethodByTransactionId(callGuardHandler.mStubClass, callGuardHandler.mId))
                        .putExtra(EXTRA_TIMEOUT, timeout);
                mOwner.startService(serviceUpdateIntent);
            }, TimeUnit.SECONDS.toMillis(DUMP_RESTART_TIMEOUT_SECONDS));
        } else {
            Log.d(mLogTag, "Process is under debug, ignoring timeout");
        }
    }

    @Nullable
    private String getAIDLMethodByTransactionId(final Class<?> proxyClass, final int transactionId) {
        // The class passed in is the anonymous stub subclass, so its superclass is the generated
        // stub that declares the TRANSACTION_ constants.
        final Class<?> realProxyClass = proxyClass.getSuperclass();
        if (realProxyClass == null) {
            return null;
        }
        final Field[] declaredFields = realProxyClass.getDeclaredFields();
        for (Field field : declaredFields) {
            if (field.getName().startsWith(FIELD_PREFIX_TRANSACTION)) {
                try {
                    field.setAccessible(true);
                    // The fields are static, so the argument to getInt is ignored. A match on a
                    // field named TRANSACTION_start yields the stub's canonical name followed by
                    // ".start".
                    if (field.getInt(realProxyClass) == transactionId) {
                        return realProxyClass.getCanonicalName() + "." + field.getName().replace(FIELD_PREFIX_TRANSACTION, "");
                    }
                } catch (Throwable throwable) {
                    // A field that cannot be read is logged and skipped, and the search continues
                    // with the remaining fields.
                    Log.d(mLogTag, "Can't get AIDL method by name", throwable);
                }
            }
        }
        return null;
    }

    private String dumpStackTrace(final Thread thread) {
        final StringBuilder builder = new StringBuilder();
        Arrays.stream(thread.getStackTrace()).forEach(stackTraceElement -> builder.append(stackTraceElement.getClassName()).append(".").append(stackTraceElement.getMethodName()).append('\n'));
        return builder.toString();
    }

    private enum HandlerState {
        IDLE, STARTED, FINISHED, TIMEOUT;
    }

    private class TimeoutGuardHandler implements Runnable {
        /**
         * Moves from IDLE to STARTED in start, then to FINISHED or TIMEOUT. It is atomic because
         * finish runs on the binder thread while run reads it on the watchdog thread.
         */
        public final AtomicReference<HandlerState> mState = new AtomicReference<>(HandlerState.IDLE);
        public final Thread mTaskExecutionThread;
        public final int mId;
        private Class<?> mStubClass;
        /**
         * Index into STATE_CHECK_TIMEOUT_SECONDS for the next check. After start, only the
         * watchdog thread reads or changes it.
         */
        private int mTimeoutCheckCounter;

        public TimeoutGuardHandler(final Class<?> stubClass, final int id, final Thread taskExecutionThread) {
            mId = id;
            mTaskExecutionThread = taskExecutionThread;
            mStubClass = stubClass;
        }

        void start() {
            if (mState.get() != HandlerState.IDLE) {
                // Guards are single-use; a second start would post a second copy of the check
                // chain.
                throw new IllegalStateException("Can't start guard if it has already been started");
            }
            mState.set(HandlerState.STARTED);
            mWatchdogHandler.postDelayed(this, getTimeoutForCheck());
        }

        void finish() {
            mState.set(HandlerState.FINISHED);
            mWatchdogHandler.removeCallbacks(this);
        }

        @Override
        public void run() {
            // A check that was already dequeued when finish removed the callbacks still runs, so
            // this state test is what stops it.
            if (mState.get() != HandlerState.STARTED) { // the transaction has already finished or timed out
                return;
            }
            final int timeout = STATE_CHECK_TIMEOUT_SECONDS[mTimeoutCheckCounter];
            Log.println(getLogLevel(), mLogTag, "Transaction" + toString() + " takes more than " + timeout + " seconds");
            // Only the last threshold counts as a freeze; earlier thresholds just log and
            // reschedule.
            if (mTimeoutCheckCounter == STATE_CHECK_TIMEOUT_SECONDS.length - 1) {
                mState.set(HandlerState.TIMEOUT);
                onTimeout(this, timeout);
            } else {
                scheduleNextCheck();
            }
        }

        private void scheduleNextCheck() {
            mTimeoutCheckCounter++;
            mWatchdogHandler.postDelayed(this, getTimeoutForCheck());
        }

        private long getTimeoutForCheck() {
            final int timeoutSeconds;
            if (mTimeoutCheckCounter == 0) {
                timeoutSeconds = STATE_CHECK_TIMEOUT_SECONDS[mTimeoutCheckCounter]; // first check interval starts with initial timeout value
            } else {
                // Delays are the differences between thresholds: 1 s, then 4−1 = 3 s, then 15−4 =
                // 11 s. The checks therefore land 1, 4 and 15 s after start.
                timeoutSeconds = STATE_CHECK_TIMEOUT_SECONDS[mTimeoutCheckCounter] - STATE_CHECK_TIMEOUT_SECONDS[mTimeoutCheckCounter - 1];
            }
            return TimeUnit.SECONDS.toMillis(timeoutSeconds);
        }

        private int getLogLevel() {
            // Counter 0 (the 1 s check) logs at verbose, counter 1 (4 s) at info, and the final 15
            // s check at error.
            switch (mTimeoutCheckCounter) {
                case 0:
                    return Log.VERBOSE;
                case 1:
                    return Log.INFO;
                default:
                    return Log.ERROR;
            }
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder();
            sb.append("TimeoutGuardHandler").append("{");
            sb.append(",TaskExecutionThread=").append(mTaskExecutionThread);
            sb.append(",Id='").append(mId).append('\'');
            sb.append('}');
            return sb.toString();
        }
    }

    public interface TransactionCallable {
        boolean transact() throws RemoteException;
    }
}
