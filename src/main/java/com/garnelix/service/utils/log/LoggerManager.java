/*
 * Keeps one process-wide default manager and one shared ServiceConfiguration built with the
 * "logger" suffix. It hands out one Logger per tag and caches them in a concurrent map, so asking
 * again for the same tag returns the same instance. Each new logger writes to logcat under its tag
 * and reads its level from the shared configuration, rereading it at most every 2000 ms.
 */
package com.garnelix.service.utils.log;

import android.annotation.SuppressLint;

import com.garnelix.service.configuration.ServiceConfiguration;
import com.garnelix.service.utils.log.appender.LogcatLogAppender;
import com.garnelix.service.utils.log.provider.SystemPreferencesLogLevelProvider;

import java.util.concurrent.ConcurrentHashMap;

public class LoggerManager {

    private static final ServiceConfiguration sServiceConfiguration = new ServiceConfiguration(LoggerProperties.LOG_SERVICE_SUFFIX);
    private static final LoggerManager sDefault = new LoggerManager();

    public static LoggerManager getDefault() {
        return sDefault;
    }

    public static ServiceConfiguration getServiceConfiguration() {
        return sServiceConfiguration;
    }

    private ConcurrentHashMap<String, Logger> mLoggerCache = new ConcurrentHashMap<>();

    @SuppressLint("NewApi")
    public Logger getLogger(String tag) {
        // computeIfAbsent keeps at most one logger per tag in the map, even when several threads
        // ask at once.
        return mLoggerCache.computeIfAbsent(tag,
                s -> new Logger(
                        new LogcatLogAppender(tag),
                        new SystemPreferencesLogLevelProvider(sServiceConfiguration, LoggerProperties.PROPERTY_UPDATE_TIME_MILLIS)));
    }
}
