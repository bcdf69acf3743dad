package com.garnelix.service.config.manager.update;

/**
 * Integer result codes for scheduling an update; OK is zero.
 */
public class ScheduleUpdateResult {
    public static int OK = 0;
    public static int PAST_DATE = 1;
    public static int OUT_OF_RANGE = 2;
    public static int FAILED = 3;
}
