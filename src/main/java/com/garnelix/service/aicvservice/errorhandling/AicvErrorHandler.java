package com.garnelix.service.aicvservice.errorhandling;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.garnelix.service.utils.log.Logger;
import com.garnelix.service.utils.log.LoggerManager;

import java.util.concurrent.TimeUnit;

/**
 * Handles critical CV Engine errors such as, i.e. runtime error, service crash and reacts with different recovery scenarios,
 * such as, i.e. soft engine restart, cv service restart or client re-subscribe etc.
 */
public class AicvErrorHandler {
    private static final String TAG = "Logi_AICV_" + AicvErrorHandler.class.getSimpleName();
    private static final Logger LOGGER = LoggerManager.getDefault().getLogger(TAG);

    @VisibleForTesting
    public static final int MAX_RUNTIME_ERROR_COUNT = 5;
    @VisibleForTesting
    public static final long RUNTIME_ERROR_COUNTING_DURATION_MILLS = TimeUnit.SECONDS.toMillis(20L);
    private static final long SERVICE_RESTART_RETRY_DELAY_MILLS = TimeUnit.SECONDS.toMillis(1L);

    /**
     * Additional interface to notify clients on recovery operations has started.
     */
    public interface Listener {
        void onStartSoftRecovery();
        void onStartHardRecovery();
    }

    /**
     * Interface to support recovery operation for CvService
     */
    public interface Delegate {
        boolean startEngine();
        void stopEngine();
        boolean restartEngineService();
    }



    /**
     * Only the worker thread touches this counter, and that is all that keeps it consistent, since
     * it has no synchronization of its own.
     */
    private final RuntimeErrorCounter mRuntimeErrorCounter = new RuntimeErrorCounter(
            MAX_RUNTIME_ERROR_COUNT, RUNTIME_ERROR_COUNTING_DURATION_MILLS);
    /**
     * Both are kept as fields so removeCallbacks in postOnce matches the same instance. A new
     * lambda on each call would never be removed.
     */
    private final Runnable mHandleRuntimeErrorRunnable = this::handleRuntimeErrorInternal;
    private final Runnable mRestartServiceRunnable = this::restartService;

    @NonNull
    private Delegate mServiceDelegate;
    @NonNull
    private final Handler mWorkerHandler;
    @Nullable
    private Listener mListener;

    public AicvErrorHandler(@NonNull Delegate delegate){
        this(delegate, null);
    }

    public AicvErrorHandler(@NonNull Delegate delegate, @Nullable Listener listener){
        mServiceDelegate = delegate;
        mListener = listener;
        // One looper thread runs every recovery step in order, so delegate calls never overlap
        // each other.
        HandlerThread mWorkerThread = new HandlerThread("aicv_error_handler");
        mWorkerThread.start();
        mWorkerHandler = new Handler(mWorkerThread.getLooper());
    }

    /**
     * Should be called every time when there is a runtime error in CV Engine.
     * Method could be called from any thread.
     *
     * The method will register the error and will try to recover AiCV CV service
     *
     * @param errorMessage error message
     */
    public void handleRuntimeError(@Nullable String errorMessage) {
        LOGGER.traceMethodCall("errorMessage", errorMessage);
        // A burst of errors that arrives before the worker runs collapses into one recovery pass.
        postOnce(mHandleRuntimeErrorRunnable);
    }

    /**
     * Should be called when cv Engine service crash was detected
     */
    public void handleCvServiceCrash() {
        LOGGER.traceMethodCall();
        // If a delayed retry is pending, this replaces it and restarts at once.
        postOnce(mRestartServiceRunnable);
    }


    private void handleRuntimeErrorInternal() {
        mRuntimeErrorCounter.onRuntimeError();
        if (mRuntimeErrorCounter.isRuntimeErrorLimitExceeded()) {
            Log.e(TAG, "to many runtime errors. Restarting CV service..");
            // The counter is reset before the hard restart, so errors after it start a fresh
            // window instead of tripping the limit again at once.
            mRuntimeErrorCounter.clear();
            restartService();
            return;
        }

        if (mListener != null) {
            mListener.onStartSoftRecovery();
        }
        // Soft recovery stops and then starts the engine. It escalates to a service restart only
        // if the start reports failure.
        mServiceDelegate.stopEngine();
        if (mServiceDelegate.startEngine()) {
            return;
        }
        Log.e(TAG, "failed to restart CV engine. Restarting entire CVEngine service..");
        restartService();
    }

    private void restartService() {
        LOGGER.traceMethodCall();
        if (mListener != null) {
            mListener.onStartHardRecovery();
        }
        // Short-circuit: startEngine is skipped when the service restart fails. Either failure
        // schedules another attempt.
        if (!mServiceDelegate.restartEngineService() || !mServiceDelegate.startEngine()) {
            onServiceRestartFailed();
        }
    }

    private void onServiceRestartFailed() {
        // The retry runs every second with no limit until both steps succeed, and
        // onStartHardRecovery fires on each attempt.
        postOnce(mRestartServiceRunnable, SERVICE_RESTART_RETRY_DELAY_MILLS);
    }

    private void postOnce(Runnable runnable) {
        mWorkerHandler.removeCallbacks(runnable);
        mWorkerHandler.post(runnable);
    }

    private void postOnce(Runnable runnable, long delay) {
        mWorkerHandler.removeCallbacks(runnable);
        mWorkerHandler.postDelayed(runnable, delay);
    }
}
