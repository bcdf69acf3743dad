package com.garnelix.service.fwupdate.engine;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garnelix.service.utils.log.Logger;
import com.garnelix.service.utils.log.LoggerManager;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

/**
 * This class provides the virtual progress for update engine which
 * does not provide it.
 * It linearly increments progress until the given update time using
 * the given progress consumer.
 * @hide
 */
public class LogiAudioUpdateVirtualProgress {

    private static final String TAG =
            "Logi_FWUPDS_" + LogiAudioUpdateVirtualProgress.class.getSimpleName();
    private static final Logger LOGGER =
            LoggerManager.getDefault().getLogger(TAG);

    /**
     * A scheduler to push the virtual update once the update starts.
     */
    private final ScheduledExecutorService mScheduledExecutor = Executors.newScheduledThreadPool(2);

    /**
     * Last progress delivered to the consumer. The virtual progress is held below 100
     * till actual progress is complete 100.
     */
    private final AtomicInteger mVirtualProgress = new AtomicInteger();

    /**
     * Actual progress received from the update. Used to decide the end of progress event.
     */
    private final AtomicInteger mRealProgress = new AtomicInteger();

    /**
     * The consumer to handle the virtual progress.
     * The caller must not assume that the progress will be 100 due to virtual nature of the
     * callback.
     * Also remember that the update might fail even after virtual progress returns 100
     * at the worst case.
     */
    @NonNull
    private final Consumer<Integer> mProgressConsumer;

    /**
     * The idea is to provide a virtual progress upto the upgrade time to the caller. At the
     * worst case end of progress event comes very early and we force  deliver the progress 100.
     */
    private final long mUpdateMillis;

    /**
     * Schedule sleep time to generate updates in this frequency.
     */
    private final long mSleepMillis;

    /**
     * Progress notification Future handle to gracefully release the executor resource in the event
     * of an early completion.
     */
    @Nullable
    private ScheduledFuture<?> mProgressFuture;

    /**
     * A thread termination scheduler which terminates the progress thread after update time of
     * total.
     */
    @Nullable
    private ScheduledFuture<?> mTerminationFuture;

    /**
     * Creates an instance of virtual progress.
     * @param approximateUpdateMillis the total time to show the progress in approximate milliseconds.
     * @param progressConsumer the consumer to handle the progress. Useful for caller to track the
     *                     progress.
     */
    public LogiAudioUpdateVirtualProgress(long approximateUpdateMillis, @NonNull Consumer<Integer> progressConsumer) {
        mProgressConsumer = progressConsumer;
        this.mUpdateMillis = approximateUpdateMillis;
        // One tick per hundredth of the total, e.g. 60000 ms gives a tick every 600 ms. Totals
        // under 50 ms round to 0, and scheduleAtFixedRate rejects a period of 0 with
        // IllegalArgumentException.
        mSleepMillis = Math.round(approximateUpdateMillis / 100.f);
    }

    /**
     * Starts the virtual progress pump with linear progress.
     */
    public void start() {
        LOGGER.traceMethodCall();
        // Restarting cancels any previous pump, so two pumps never feed the consumer.
        stop();
        // The counter is local to this start, so each restart counts again from 1.
        AtomicInteger progress = new AtomicInteger(1);
        mProgressFuture = mScheduledExecutor.scheduleAtFixedRate(() -> {
                // With 600 ms ticks, 99 is delivered after about 59.4 s. The tick for 100 passes
                // only once onRealProgress has recorded 100.
                int newProgress = progress.getAndIncrement();
                // Never go past 100; ensure last 100 comes from actual progress unless forced.
                if (newProgress > 100 || (newProgress == 100 && mRealProgress.get() < 100))
                    return;
                onVirtualProgress(newProgress);
            }, mSleepMillis, mSleepMillis, TimeUnit.MILLISECONDS);

        // Once upgrade time is reached, stop any virtual progress events.
        mTerminationFuture = mScheduledExecutor.schedule(() -> {
                // After mUpdateMillis no further ticks are delivered. cancel(true) may interrupt a
                // tick that is running inside the consumer.
                mProgressFuture.cancel(true);
                // A recorded 100 that the pump did not deliver is delivered here.
                if (mRealProgress.get() == 100 && mVirtualProgress.get() < 100)
                    onVirtualProgress(100);
            }, mUpdateMillis, TimeUnit.MILLISECONDS);
    }

    /**
     * @return true if virtual progress is running.
     */
    public boolean isRunning() {
        // Also false once the termination task has cancelled the pump.
        return mProgressFuture != null && !mProgressFuture.isDone();
    }

    /**
     * Records the given progress and delivers it to the consumer.
     * @param progress the progress value.
     */
    private void onVirtualProgress(int progress) {
        LOGGER.traceMethodCall("progress", progress);
        mVirtualProgress.set(progress);
        mProgressConsumer.accept(progress);
    }

    /**
     * Real progress passed from the actual FW update. If it catches virtual, then use the
     * progress. Else it simply waits for end of progress to pass the finish.
     * @param progress the progress value.
     */
    public void onRealProgress(int progress) {
        LOGGER.traceMethodCall("progress", progress);
        mRealProgress.set(progress);
        // 100 is forwarded here when virtual progress already reached 100 or the termination task
        // has cancelled the pump. Otherwise the recorded 100 is delivered by the pump's next tick
        // or by the termination task.
        ScheduledFuture<?> progressFuture = mProgressFuture;
        if (progress == 100 && (mVirtualProgress.get() == 100
                || (progressFuture != null && progressFuture.isCancelled())))
            onVirtualProgress(progress);
    }

    /**
     * Forcefully consider the update is complete. This will exit virtual progress and update
     * with progress 100.
     */
    public void onForceFinish() {
        LOGGER.traceMethodCall();
        // The pump is stopped first, so no tick can arrive after the forced 100.
        stop();
        onVirtualProgress(100);
    }

    /**
     * Stops the virtual progress. Does not do anything for an already stopped progress.
     */
    public void stop() {
        LOGGER.traceMethodCall();
        if (mProgressFuture != null) {
            mProgressFuture.cancel(true);
            mProgressFuture = null;
        }
        if (mTerminationFuture != null) {
            mTerminationFuture.cancel(true);
            mTerminationFuture = null;
        }
    }
}
