package com.garnelix.host;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * Host part (Robolectric): SystemClock.sleep waits, as on a device. Robolectric's own moves the
 * clock every thread shares on at once, so a thread that sleeps in a loop would race it ahead and
 * every timeout (binder call watchdogs among them) would fire early.
 */
@Implements(SystemClock.class)
public class HostSystemClock extends ShadowPausedSystemClock {
    @Implementation
    protected static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
