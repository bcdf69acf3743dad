package com.garnelix.service.config.manager.update;

/**
 * Update request result codes; any value besides OK names why it did not proceed.
 */
public class UpdateResult {
    public static int OK                    = 0;
    public static int Busy                  = 1;
    public static int IncorrectValue        = 2;
    public static int VersionUnavailable    = 3;
    public static int Failed                = 4;
    public static int BlockedByMeeting      = 5;
    public static int BlockedByUserActivity = 6;
}
