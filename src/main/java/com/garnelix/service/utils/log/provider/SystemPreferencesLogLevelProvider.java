/*
 * Caches the log level read from a ServiceConfiguration, and rereads it only when more than the
 * threshold has passed since the last read. Time is measured with elapsedRealtime, which counts
 * from boot.
 */
package com.garnelix.service.utils.log.provider;

import android.os.SystemClock;

import com.garnelix.service.configuration.ServiceConfiguration;
import com.garnelix.service.utils.log.LoggerProperties;

public class SystemPreferencesLogLevelProvider implements ILogLevelProvider {

    private ServiceConfiguration mLogServiceConfiguration;
    private int mLogLevel;
    private int mUpdateDurationThresholdMillis;
    private long mLastUpdateTime;

    public SystemPreferencesLogLevelProvider(ServiceConfiguration configuration, int thresholdInMillis) {
        mLogServiceConfiguration = configuration;
        mUpdateDurationThresholdMillis = thresholdInMillis;
    }

    @Override
    public int getLogLevel() {
        long time = SystemClock.elapsedRealtime();
        // With a 2000 ms threshold and the last read at 10000, a call at 11500 returns the cached
        // level, while a call at 12001 reads it again. On the first call mLastUpdateTime is 0, so
        // the level is read once more than 2000 ms have passed since boot.
        if (time - mLastUpdateTime > mUpdateDurationThresholdMillis) {
            // Falls back to LOG_LEVEL_ALL when the property is missing.
            mLogLevel = mLogServiceConfiguration.getPropertyInt(LoggerProperties.PROP_LOG_LEVEL, LoggerProperties.LOG_LEVEL_ALL);
            mLastUpdateTime = time;
        }
        return mLogLevel;
    }
}
