/*
 * Works out how long to wait until the next whole update period, counted from the last update, has
 * elapsed.
 */
package com.garnelix.service.fwupdate.utils;

import java.util.concurrent.TimeUnit;

public final class UpdateTimeUtil {
    private UpdateTimeUtil() {
    }

    public static long computeMillisToNextPeriodicStart(final CurrentTime currentTime,
                                                        final int updatePeriodMinutes,
                                                        final long lastUpdateMillis) {

        final long currentTimeMillis = currentTime.getDate().getTime();
        final long sinceLastUpdateMillis = currentTimeMillis - lastUpdateMillis;
        final long updatePeriodMillis = TimeUnit.MINUTES.toMillis(updatePeriodMinutes);
        long millisToFullPeriod;

        // With a 60-minute period (3,600,000 ms), 1,000,000 ms since the last update gives
        // 2,600,000; exactly 7,200,000 gives 0; and 4,000,000 gives 3,600,000 - 400,000 =
        // 3,200,000. A last update later than now makes the difference negative, so it lands in
        // this branch and the wait comes out longer than one period.
        if (sinceLastUpdateMillis < updatePeriodMillis) {
            millisToFullPeriod = updatePeriodMillis - sinceLastUpdateMillis;
        } else if (sinceLastUpdateMillis == updatePeriodMillis || sinceLastUpdateMillis % updatePeriodMillis == 0) {
            millisToFullPeriod = 0;
        } else {
            millisToFullPeriod = updatePeriodMillis - (sinceLastUpdateMillis % updatePeriodMillis);
        }

        return millisToFullPeriod;
    }
}
