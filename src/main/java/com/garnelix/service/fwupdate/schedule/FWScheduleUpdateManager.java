/*
 * Saves a scheduled firmware update in ServiceConfiguration under the "su-*" and "psu-period" keys
 * and registers it with FWScheduleJobService. setUpdateSchedule checks the requested date and
 * period, saves them, then calls scheduleUpdate, which cancels the registered job and rebuilds it
 * from storage; onStart takes the same path. When the saved date is too near or already past, the
 * missed date is reported, and for a periodic schedule the next occurrence is computed, saved over
 * the old entry and scheduled instead. The current time is read through the delegate, which also
 * receives the state updates.
 */
package com.garnelix.service.fwupdate.schedule;

import android.content.Context;
import android.util.Log;

import androidx.annotation.Nullable;

import com.garnelix.service.configuration.ServiceConfiguration;
import com.garnelix.service.fwupdate.FWUpdateServiceDelegate;
import com.garnelix.service.fwupdate.utils.CurrentTime;
import com.garnelix.service.fwupdate.utils.UpdateTimeUtil;
import com.garnelix.service.models.update.FWUpdateFlow;
import com.garnelix.service.models.update.FWUpdateGlobalState;
import com.garnelix.service.models.update.FWUpdateReturnCode;
import com.garnelix.service.models.update.ScheduledUpdateConfiguration;
import com.garnelix.service.utils.log.Logger;
import com.garnelix.service.utils.log.LoggerManager;

import java.util.Date;

public class FWScheduleUpdateManager implements FWScheduleConstants {

    private static final String TAG = "Logi_FWUPDS_" + FWScheduleUpdateManager.class.getSimpleName();
    private static final Logger LOGGER = LoggerManager.getDefault().getLogger(TAG);

    private final CurrentTime mCurrentTime;
    private final ServiceConfiguration mServiceConfiguration;
    private final FWUpdateServiceDelegate mUpdateListener;
    private final Context mContext;

    public FWScheduleUpdateManager(FWUpdateServiceDelegate serviceDelegate, ServiceConfiguration serviceConfiguration, Context context) {
        mServiceConfiguration = serviceConfiguration;
        mUpdateListener = serviceDelegate;
        // The delegate is also the clock, so every read of the current time goes through the
        // object that receives the state updates.
        mCurrentTime = serviceDelegate;
        mContext = context;
    }

    /**
     * Scheduling happens synchronously here, and the result is true whether or not a job was
     * registered.
     */
    public boolean onStart() {
        LOGGER.traceMethodCall();
        scheduleUpdate();
        return true;
    }

    private void scheduleUpdate() {
        LOGGER.traceMethodCall();
        // Cancelling first means that at most the job for the saved configuration stays
        // registered, and none stays when scheduling is disabled.
        FWScheduleJobService.cancelScheduledUpdate(mContext);

        ScheduledUpdateConfiguration conf = getSavedScheduleUpdateConfig();
        // A stored configuration with no date is how a disabled schedule is recorded.
        if (conf == null || conf.getDate() == null) {
            Log.d(TAG, "Scheduled update is disabled");
            return;
        }

        // timings
        long suTime = conf.getDate().getTime();
        long currentTime = mCurrentTime.getDate().getTime();

        // Counts as missed not only when the date has passed but also when less than
        // SU_MIN_DELAY_MILLIS remains. For example, with that delay written as D, a date D/2 ahead
        // of now is treated as missed.
        if (currentTime + FWScheduleConstants.SU_MIN_DELAY_MILLIS > suTime) {
            Log.d(TAG, "Update missed date");
            mUpdateListener.onStateUpdate(FWUpdateFlow.ScheduledNewVersionUpdating, FWUpdateGlobalState.ScheduleMissedDate);

            // Periodic Scheduled Update
            int psuPeriodMinutes = conf.getPeriodMinutes();
            // A missed schedule that is not periodic registers nothing and keeps its saved entry,
            // so each later onStart reports the missed date again.
            if (psuPeriodMinutes <= 0) {
                return;
            }
            // Overwrites the saved entry with the next occurrence, so a later onStart schedules
            // that occurrence as a normal future date.
            Date psuNextTime = computeAndSaveNextPsuTime(mServiceConfiguration,
                mCurrentTime,
                suTime,
                conf.getUpdateToVersion(),
                conf.getRetryWaitMinutes(),
                psuPeriodMinutes,
                conf.isIgnoreMeeting(),
                conf.isIgnoreUserActivity(),
                conf.isForced());
            // Registers the date returned by the computation, which is at least
            // SU_MIN_DELAY_MILLIS ahead, rather than re-reading the saved one.
            if (FWScheduleJobService.scheduleUpdate(mContext,
                    mCurrentTime,
                    psuNextTime,
                    conf.getUpdateToVersion(),
                    conf.getRetryWaitMinutes(),
                    psuPeriodMinutes,
                    conf.isIgnoreMeeting(),
                    conf.isIgnoreUserActivity(),
                    conf.isForced())) {
                Log.d(TAG, "Periodic Scheduled Update successfully scheduled");
            } else {
                Log.e(TAG, "Failed to schedule Periodic Scheduled Update");
            }
        } else if (FWScheduleJobService.scheduleUpdate(mContext,
                mCurrentTime,
                conf.getDate(),
                conf.getUpdateToVersion(),
                conf.getRetryWaitMinutes(),
                conf.getPeriodMinutes(),
                conf.isIgnoreMeeting(),
                conf.isIgnoreUserActivity(),
                conf.isForced())) {
            Log.d(TAG, "Update successfully scheduled");
            // ScheduleCreated is reported only on this path; rescheduling a periodic update after
            // a missed date reports only the missed date.
            mUpdateListener.onStateUpdate(FWUpdateFlow.ScheduledNewVersionUpdating, FWUpdateGlobalState.ScheduleCreated);
        } else {
            Log.e(TAG, "Failed to schedule FW Update");
        }
    }

    public FWUpdateReturnCode setUpdateSchedule(@Nullable ScheduledUpdateConfiguration conf) {
        LOGGER.traceMethodCall("conf", conf);
        if (conf != null && conf.getDate() != null) {
            long scheduleTime = conf.getDate().getTime();
            long currentTime = mCurrentTime.getDate().getTime();

            // A past date is checked first, so it yields PastDate; a future date too near yields
            // OutOfRange. A delay of exactly SU_MIN_DELAY_MILLIS is rejected here, while
            // scheduleUpdate treats it as still on time.
            if (currentTime > scheduleTime) {
                Log.w(TAG, "update schedule in past");
                return FWUpdateReturnCode.PastDate;
            }

            long scheduleDelayMillis = scheduleTime - currentTime;
            if (scheduleDelayMillis <= FWScheduleConstants.SU_MIN_DELAY_MILLIS) {
                Log.w(TAG, "update schedule is too early");
                return FWUpdateReturnCode.OutOfRange;
            }

            int pusPeriodMinutes = conf.getPeriodMinutes();
            // A period of zero or less means the schedule does not repeat and skips this check;
            // only a positive period shorter than the minimum is rejected.
            if (pusPeriodMinutes > 0 && pusPeriodMinutes < FWScheduleConstants.getPSUMinPeriodMinutes()) {
                Log.w(TAG, "schedule update period is too short");
                return FWUpdateReturnCode.OutOfRange;
            }
            // Must come before scheduleUpdate, which reads the configuration back from storage
            // instead of using conf.
            saveScheduleUpdateConfig(mServiceConfiguration, conf);
            scheduleUpdate();
        } else {
            Log.d(TAG, "Disabling update schedule");
            // Clearing storage and cancelling the job disables the schedule, and this path also
            // returns OK.
            saveScheduleUpdateConfig(mServiceConfiguration, null);
            FWScheduleJobService.cancelScheduledUpdate(mContext);
        }
        return FWUpdateReturnCode.OK;
    }

    /**
     * A null conf writes a null date and version, zero numbers and false flags, which
     * getSavedScheduleUpdateConfig reads back as a disabled schedule.
     */
    public static void saveScheduleUpdateConfig(ServiceConfiguration serviceConfiguration, @Nullable ScheduledUpdateConfiguration conf) {
        final Date scheduleTime = conf == null ? null : conf.getDate();
        final String updateToVersion = conf == null ? null : conf.getUpdateToVersion();
        final int retryWaitMinutes = conf == null ? 0 : conf.getRetryWaitMinutes();
        final int psuPeriod = conf == null ? 0 : conf.getPeriodMinutes();
        final boolean ignoreMeeting = conf != null && conf.isIgnoreMeeting();
        final boolean ignoreUserActivity = conf != null && conf.isIgnoreUserActivity();
        final boolean isForced = conf != null && conf.isForced();

        serviceConfiguration.setPropertyDate("su-time", scheduleTime);
        serviceConfiguration.setPropertyString("su-update-to-version", updateToVersion);
        serviceConfiguration.setPropertyInt("su-retry-wait-time", retryWaitMinutes);
        serviceConfiguration.setPropertyInt("psu-period", psuPeriod);
        serviceConfiguration.setPropertyBoolean("su-ignore-meeting", ignoreMeeting);
        serviceConfiguration.setPropertyBoolean("su-ignore-user-activity", ignoreUserActivity);
        serviceConfiguration.setPropertyBoolean("su-forced", isForced);
    }

    /**
     * Always builds a configuration, even when nothing was saved, so callers detect a disabled
     * schedule by its null date, not by a null result.
     */
    public ScheduledUpdateConfiguration getSavedScheduleUpdateConfig() {
        final Date scheduleTime = mServiceConfiguration.getPropertyDate("su-time");
        final String updateToVersion = mServiceConfiguration.getPropertyString("su-update-to-version", null);
        final int retryWaitMinutes = mServiceConfiguration.getPropertyInt("su-retry-wait-time", 0);
        final int psuPeriod = mServiceConfiguration.getPropertyInt("psu-period", 0);
        final boolean ignoreMeeting = mServiceConfiguration.getPropertyBoolean("su-ignore-meeting");
        final boolean ignoreUserActivity = mServiceConfiguration.getPropertyBoolean("su-ignore-user-activity");
        final boolean isForced = mServiceConfiguration.getPropertyBoolean("su-forced");

        return new ScheduledUpdateConfiguration.Builder()
                .setDate(scheduleTime)
                .setUpdateToVersion(updateToVersion)
                .setRetryWaitMinutes(retryWaitMinutes)
                .setPeriodMinutes(psuPeriod)
                .setIgnoreMeeting(ignoreMeeting)
                .setIgnoreUserActivity(ignoreUserActivity)
                .setForced(isForced)
                .build();
    }

    public void cancelScheduledJobs() {
        LOGGER.traceMethodCall();
        FWScheduleJobService.cancelScheduledUpdate(mContext);
    }

    /**
     * Saves the next periodic start as now plus the interval from UpdateTimeUtil, but returns a
     * date at least SU_MIN_DELAY_MILLIS ahead. With the delay as D and an interval of D/2, now +
     * D/2 is saved while now + D is returned, so the saved entry counts as missed on the next
     * scheduleUpdate and is computed again.
     */
    static Date computeAndSaveNextPsuTime(ServiceConfiguration serviceConfiguration, CurrentTime currentTime,
                                          long scheduleTime,
                                          @Nullable String updateToVersion,
                                          int retryWaitMinutes,
                                          int psuPeriodMinutes,
                                          boolean ignoreMeeting,
                                          boolean ignoreUserActivity,
                                          boolean isForced) {
        // Reading the time once keeps the saved and returned dates equal whenever the interval is
        // at least SU_MIN_DELAY_MILLIS.
        long currentTimeMillis = currentTime.getDate().getTime();
        long timeToPsuMillis = UpdateTimeUtil.computeMillisToNextPeriodicStart(currentTime, psuPeriodMinutes, scheduleTime);

        ScheduledUpdateConfiguration psuConf = new ScheduledUpdateConfiguration.Builder()
                .setDate(new Date(currentTimeMillis + timeToPsuMillis))
                .setUpdateToVersion(updateToVersion)
                .setRetryWaitMinutes(retryWaitMinutes)
                .setPeriodMinutes(psuPeriodMinutes)
                .setIgnoreMeeting(ignoreMeeting)
                .setIgnoreUserActivity(ignoreUserActivity)
                .setForced(isForced)
                .build();

        saveScheduleUpdateConfig(serviceConfiguration, psuConf);
        return new Date(currentTimeMillis + Math.max(timeToPsuMillis, FWScheduleConstants.SU_MIN_DELAY_MILLIS));
    }

}
