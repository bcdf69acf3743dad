/*
 * Converts between degrees and arc seconds, at 3600 per degree, and snaps a value to the nearest
 * multiple of a step.
 */
package com.garnelix.service.cvengineservice.utils;

public class UnitsUtils {
    public static float toDegree(int arcSeconds) {
        return (float)arcSeconds / 3600.0f;
    }

    public static int toArcSeconds(float degree) {
        // The int cast truncates toward zero: 0.5003 degrees gives 1801.08, which becomes 1801.
        return (int)(degree * 3600.0f);
    }

    public static int getBestApproximation(float value, int resolution) {
        // Rounds the step count, then scales it back: value 7.4 with resolution 5 gives
        // round(1.48) = 1, so 5.
        return Math.round(value / (float)resolution) * resolution;
    }
}
