/*
 * Gives the current time as milliseconds since boot, using SystemClock.elapsedRealtime unless an
 * implementation overrides now().
 */
package com.garnelix.service.aicvservice.analytics;

import android.os.SystemClock;

public interface ElapsedTimestampProvider {
    default long now() {
        return SystemClock.elapsedRealtime();
    }
}
