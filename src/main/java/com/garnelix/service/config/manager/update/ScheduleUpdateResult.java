/*
 * Declares the int codes a schedule-update call can return, with IntDef letting Android lint flag
 * any other int at compile time; source retention keeps the annotation out of the built classes.
 */
package com.garnelix.service.config.manager.update;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Integer result codes for scheduling an update; OK is zero.
 */
@IntDef({ScheduleUpdateResult.OK, ScheduleUpdateResult.PAST_DATE, ScheduleUpdateResult.OUT_OF_RANGE, ScheduleUpdateResult.FAILED})
@Retention(RetentionPolicy.SOURCE)
public @interface ScheduleUpdateResult {
    // Fields of an annotation type are implicitly public static final, so these codes are fixed
    // constants.
    public static int OK = 0;
    public static int PAST_DATE = 1;
    public static int OUT_OF_RANGE = 2;
    public static int FAILED = 3;
}
