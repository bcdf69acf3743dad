/*
 * Throttles progress reports for several subsystems into periodic batches for a single listener.
 * dispatch records the latest percentage per key and sends at once if no batch is in flight;
 * otherwise the value waits in the shared map until the Handler runs dispatchAndScheduleNext after
 * the interval. That callback sends whatever has gathered and re-arms itself. It stops only when
 * it finds the map empty or when clear removes the pending callback and resets the flag. All
 * access to the map and the flag happens under one lock.
 */
package com.garnelix.service.config.manager.update;

import android.os.Handler;
import android.util.Log;

import androidx.annotation.AnyThread;
import androidx.annotation.FloatRange;
import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.concurrent.ThreadSafe;

@ThreadSafe
class FirmwareUpdateProgressDispatcher <D> {
    private static final String TAG = "Logi_CfgS_" + FirmwareUpdateProgressDispatcher.class.getSimpleName();

    @NonNull private final ProgressListener<D> mProgressListener;
    @NonNull private final Map<D, Integer> mProgressMap = new HashMap<>();
    /**
     * A Handler built without a Looper binds to the thread that constructs the dispatcher, so
     * delayed batches and the listener calls they make run on that thread.
     */
    @NonNull private final Handler mHandler = new Handler();
    @NonNull private final ReentrantLock mLock = new ReentrantLock();
    @NonNull private final AtomicBoolean mIsSendingLocked = new AtomicBoolean(false);
    private final AtomicLong mInterval = new AtomicLong(5000);

    FirmwareUpdateProgressDispatcher(@NonNull ProgressListener<D> progressListener) {
        mProgressListener = progressListener;
    }

    public void setInterval(long interval) {
        Log.v(TAG, "setInterval " + interval);
        this.mInterval.set(interval);
    }

    @AnyThread
    void dispatch(@NonNull D subsystem, @FloatRange(from = 0f, to= 1f) float progress){
        Log.v(TAG, "dispatch "+subsystem +" progress " + progress);
        mLock.lock();
        try {
            // Only the newest value per key survives until the next send; for example, 0.456
            // becomes Math.round(45.6) = 46.
            mProgressMap.put(subsystem, Math.round(progress*100));
            if(!mIsSendingLocked.get()) {
                dispatchAndScheduleNext();
            }
        }finally {
            mLock.unlock();
        }
    }

    @AnyThread
    void clear(){
        Log.v(TAG, "Clear");
        mLock.lock();
        try {
            mHandler.removeCallbacksAndMessages(null);
            mProgressMap.clear();
            mIsSendingLocked.set(false);
        }finally {
            mLock.unlock();
        }
    }

    private void dispatchAndScheduleNext(){
        Log.v(TAG, "dispatchAndScheduleNext");
        mLock.lock();
        try {
            if (mProgressMap.size() > 0) {
                mIsSendingLocked.set(true);
                // The listener gets a copy and is called while the lock is held, so other threads
                // calling dispatch or clear block until it returns, and the map is cleared only
                // afterwards.
                mProgressListener.onEvent(new HashMap<>(mProgressMap));
                mHandler.postDelayed(this::dispatchAndScheduleNext, mInterval.get());
                mProgressMap.clear();
                Log.v(TAG, "onEvent triggered. Scheduled next " + mInterval);
            } else {
                Log.v(TAG, "onEvent NOT triggered - empty queue");
                mIsSendingLocked.set(false);
            }
        }finally {
            mLock.unlock();
        }
    }

    public interface ProgressListener <D>{
        void onEvent(Map<D, Integer> progress);

    }

}
