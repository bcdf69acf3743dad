/*
 * Wraps wall-clock time and blocking sleep so RemoteAnalytics can be given a replacement through
 * its constructor.
 */
package com.garnelix.vc.analytics.api;

import android.os.SystemClock;

public class Clock {

    public long currentTimeInMillis() {
        return System.currentTimeMillis();
    }

    public void sleep(long duration) {
        SystemClock.sleep(duration);
    }
}
