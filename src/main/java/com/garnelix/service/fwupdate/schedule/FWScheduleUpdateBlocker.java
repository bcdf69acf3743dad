/*
 * Decides whether a firmware update may start now, based on whether a meeting is active, whether
 * the user was recently active and, if asked, whether a connection is available. It also retries a
 * postponed update on its own single-thread scheduled executor. postponeUpdate stores its
 * arguments, resets the retry counter and runs startPostponedUpdateIfPossible at a fixed rate;
 * each run either starts the update through the delegate or counts one failed attempt, and the
 * schedule is discarded at DEFAULT_RETRY_LIMIT. All shared fields are guarded by the instance
 * monitor, which the scheduled task also takes, and a generation counter that
 * cancelPostponedUpdate raises makes tasks from a replaced schedule do nothing.
 */
package com.garnelix.service.fwupdate.schedule;

import android.content.Context;
import android.net.ConnectivityManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.android.internal.util.Preconditions;
import com.garnelix.service.configuration.ServiceConfiguration;
import com.garnelix.service.fwupdate.FWUpdateServiceDelegate;
import com.garnelix.service.fwupdate.analytics.FWUpdateAnalytics;
import com.garnelix.service.models.update.FWUpdateFlow;
import com.garnelix.service.models.update.FWUpdateGlobalState;
import com.garnelix.service.models.update.FWUpdateReturnCode;
import com.garnelix.service.utils.ConnectivityUtils;
import com.garnelix.service.utils.ServiceUtils;
import com.garnelix.service.utils.log.Logger;
import com.garnelix.service.utils.log.LoggerManager;

import java.util.Calendar;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Component that checks whether update is currently possible or not.
 * Postponed update (when operation is blocked) is also performed here.
 */
public class FWScheduleUpdateBlocker {

    private static final String TAG = "Logi_FWUPDS_" + FWScheduleUpdateBlocker.class.getSimpleName();
    private static final Logger LOGGER = LoggerManager.getDefault().getLogger(TAG);
    /**
     * Minutes used when the configuration has no "user-activity-wait-time"; through
     * mUserActivityWaitMillis this is also the retry interval whenever retryWaitMinutes is zero or
     * negative.
     */
    private static final int DEFAULT_WAIT_MINUTES = 3;
    /**
     * Number of consecutive runs that do not start the update, blocked or refused alike, after
     * which the schedule is discarded.
     */
    private static final int DEFAULT_RETRY_LIMIT = 5;

    @NonNull private final FWUpdateServiceDelegate mFwServiceDelegate;
    @NonNull private final ConnectivityManager mConnectivityManager;
    @NonNull private final FWUpdateAnalytics mAnalyticsManager;
    /**
     * Has a single thread, so two postponed checks never run at the same time.
     */
    private final ScheduledExecutorService mPostponedCheckExecutor;
    /**
     * Length of the window after the last user activity during which the user counts as active; it
     * doubles as the fallback retry interval.
     */
    private final long mUserActivityWaitMillis;
    private boolean mIsMeetingActive;
    /**
     * Wall-clock millis of the last recorded activity; it stays 0 until updateUserActivityTime
     * runs, which makes the user count as inactive.
     */
    private long mLastUserActivityTime;

    /**
     * Periodic task of the current schedule, or null when none is set; it stays set but cancelled
     * after the task stops itself.
     */
    @Nullable private ScheduledFuture<?> mPostponeFuture;
    @Nullable private String mUpdateToVersion;

    /**
     * These six fields keep the arguments of the last postponeUpdate call so that setMeetingActive
     * can restart the schedule with them.
     */
    private boolean mIgnoreMeeting;
    private boolean mIgnoreUserActivity;
    private boolean mCheckConnectivity;
    private boolean mForced;
    private int mRetryCounter;
    private long mRetryWaitMinutes;
    /**
     * Raised on each cancellation that drops a future; a task runs its check only while its
     * captured value still equals this field.
     */
    private int mScheduleGeneration;

    public FWScheduleUpdateBlocker(@NonNull FWUpdateServiceDelegate fwServiceDelegate,
            @NonNull ServiceConfiguration serviceConfiguration,
            @NonNull Context context,
            @NonNull FWUpdateAnalytics analyticsManager) {
        // A null context yields a null manager, which the other constructor's precondition
        // rejects. The configured minutes are turned into millis, so the default of 3 gives
        // 180000.
        this(fwServiceDelegate, context != null ? (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE) : null,
            TimeUnit.MINUTES.toMillis(serviceConfiguration.getPropertyInt("user-activity-wait-time", DEFAULT_WAIT_MINUTES)),
            analyticsManager);
    }

    @VisibleForTesting
    FWScheduleUpdateBlocker(@NonNull FWUpdateServiceDelegate fwServiceDelegate,
            @NonNull ConnectivityManager connectivityManager,
            long defaultWaitMillis,
            @NonNull FWUpdateAnalytics analyticsManager) {
        Preconditions.checkNotNull(fwServiceDelegate, "fwServiceDelegate");
        Preconditions.checkNotNull(connectivityManager, "connectivityManager");
        Preconditions.checkNotNull(analyticsManager, "analyticsManager");

        mPostponedCheckExecutor = Executors.newSingleThreadScheduledExecutor();
        mFwServiceDelegate = fwServiceDelegate;
        mConnectivityManager = connectivityManager;
        mUserActivityWaitMillis = defaultWaitMillis;
        mAnalyticsManager = analyticsManager;
    }

    public synchronized void setMeetingActive(boolean isActive) {
        LOGGER.traceMethodCall("isActive", isActive);
        mIsMeetingActive = isActive;
        // Ending a meeting restarts the schedule with the stored arguments: the retry counter goes
        // back to 0 and the first check is one full interval from now. This runs only while a
        // future is set and has not been cancelled, since the task cancels it once the update has
        // started or the schedule is discarded.
        if (!isActive && mPostponeFuture != null && !mPostponeFuture.isCancelled()) {
            postponeUpdate(mIgnoreMeeting, mIgnoreUserActivity, mCheckConnectivity, mUpdateToVersion, mForced, mRetryWaitMinutes);
        }
    }

    public synchronized boolean isMeetingActive() {
        return mIsMeetingActive;
    }

    public synchronized void updateUserActivityTime() {
        LOGGER.traceMethodCall();
        this.mLastUserActivityTime = Calendar.getInstance().getTimeInMillis();
    }

    public synchronized boolean isActiveUser() {
        // Uses the absolute difference, so an activity time later than now (a clock set back) also
        // counts as recent when within the window. For example, with a window of 180000 and
        // activity 60000 ms ago, the user is active.
        return Math.abs(Calendar.getInstance().getTimeInMillis() - this.mLastUserActivityTime) < mUserActivityWaitMillis;
    }

    public synchronized void postponeUpdate(boolean ignoreMeeting, boolean ignoreUserActivity, boolean checkConnectivity, @Nullable String updateToVersion, boolean forced, long retryWaitMinutes) {
        LOGGER.traceMethodCall("ignoreMeeting", ignoreMeeting, "ignoreUserActivity", ignoreUserActivity, "checkConnectivity", checkConnectivity,
            "updateToVersion", updateToVersion, "forced", forced, "retryWaitMinutes", retryWaitMinutes);
        // Drops the previous task and raises the generation, so a run of the old schedule that is
        // waiting on the monitor skips its check.
        cancelPostponedUpdate();
        mIgnoreMeeting = ignoreMeeting;
        mIgnoreUserActivity = ignoreUserActivity;
        mCheckConnectivity = checkConnectivity;
        mUpdateToVersion = updateToVersion;
        mForced = forced;
        mRetryCounter = 0;
        mRetryWaitMinutes = retryWaitMinutes;

        // For example, retryWaitMinutes 10 gives 600000 ms, and 0 falls back to
        // mUserActivityWaitMillis. The first check comes one full interval after scheduling, not
        // at once.
        long retryWaitMillis = mRetryWaitMinutes > 0 ? TimeUnit.MINUTES.toMillis(mRetryWaitMinutes) : mUserActivityWaitMillis;
        final int generation = mScheduleGeneration;
        mPostponeFuture = mPostponedCheckExecutor.scheduleAtFixedRate(
            () -> {
                // The generation is compared under the same monitor that cancelPostponedUpdate
                // holds, so a cancellation that won the lock first is always seen.
                synchronized (FWScheduleUpdateBlocker.this) {
                    if (generation == mScheduleGeneration) {
                        startPostponedUpdateIfPossible(ignoreMeeting, ignoreUserActivity, checkConnectivity, updateToVersion, forced);
                    }
                }
            },
            retryWaitMillis,
            retryWaitMillis,
            TimeUnit.MILLISECONDS);
    }

    protected synchronized void startPostponedUpdateIfPossible(boolean ignoreMeeting, boolean ignoreUserActivity, boolean checkConnectivity, @Nullable String updateToVersion, boolean forced) {
        LOGGER.traceMethodCall("ignoreMeeting", ignoreMeeting, "ignoreUserActivity", ignoreUserActivity, "checkConnectivity", checkConnectivity, "updateToVersion", updateToVersion, "forced", forced, "retryCounter", mRetryCounter);
        // A blocked check and a delegate refusal both advance the same retry counter below.
        FWUpdateReturnCode updatePossibility = checkUpdatePossibility(ignoreMeeting, ignoreUserActivity, checkConnectivity);
        FWUpdateReturnCode code;
        if (updatePossibility == FWUpdateReturnCode.OK) {
            // The delegate cancels any postponed update before it starts one: this task is kept out
            // of its reach, so that it neither cancels (and interrupts) itself nor loses its count.
            final ScheduledFuture<?> postponeFuture = mPostponeFuture;
            final int retryCounter = mRetryCounter;
            mPostponeFuture = null;
            // An empty target version means updating to whatever updateNow chooses; otherwise the
            // stored version is requested together with the forced flag.
            if (ServiceUtils.isStringEmpty(updateToVersion)) {
                code = mFwServiceDelegate.updateNow(ignoreMeeting, ignoreUserActivity, true);
            } else {
                code = mFwServiceDelegate.updateTo(updateToVersion, forced, ignoreMeeting, ignoreUserActivity, true);
            }
            // Restoring both values after the delegate returns lets the outcome below count
            // against, and cancel, this schedule.
            mPostponeFuture = postponeFuture;
            mRetryCounter = retryCounter;
            if (code != FWUpdateReturnCode.OK) {
                Log.e(TAG, "Postponed update not started: code=" + code);
                // The counter is raised before the comparison, so with a limit of 5 the fifth
                // non-starting run in a row discards the schedule.
                mRetryCounter++;
                if (mRetryCounter >= DEFAULT_RETRY_LIMIT) {
                    Log.e(TAG, "Cannot start postponed update: last code=" + code);
                    // The task cancels itself here, so it passes false to avoid interrupting its
                    // own thread; the future stays set, and its cancelled state keeps
                    // setMeetingActive from restarting it.
                    mPostponeFuture.cancel(false);
                    mAnalyticsManager.sendScheduledUpdateFailed(code.name());
                    mFwServiceDelegate.onStateUpdate(FWUpdateFlow.ScheduledNewVersionUpdating, FWUpdateGlobalState.ScheduleDiscarded);
                    return;
                }
                Log.d(TAG, "Next postponed update attempt is expected");
                mFwServiceDelegate.onStateUpdate(FWUpdateFlow.ScheduledNewVersionUpdating, FWUpdateGlobalState.SchedulePostponed);
            } else {
                Log.d(TAG, "Postponed update has been started");
                // A started update ends the periodic checks; the cancelled future left in the
                // field stops a meeting end from scheduling another round.
                mPostponeFuture.cancel(false);
                mFwServiceDelegate.onStateUpdate(FWUpdateFlow.ScheduledNewVersionUpdating, FWUpdateGlobalState.ScheduleStarted);
            }

        } else {
            Log.d(TAG, "Update is blocked");
            // A blocked attempt sends no state update of its own; only the discard at the limit is
            // reported.
            mRetryCounter++;
            if (mRetryCounter >= DEFAULT_RETRY_LIMIT) {
                Log.e(TAG, "Cannot start postponed update");
                mPostponeFuture.cancel(false);
                mAnalyticsManager.sendScheduledUpdateFailed(updatePossibility.name());
                mFwServiceDelegate.onStateUpdate(FWUpdateFlow.ScheduledNewVersionUpdating, FWUpdateGlobalState.ScheduleDiscarded);
            }
        }
    }

    /**
     * Runs under the caller's monitor, so the synchronized getters it calls re-enter the lock. The
     * checks run in a fixed order, meeting, then user activity, then connectivity, and the first
     * block found is returned.
     */
    private FWUpdateReturnCode checkUpdatePossibility(boolean ignoreMeeting, boolean ignoreUserActivity, boolean checkConnectivity) {
        if (isMeetingActive() && !ignoreMeeting) {
            Log.d(TAG, "isPossibleUpdate: Meeting is active");
            return FWUpdateReturnCode.BlockedByMeeting;

        } else if (isActiveUser() && !ignoreUserActivity) {
            Log.d(TAG, "isPossibleUpdate: User is active");
            return FWUpdateReturnCode.BlockedByUserActivity;
        } else if (checkConnectivity && ! ConnectivityUtils.isConnectionAvailable(mConnectivityManager)) {
            Log.d(TAG, "isPossibleUpdate: No Internet");
            return FWUpdateReturnCode.NoInternet;
        }
        Log.d(TAG, "isPossibleUpdate: Update is possible");
        return FWUpdateReturnCode.OK;
    }

    public synchronized void cancelPostponedUpdate() {
        LOGGER.traceMethodCall();
        if (mPostponeFuture != null) {
            // Passing true may interrupt a run in progress, unlike the self-cancellation in the
            // task.
            mPostponeFuture.cancel(true);
            mPostponeFuture = null;
            mScheduleGeneration++;
        }
        // Reset even when no future was set; this is why the task saves and restores the counter
        // around its delegate call.
        mRetryCounter = 0;
    }
}
