/*
 * Measures how long reframing (RS) runs during one mainstream session against the whole session,
 * and sends both durations and the percentage when the mainstream stops. A PTZ change pauses the
 * RS clock, and the next home-button press resumes it. Completed RS intervals are added into
 * mLastDurationMillis. The timestamps and the total are cleared with getAndSet(0) as they are
 * read, so each session starts from zero.
 */
package com.garnelix.service.aicvservice.analytics;

import androidx.annotation.NonNull;

import com.garnelix.service.utils.analytics.AnalyticsEvent;
import com.garnelix.service.utils.analytics.AnalyticsManager;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class ContinuousReframingTrackerState implements AicvTrackerState{
    /**
     * This flag changes only on a real start or stop, and that keeps each session counted once.
     */
    private final AtomicBoolean mIsMainstreamStarted = new AtomicBoolean(false);

    /**
     * True while the RS clock is paused by a PTZ change and not yet resumed by a home-button
     * press.
     */
    private final AtomicBoolean mIsPtzValuesChanged = new AtomicBoolean(false);

    @NonNull
    private final AnalyticsManager mManager;
    @NonNull
    private final ElapsedTimestampProvider mElapsedTimestampProvider;
    /**
     * RS time in milliseconds added from intervals that ended on pause or stop.
     */
    private final AtomicLong mLastDurationMillis = new AtomicLong(0);
    private final AtomicLong mMainstreamStartedTimestampMillis = new AtomicLong(0);
    private final AtomicLong mRsStartedTimestampMillis = new AtomicLong(0);

    public ContinuousReframingTrackerState(@NonNull final AnalyticsManager manager,
                                           @NonNull final ElapsedTimestampProvider elapsedTimestampProvider) {
        this.mManager = manager;
        this.mElapsedTimestampProvider = elapsedTimestampProvider;
    }

    @Override
    public synchronized void onMainStreamStateChanged(boolean isStarted) {
        // The compareAndSet ignores a repeated start or stop. For example, two stops in a row send
        // only one duration event.
        if (!mIsMainstreamStarted.compareAndSet(!isStarted, isStarted))
            return;

        if (isStarted) {
            onRsStarted();
        } else {
            onRsStopped();
        }
    }

    /**
     * RS and mainstream clocks start at the same instant, unless RS is paused, in which case the
     * RS clock starts at the next home-button press.
     */
    private void onRsStarted() {
        long currentTimeMillis = mElapsedTimestampProvider.now();
        if (!mIsPtzValuesChanged.get()) {
            mRsStartedTimestampMillis.set(currentTimeMillis);
        }
        mMainstreamStartedTimestampMillis.set(currentTimeMillis);
    }

    private void onRsPaused() {
        // The interval from the last RS start to now is added to the total, and the start is
        // cleared.
        mLastDurationMillis.addAndGet(
                mElapsedTimestampProvider.now() - mRsStartedTimestampMillis.getAndSet(0));
    }

    private void onRsResumed() {
        mRsStartedTimestampMillis.set(mElapsedTimestampProvider.now());
    }

    private void onRsStopped() {
        // While paused, the running interval was already added at pause time, so only a running
        // clock adds time here.
        if (!mIsPtzValuesChanged.get()) {
            mLastDurationMillis.addAndGet(
                    mElapsedTimestampProvider.now() - mRsStartedTimestampMillis.getAndSet(0));
        }

        long rsActiveDurationMillis = mLastDurationMillis.getAndSet(0);
        long mainstreamActiveDurationMillis = mElapsedTimestampProvider.now()
                - mMainstreamStartedTimestampMillis.getAndSet(0);
        // For example, 30000 ms of RS in a 90000 ms mainstream gives 33.33, which the int cast
        // truncates to 33.
        int rsActivePercentage =
                (int)(((double)rsActiveDurationMillis / mainstreamActiveDurationMillis) * 100);

        mManager.sendMessage(
                new AnalyticsEvent.Builder(AicvEventType.AICV_CONTINUOUS_REFRAME_DURATION)
                        .addParam(AicvEventParam.RS_ON_DURATION_MSEC, rsActiveDurationMillis)
                        .addParam(AicvEventParam.MAINSTREAM_ON_DURATION_MSEC,
                                mainstreamActiveDurationMillis)
                        .addParam(AicvEventParam.RS_ON_DURATION_PERCENTAGE, rsActivePercentage)
                        .build());
    }

    @Override
    public synchronized void onHomeButtonPressed() {
        // Resume only if the Ptz had been changed
        if (!mIsPtzValuesChanged.compareAndSet(true, false))
            return;

        // With the mainstream off, only the flag is cleared, and the next start sets the RS clock.
        if (mIsMainstreamStarted.get()) {
            onRsResumed();
        }
    }

    @Override
    public synchronized void onPaused() {
        // Pause only if the Ptz was not yet changed
        if (!mIsPtzValuesChanged.compareAndSet(false, true))
            return;

        // A pause while the mainstream is off only sets the flag, so the next start leaves the RS
        // clock unset.
        if (mIsMainstreamStarted.get()) {
            onRsPaused();
        }
    }
}
