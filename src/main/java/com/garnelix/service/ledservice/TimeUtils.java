package com.garnelix.service.ledservice;

import java.util.concurrent.TimeUnit;

/**
 * Simple time util class for calculating internal time differences.
 * All the class's methods are based on {@link System#nanoTime()}
 */
public class TimeUtils
{
    /**
     * Convenience method for getting the current time using {@link System#nanoTime()}
     * @return The current {@link System#nanoTime()}
     */
    public static long currentTime() {
        // nanoTime values only make sense as differences within one process. They are not
        // wall-clock time.
        return System.nanoTime();
    }

    /**
     * Convenience method helps determining whether {@param startInNanoTime} + duration occurred before the current time.
     * @param startInNanoTime The start time to check against in {@link System#nanoTime()}.
     * @param durationInMillis  The duration to add to {@param startInNanoTime} in order to get the end timestamp, converted by {@link #toNanoTime(long)}.
     * @return True if the start timestamp + duration occurred before the current timestamp. False otherwise.
     */
    public static boolean isBeforeNow(long startInNanoTime, long durationInMillis) {
        // Equality counts as elapsed, so the result turns true at the exact end moment.
        return startInNanoTime + toNanoTime(durationInMillis) <= currentTime();
    }

    /**
     * Convenience method for converting a time stamp in milliseconds to a time stamp in nanoseconds
     * @param durationInMillis The time, in milliseconds, to convert to {@link System#nanoTime()} units
     * @return The converted value in nanoseconds
     */
    public static long toNanoTime(long durationInMillis) {
        // TimeUnit.convert saturates at Long.MAX_VALUE instead of overflowing. For example, 2000
        // becomes 2,000,000,000.
        return TimeUnit.NANOSECONDS.convert(durationInMillis, TimeUnit.MILLISECONDS);
    }
}
