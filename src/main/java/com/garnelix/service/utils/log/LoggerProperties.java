/*
 * Constants for logging: the configuration suffix, the property key for the level, the three level
 * values and the refresh interval in milliseconds.
 */
package com.garnelix.service.utils.log;

import com.garnelix.service.utils.SystemProperty;

public class LoggerProperties {

    static final String LOG_SERVICE_SUFFIX = "logger";

    /**
     * If the property is not set, the level falls back to LOG_LEVEL_ALL; values above 2 act like
     * 2, because Logger compares with >=.
     */
    public static final @SystemProperty(description = "Effective Log level for aidl calls. 0 - disabled, 1 - log method calls only 2 - log method calls and arguments, int , one of [0,1,2]")
    String PROP_LOG_LEVEL = "log.level";

    public static final int LOG_LEVEL_NONE = 0;
    public static final int LOG_LEVEL_METHOD_CALL = 1;
    public static final int LOG_LEVEL_ALL = 2;

    public static final int PROPERTY_UPDATE_TIME_MILLIS = 2000;

}
