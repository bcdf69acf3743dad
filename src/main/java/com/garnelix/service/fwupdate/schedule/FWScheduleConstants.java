/*
 * Scheduling constants shared by the firmware jobs; the version check minimum is read from
 * configuration once, when the interface is initialized, and three other periods reuse that value.
 */
package com.garnelix.service.fwupdate.schedule;

import com.garnelix.service.fwupdate.FWUpdateServiceManager;

import java.util.concurrent.TimeUnit;

public interface FWScheduleConstants
{
    int DEFAULT_MIN_PERIOD_MINUTES = Math.toIntExact(TimeUnit.HOURS.toMinutes(3));
    long SU_MIN_DELAY_MILLIS = TimeUnit.SECONDS.toMillis(10);

    /**
     * Relies on DEFAULT_MIN_PERIOD_MINUTES being declared above it; a missing or non-positive
     * pvc-min-period gives 180 minutes.
     */
    int PVC_MIN_PERIOD_MINUTES = getPVCMinPeriodMinutes();
    int PVC_DEFAULT_PERIOD_MINUTES = PVC_MIN_PERIOD_MINUTES;
    int PRC_MAX_PERIOD_MINUTES = PVC_MIN_PERIOD_MINUTES;
    int PDC_MAX_PERIOD_MINUTES = PVC_MIN_PERIOD_MINUTES;
    int JOBS_DISPERSE_DELAY_MINUTES = 3;


    static int getPVCMinPeriodMinutes()
    {
        int minIntervalMinutes = FWUpdateServiceManager.getServiceConfiguration()
            .getPropertyInt("pvc-min-period", 0);
        return (minIntervalMinutes > 0) ? minIntervalMinutes :  DEFAULT_MIN_PERIOD_MINUTES;
    }


    /**
     * Same fallback for psu-min-period, but read anew on every call.
     */
    static int getPSUMinPeriodMinutes()
    {
        int minPeriodMinutes = FWUpdateServiceManager.getServiceConfiguration()
            .getPropertyInt("psu-min-period", 0);
        return (minPeriodMinutes > 0) ? minPeriodMinutes : DEFAULT_MIN_PERIOD_MINUTES;
    }

}
