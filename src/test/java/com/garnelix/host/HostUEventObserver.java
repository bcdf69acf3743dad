package com.garnelix.host;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.concurrent.CountDownLatch;

/**
 * Host part (Robolectric): the kernel's uevent socket. Robolectric answers the native wait at once
 * with no event, so the framework's UEventObserver thread would spin; here it waits, as on a device
 * when no uevent comes. Stand-in devices hand their uevents to that thread themselves.
 */
@Implements(className = "android.os.UEventObserver", isInAndroidSdk = false)
public class HostUEventObserver {
    @Implementation
    protected static String nativeWaitForNextEvent() throws InterruptedException {
        new CountDownLatch(1).await();
        return null;
    }
}
