/*
 * Declares the int codes an update request can return, from 0 to 6 with no gaps, and IntDef with
 * source retention lets lint check callers at compile time only.
 */
package com.garnelix.service.config.manager.update;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Update request result codes; any value besides OK names why it did not proceed.
 */
@IntDef({UpdateResult.OK, UpdateResult.Busy, UpdateResult.IncorrectValue, UpdateResult.VersionUnavailable, UpdateResult.Failed, UpdateResult.BlockedByMeeting, UpdateResult.BlockedByUserActivity})
@Retention(RetentionPolicy.SOURCE)
public @interface UpdateResult {
    // Any new code must also be added to the IntDef list above, or lint will flag it when passed
    // as an UpdateResult.
    public static int OK                    = 0;
    public static int Busy                  = 1;
    public static int IncorrectValue        = 2;
    public static int VersionUnavailable    = 3;
    public static int Failed                = 4;
    // BlockedByMeeting and BlockedByUserActivity are separate codes, so callers can tell the two
    // blocking reasons apart.
    public static int BlockedByMeeting      = 5;
    public static int BlockedByUserActivity = 6;
}
