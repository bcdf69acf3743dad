package com.garnelix.service.aicvservice.errorhandling;

import android.os.SystemClock;

import java.util.LinkedList;
import java.util.List;

/**
 * Checks if runtime errors happen too often.
 *
 * When method {@link #onRuntimeError()} has been called, it registers occurred error and
 * checks if occurred errors goes feasible or not.
 */
public class RuntimeErrorCounter {

    /**
     * Construct a new object of RuntimeErrorCounter
     *
     * @param maxRuntimeErrorCount max occurred number of runtime errors to be checked.
     *                             Runtime errors will be checked only if we already received
     *                              {@code maxRuntimeErrorCount} errors
     * @param errorCountingDurationMills maximal allowed timespan for maximal registered errors
     */
    public RuntimeErrorCounter(int maxRuntimeErrorCount, long errorCountingDurationMills){
        mMaxRuntimeErrorCount = maxRuntimeErrorCount;
        mErrorCountingDurationMills = errorCountingDurationMills;
    }

    private final int mMaxRuntimeErrorCount;
    private final long mErrorCountingDurationMills;
    /**
     * Holds at most the max count of timestamps, oldest first.
     */
    private final List<Long> mErrorTimestamps = new LinkedList<>();
    private boolean mRuntimeErrorLimitExceeded;

    /**
     * Should be called once we receiver runtime error
     */
    public void onRuntimeError() {
        // Once the limit trips, errors are ignored until clear() resets the state.
        if (mRuntimeErrorLimitExceeded) {
            return;
        }

        // elapsedRealtime is monotonic, so wall-clock changes do not stretch or shrink the window.
        mErrorTimestamps.add(SystemClock.elapsedRealtime());
        int occurredErrorsCount = mErrorTimestamps.size();
        if (occurredErrorsCount < mMaxRuntimeErrorCount) {
            return;
        }
        // At the max, the list either trips or drops its oldest entry. With 5 errors and 20 s,
        // errors at 0,4,8,12,16 s span 16 s and trip. Errors at 0,6,12,18,24 s span 24 s, so the 0
        // s entry is dropped, and a sixth at 25 s spans 19 s and trips.
        if (occurredErrorsCount == mMaxRuntimeErrorCount) {
            long timeWindowMills = mErrorTimestamps.get(occurredErrorsCount - 1)
                    - mErrorTimestamps.get(0);
            if (timeWindowMills <= mErrorCountingDurationMills) {
                mRuntimeErrorLimitExceeded = true;
                mErrorTimestamps.clear();
            } else {
                mErrorTimestamps.remove(0);
            }
        }
    }

    public boolean isRuntimeErrorLimitExceeded() {
        return mRuntimeErrorLimitExceeded;
    }

    /**
     * Method resets internal state of counter
     */
    public void clear() {
        mRuntimeErrorLimitExceeded = false;
        mErrorTimestamps.clear();
    }
}
