/*
 * Keeps three periodic firmware jobs in step with one saved period: a version check, a disaster
 * check and a routine check, the last two only when the recovery helper reports that recovery is
 * possible. Each scheduling step cancels the old job before it may book a new one, so a change of
 * period or of recovery support replaces stale jobs. The job service calls back into the start
 * methods, which run the actual check through the service delegate. A version check with no
 * network parks a single static network callback that repeats the check once a default network
 * appears.
 */
package com.garnelix.service.fwupdate.schedule;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.garnelix.service.configuration.ServiceConfiguration;
import com.garnelix.service.fwupdate.FWUpdateServiceDelegate;
import com.garnelix.service.fwupdate.utils.FWRecoveryUtil;
import com.garnelix.service.models.update.FWUpdateReturnCode;
import com.garnelix.service.utils.ConnectivityUtils;
import com.garnelix.service.utils.log.Logger;
import com.garnelix.service.utils.log.LoggerManager;

public class FWPeriodicCheckManager implements FWScheduleConstants
{
    private static final String TAG = "Logi_FWUPDS_" + FWPeriodicCheckManager.class.getSimpleName();
    private static final Logger LOGGER = LoggerManager.getDefault().getLogger(TAG);

    private final @NonNull Context mContext;
    private final @NonNull ServiceConfiguration mServiceConfiguration;
    private final @NonNull FWUpdateServiceDelegate mServiceDelegate;
    private final @NonNull FWRecoveryUtil mRecoveryUtil;

    // The one pending retry callback, shared so a new instance replaces the older one.
    private static ConnectivityManager.NetworkCallback sNetworkCallback;


    /**
     * Uses the default recovery helper; the package-private constructor below lets tests pass
     * their own.
     */
    public FWPeriodicCheckManager(@NonNull FWUpdateServiceDelegate serviceDelegate,
        @NonNull ServiceConfiguration serviceConfiguration, @NonNull Context context)
    {
        this(serviceDelegate, serviceConfiguration, FWRecoveryUtil.DEFAULT_IMPL, context);
    }

    @VisibleForTesting
    FWPeriodicCheckManager(@NonNull FWUpdateServiceDelegate serviceDelegate,
        @NonNull ServiceConfiguration serviceConfiguration, @NonNull FWRecoveryUtil recoveryUtil, @NonNull Context context)
    {
        mServiceConfiguration = serviceConfiguration;
        mServiceDelegate = serviceDelegate;
        mRecoveryUtil = recoveryUtil;
        mContext = context;
    }

    /**
     * Reschedules all three jobs from the saved period, then runs a version check at once instead
     * of waiting a full period; that result is dropped and true is returned in every case.
     */
    public boolean onStart()
    {
        LOGGER.traceMethodCall();

        schedulePeriodicVersionCheck();
        schedulePeriodicDisasterCheck();
        schedulePeriodicRoutineCheck();

        startPeriodicVersionCheck();
        return true;
    }


    /**
     * Accepts zero, which later maps to the default period, and negative values, which switch the
     * version check off while the other two checks fall back to their maximum. Only a positive
     * value below the minimum is rejected, and then nothing is saved or rescheduled. Example with
     * a minimum of 180: 60 gives OutOfRange, while 240 is saved and the three jobs are rebuilt.
     */
    public FWUpdateReturnCode setPeriodicCheckPeriod(int mins)
    {
        LOGGER.traceMethodCall("mins", mins);

        if (mins > 0 && mins < PVC_MIN_PERIOD_MINUTES)
        {
            Log.w(TAG, "The minimal period of PVC is " + PVC_MIN_PERIOD_MINUTES + " minutes. Provided value " +
                mins + " minutes is less than the minimal allowed.");
            return FWUpdateReturnCode.OutOfRange;
        }

        savePeriodicCheckPeriod(mins);

        schedulePeriodicVersionCheck();
        schedulePeriodicDisasterCheck();
        schedulePeriodicRoutineCheck();

        return FWUpdateReturnCode.OK;
    }


    private void schedulePeriodicVersionCheck()
    {
        // Cancel first so that a negative period leaves no version job behind.
        FWScheduleJobService.cancelScheduledPeriodicVersionCheck(mContext);

        int period = getSavedPeriodicCheckPeriod();
        if (period < 0)
            return; // periodic version check is switched off

        if (period == 0)
            period = PVC_DEFAULT_PERIOD_MINUTES;

        FWScheduleJobService.schedulePeriodicVersionCheck(mContext, period);
    }


    private void schedulePeriodicDisasterCheck()
    {
        FWScheduleJobService.cancelScheduledPeriodicDisasterCheck(mContext);

        boolean isDisasterCheckPossible = mRecoveryUtil.isRecoveryPossibleOnDevice(mContext) &&
            mRecoveryUtil.isDisasterCheckPossible();
        if (!isDisasterCheckPossible)
            return; // recovery mode is not supported

        int period = getSavedPeriodicCheckPeriod();
        // A zero, negative or too large period becomes the maximum. Example with a maximum of 180:
        // a saved -1 or 600 gives 180, which turns into 183 after the delay below.
        if (period <= 0 || period > PDC_MAX_PERIOD_MINUTES)
            period = PDC_MAX_PERIOD_MINUTES;

        // the actual periodic check will take place some time after the given period.
        period += JOBS_DISPERSE_DELAY_MINUTES;

        FWScheduleJobService.schedulePeriodicDisasterCheck(mContext, period);
    }


    private void schedulePeriodicRoutineCheck()
    {
        FWScheduleJobService.cancelScheduledPeriodicRoutineCheck(mContext);

        boolean isRoutineCheckPossible = mRecoveryUtil.isRecoveryPossibleOnDevice(mContext) &&
            mRecoveryUtil.isRoutineCheckPossible();
        if (!isRoutineCheckPossible)
            return; // recovery mode is not supported

        int period = getSavedPeriodicCheckPeriod();
        if (period <= 0 || period > PRC_MAX_PERIOD_MINUTES)
            period = PRC_MAX_PERIOD_MINUTES;

        // the actual periodic check will take place some time after the given period.
        boolean isDisasterCheckPossible = mRecoveryUtil.isRecoveryPossibleOnDevice(mContext) &&
            mRecoveryUtil.isDisasterCheckPossible();
        // Offsets stack so the jobs do not start together; with the default 180 minutes the
        // version check runs at 180, the disaster check at 183 and the routine check at 186, or at
        // 183 when there is no disaster job.
        period += isDisasterCheckPossible ? JOBS_DISPERSE_DELAY_MINUTES*2 : JOBS_DISPERSE_DELAY_MINUTES;

        FWScheduleJobService.schedulePeriodicRoutineCheck(mContext, period);
    }


    private void savePeriodicCheckPeriod(int mins)
    {
        LOGGER.traceMethodCall("mins", mins);

        mServiceConfiguration.setPropertyInt("pvc-period", mins);
    }


    /**
     * Returns the stored period or, when none is stored, the default version check period; a
     * negative value means the version check is switched off.
     */
    public int getSavedPeriodicCheckPeriod()
    {
        return mServiceConfiguration.getPropertyInt("pvc-period",
            PVC_DEFAULT_PERIOD_MINUTES);
    }


    /**
     * Cancels the three periodic jobs only; a pending network callback and a scheduled update job
     * are left in place.
     */
    public void cancelScheduledJobs()
    {
        LOGGER.traceMethodCall();

        FWScheduleJobService.cancelScheduledPeriodicVersionCheck(mContext);
        FWScheduleJobService.cancelScheduledPeriodicDisasterCheck(mContext);
        FWScheduleJobService.cancelScheduledPeriodicRoutineCheck(mContext);
    }


    /**
     * Runs one version check through the delegate. Without a network it returns NoInternet and
     * leaves a network callback that repeats the check when a default network becomes available;
     * Failed is returned only when no ConnectivityManager exists.
     */
    public FWUpdateReturnCode startPeriodicVersionCheck()
    {
        LOGGER.traceMethodCall();

        ConnectivityManager connectionManager = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectionManager == null)
        {
            Log.e(TAG, "Cannot find ConnectivityManager");
            return FWUpdateReturnCode.Failed;
        }

        if (!ConnectivityUtils.isConnectionAvailable(connectionManager))
        {
            Log.e(TAG, "No Network Connection");
            registerNetworkCallback(connectionManager);
            return FWUpdateReturnCode.NoInternet;
        }

        FWUpdateReturnCode returnCode = mServiceDelegate.checkForNewVersion(true);
        if (returnCode != FWUpdateReturnCode.OK) 
            Log.w(TAG, "CheckForNewVersion failed. Return code: " + returnCode);
        return returnCode;
    }


    /**
     * When recovery or disaster checking is no longer possible it cancels its own periodic job and
     * returns Off, so the job stops firing; otherwise it returns the delegate's disaster check
     * result.
     */
    public FWUpdateReturnCode startPeriodicDisasterCheck()
    {
        LOGGER.traceMethodCall();

        boolean isDisasterCheckPossible = mRecoveryUtil.isRecoveryPossibleOnDevice(mContext) &&
            mRecoveryUtil.isDisasterCheckPossible();
        if (!isDisasterCheckPossible) {
            Log.e(TAG, "Disaster Check impossible.");
            FWScheduleJobService.cancelScheduledPeriodicDisasterCheck(mContext);
            return FWUpdateReturnCode.Off;
        }

        FWUpdateReturnCode returnCode = mServiceDelegate.disasterCheckSystem(false);
        if (returnCode != FWUpdateReturnCode.OK)
            Log.w(TAG, "Disaster Check failed.");
        return returnCode;
    }


    /**
     * Mirrors the disaster check: cancels its job and returns Off when a routine check is
     * impossible, otherwise returns the delegate's system check result.
     */
    public FWUpdateReturnCode startPeriodicRoutineCheck()
    {
        LOGGER.traceMethodCall();

        boolean isRoutineCheckPossible = mRecoveryUtil.isRecoveryPossibleOnDevice(mContext) &&
            mRecoveryUtil.isRoutineCheckPossible();
        if (!isRoutineCheckPossible) {
            Log.e(TAG, "Routine Check impossible.");
            FWScheduleJobService.cancelScheduledPeriodicRoutineCheck(mContext);
            return FWUpdateReturnCode.Off;
        }

        FWUpdateReturnCode returnCode = mServiceDelegate.checkSystem(true, true);
        if (returnCode != FWUpdateReturnCode.OK)
            Log.w(TAG, "Routine Check failed.");
        return returnCode;
    }


    /**
     * Holds the class lock because the callback slot is static. Unregistering the previous
     * callback first keeps at most one retry pending across all instances, so repeated offline
     * checks do not pile up callbacks.
     */
    private void registerNetworkCallback(ConnectivityManager connectionManager)
    {
        LOGGER.traceMethodCall();

        synchronized (FWPeriodicCheckManager.class)
        {
            if (sNetworkCallback != null)
                connectionManager.unregisterNetworkCallback(sNetworkCallback);
            sNetworkCallback = new ConnectivityManager.NetworkCallback()
            {
                @Override
                public void onAvailable(@NonNull Network network)
                {
                    LOGGER.traceMethodCall();

                    // Unregister before checking so the callback fires only once even if more
                    // networks come up; the check's return code is not used.
                    unregisterNetworkCallback(this);
                    mServiceDelegate.checkForNewVersion(true);
                }
            };
            connectionManager.registerDefaultNetworkCallback(sNetworkCallback);
        }
    }


    /**
     * Unregisters only if the listener is still the current one, so a callback that was already
     * replaced cannot clear its newer successor.
     */
    private void unregisterNetworkCallback(ConnectivityManager.NetworkCallback listener)
    {
        LOGGER.traceMethodCall();

        ConnectivityManager connectionManager = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        synchronized (FWPeriodicCheckManager.class)
        {
            if (connectionManager != null && sNetworkCallback == listener)
            {
                connectionManager.unregisterNetworkCallback(listener);
                sNetworkCallback = null;
            }
        }
    }

}
