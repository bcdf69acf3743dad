/*
 * Runs the firmware jobs for JobScheduler and offers static helpers that book or cancel them by
 * fixed job id. Periodic checks are plain periodic jobs; a scheduled update is a one-shot job
 * whose options travel in a PersistableBundle written by scheduleUpdate and read back in
 * onStartJob. Each run binds a new FWUpdateServiceManager and forwards to it by job id. A periodic
 * scheduled update also computes and books its next run before updating, so the chain continues.
 */
package com.garnelix.service.fwupdate.schedule;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.PersistableBundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garnelix.service.configuration.ServiceConfiguration;
import com.garnelix.service.fwupdate.FWUpdateServiceManager;
import com.garnelix.service.fwupdate.utils.CurrentTime;
import com.garnelix.service.utils.log.Logger;
import com.garnelix.service.utils.log.LoggerManager;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class FWScheduleJobService extends JobService
{
    private static final String TAG = "Logi_FWUPDS_" + FWScheduleJobService.class.getSimpleName();
    private static final Logger LOGGER = LoggerManager.getDefault().getLogger(TAG);

    /**
     * Each job kind has its own id, and scheduling by id replaces any earlier job of that kind.
     */
    private static final int PERIODIC_VERSION_CHECK_JOB_ID = 1001;
    private static final int PERIODIC_DISASTER_CHECK_JOB_ID = 1002;
    private static final int PERIODIC_ROUTINE_CHECK_JOB_ID = 1003;
    private static final int SCHEDULED_UPDATE_JOB_ID = 1004;

    /**
     * These keys must match between scheduleUpdate, which writes them, and onStartJob, which reads
     * them.
     */
    private static final String PERSIST_BUNDLE_UPDATE_TO_VERSION_KEY = "update_to_version";
    private static final String PERSIST_BUNDLE_FORCED = "forced";
    private static final String PERSIST_BUNDLE_RETRY_WAIT_MINUTES_KEY = "retry_wait";
    private static final String PERSIST_BUNDLE_PERIOD_MINUTES_KEY = "period";
    private static final String PERSIST_BUNDLE_IGNORE_MEETING_KEY = "ignore_meeting";
    private static final String PERSIST_BUNDLE_IGNORE_USER_ACTIVITY_KEY = "ignore_user_activity";

    private static final ServiceConfiguration SERVICE_CONFIGURATION = FWUpdateServiceManager.getServiceConfiguration();


    @Override
    public boolean onStartJob(JobParameters params)
    {
        LOGGER.traceMethodCall("jobId", params.getJobId());

        // Return false to treat the job as complete. The job manager will handle wakelocks for you.

        FWUpdateServiceManager updateService = new FWUpdateServiceManager();
        // A failed bind ends the job with false, so this run does nothing; periodic jobs still
        // come back at their next interval.
        if (!updateService.bind())
        {
            Log.e(TAG, "Cannot bind Firmware Update Service");
            return false;
        }

        // An id not listed below does nothing, and the job ends.
        switch (params.getJobId())
        {
            case PERIODIC_VERSION_CHECK_JOB_ID:
            {
                updateService.startPeriodicVersionCheck();
                break;
            }
            case SCHEDULED_UPDATE_JOB_ID:
            {
                // A null su-time sends the run down the one-off branch below.
                Date psuLastUpdateTime = SERVICE_CONFIGURATION.getPropertyDate("su-time");

                PersistableBundle persistBundle = params.getExtras();
                // Missing keys read as 0, false or null, so a bundle without a period is treated
                // as a one-off update.
                int retryWaitMinutes = persistBundle.getInt(PERSIST_BUNDLE_RETRY_WAIT_MINUTES_KEY);
                int periodMinutes = persistBundle.getInt(PERSIST_BUNDLE_PERIOD_MINUTES_KEY);
                boolean ignoreMeeting = persistBundle.getBoolean(PERSIST_BUNDLE_IGNORE_MEETING_KEY);
                boolean ignoreUserActivity = persistBundle.getBoolean(PERSIST_BUNDLE_IGNORE_USER_ACTIVITY_KEY);
                String updateToVersion = persistBundle.getString(PERSIST_BUNDLE_UPDATE_TO_VERSION_KEY);
                boolean forced = persistBundle.getBoolean(PERSIST_BUNDLE_FORCED);

                // A positive period together with a stored su-time makes the update periodic. The
                // next time is computed from su-time and the current clock, then booked before the
                // update itself runs, so the next run is already queued when the update starts.
                if (periodMinutes > 0 && psuLastUpdateTime != null) // Periodic Scheduled Update
                {
                    CurrentTime currentTime = () -> Calendar.getInstance().getTime();
                    Date psuNextTime = FWScheduleUpdateManager.computeAndSaveNextPsuTime(SERVICE_CONFIGURATION,
                        currentTime, psuLastUpdateTime.getTime(), updateToVersion, retryWaitMinutes, periodMinutes,
                        ignoreMeeting, ignoreUserActivity, forced);

                    if (scheduleUpdate(getApplicationContext(), currentTime, psuNextTime, updateToVersion,
                        retryWaitMinutes, periodMinutes, ignoreMeeting, ignoreUserActivity, forced))
                        Log.d(TAG, "Periodic Scheduled Update successfully re-scheduled");
                    else
                        Log.e(TAG, "Failed to re-schedule Periodic Scheduled Update");

                    updateService.updateNowOrPostpone(ignoreMeeting, ignoreUserActivity, updateToVersion, forced,
                        retryWaitMinutes);
                }
                else  // Normal Scheduled Update
                    updateService.updateNowOrPostpone(ignoreMeeting, ignoreUserActivity, updateToVersion, forced,
                        retryWaitMinutes);

                break;
            }
            case PERIODIC_DISASTER_CHECK_JOB_ID:
                updateService.startPeriodicDisasterCheck();
                break;
            case PERIODIC_ROUTINE_CHECK_JOB_ID:
                updateService.startPeriodicRoutineCheck();
                break;
        }

        return false;
    }


    @Override
    public boolean onStopJob(JobParameters params)
    {
        LOGGER.traceMethodCall("jobId", params.getJobId());

        // Return false to drop the job instead of asking for it to be rescheduled.
        return false;
    }


    /**
     * Cancels any job with the same id, then books a periodic job whose interval is the period in
     * milliseconds; for example, 183 minutes gives 10,980,000 ms. Returns false only when no
     * JobScheduler is found.
     */
    private static boolean schedulePeriodicJob(Context context, int periodMinutes, int jobId)
    {
        JobScheduler jobScheduler = ((JobScheduler)context.getSystemService(JobScheduler.class));
        if (jobScheduler == null)
        {
            Log.e(TAG, "Cannot find JobScheduler");
            return false;
        }

        jobScheduler.cancel(jobId);

        long minimumLatencyMillis = TimeUnit.MINUTES.toMillis(periodMinutes);

        ComponentName serviceComponent = new ComponentName(context, FWScheduleJobService.class);
        JobInfo.Builder builder = new JobInfo.Builder(jobId, serviceComponent);
        builder.setPeriodic(minimumLatencyMillis);
        jobScheduler.schedule(builder.build());
        return true;
    }


    /**
     * Cancelling an id with no job has no effect; a missing JobScheduler is only logged.
     */
    private static void cancelJob(Context context, int jobId)
    {
        JobScheduler jobScheduler = ((JobScheduler)context.getSystemService(JobScheduler.class));
        if (jobScheduler == null)
        {
            Log.e(TAG, "Cannot find JobScheduler");
            return;
        }

        jobScheduler.cancel(jobId);
    }


    /**
     * Books or replaces the version check job at the given period.
     */
    public static boolean schedulePeriodicVersionCheck(Context context, int periodMinutes)
    {
        LOGGER.traceMethodCall("periodMinutes", periodMinutes);

        return schedulePeriodicJob(context, periodMinutes, PERIODIC_VERSION_CHECK_JOB_ID);
    }


    public static void cancelScheduledPeriodicVersionCheck(Context context)
    {
        LOGGER.traceMethodCall();

        cancelJob(context, PERIODIC_VERSION_CHECK_JOB_ID);
    }


    /**
     * Books or replaces the disaster check job; the caller has already added the dispersal delay.
     */
    public static boolean schedulePeriodicDisasterCheck(Context context, int periodMinutes)
    {
        LOGGER.traceMethodCall("periodMinutes", periodMinutes);

        return schedulePeriodicJob(context, periodMinutes, PERIODIC_DISASTER_CHECK_JOB_ID);
    }


    public static void cancelScheduledPeriodicDisasterCheck(Context context)
    {
        LOGGER.traceMethodCall();

        cancelJob(context, PERIODIC_DISASTER_CHECK_JOB_ID);
    }


    /**
     * Books or replaces the routine check job at the given period.
     */
    public static boolean schedulePeriodicRoutineCheck(Context context, int periodMinutes)
    {
        LOGGER.traceMethodCall("periodMinutes", periodMinutes);

        return schedulePeriodicJob(context, periodMinutes, PERIODIC_ROUTINE_CHECK_JOB_ID);
    }


    public static void cancelScheduledPeriodicRoutineCheck(Context context)
    {
        LOGGER.traceMethodCall();

        cancelJob(context, PERIODIC_ROUTINE_CHECK_JOB_ID);
    }


    /**
     * Books the one-shot update job and replaces any earlier one. The delay is updateTime minus
     * the injected current time, so an updateTime 30 minutes ahead gives 1,800,000 ms. All options
     * go into persisted extras so that onStartJob can rebuild the same call and, for a positive
     * psuPeriodMinutes, book the following run. Returns false only when no JobScheduler is found.
     */
    public static boolean scheduleUpdate(Context context, @NonNull CurrentTime currentTime, @NonNull Date updateTime,
                                         @Nullable String updateToVersion, int retryWaitMinutes, int psuPeriodMinutes,
                                         boolean ignoreMeeting, boolean ignoreUserActivity, boolean forced)
    {
        LOGGER.traceMethodCall("updateTime", updateTime, "updateToVersion", updateToVersion,
            "retryWaitMinutes", retryWaitMinutes, "psuPeriodMinutes", psuPeriodMinutes,
            "ignoreMeeting", ignoreMeeting, "ignoreUserActivity", ignoreUserActivity, "forced", forced);

        JobScheduler jobScheduler = ((JobScheduler)context.getSystemService(JobScheduler.class));
        if (jobScheduler == null)
        {
            Log.e(TAG, "Cannot find JobScheduler");
            return false;
        }

        // cancel any other update scheduled
        jobScheduler.cancel(SCHEDULED_UPDATE_JOB_ID);

        ComponentName serviceComponent = new ComponentName(context, FWScheduleJobService.class);
        JobInfo.Builder builder = new JobInfo.Builder(SCHEDULED_UPDATE_JOB_ID, serviceComponent);

        // set job minimum latency
        long currentTimeMillis = currentTime.getDate().getTime();
        long minimumLatencyMillis = updateTime.getTime() - currentTimeMillis;
        builder.setMinimumLatency(minimumLatencyMillis);

        // set job extras
        PersistableBundle persistBundle = new PersistableBundle();
        persistBundle.putInt(PERSIST_BUNDLE_RETRY_WAIT_MINUTES_KEY, retryWaitMinutes);
        persistBundle.putInt(PERSIST_BUNDLE_PERIOD_MINUTES_KEY, psuPeriodMinutes);
        persistBundle.putBoolean(PERSIST_BUNDLE_IGNORE_MEETING_KEY, ignoreMeeting);
        persistBundle.putBoolean(PERSIST_BUNDLE_IGNORE_USER_ACTIVITY_KEY, ignoreUserActivity);
        persistBundle.putString(PERSIST_BUNDLE_UPDATE_TO_VERSION_KEY, updateToVersion);
        persistBundle.putBoolean(PERSIST_BUNDLE_FORCED, forced);
        builder.setExtras(persistBundle);

        // schedule job
        jobScheduler.schedule(builder.build());

        return true;
    }


    /**
     * Removes a pending update job; the periodic checks stay booked.
     */
    public static void cancelScheduledUpdate(Context context)
    {
        LOGGER.traceMethodCall();

        cancelJob(context, SCHEDULED_UPDATE_JOB_ID);
    }
}
