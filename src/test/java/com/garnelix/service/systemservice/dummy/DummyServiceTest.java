/*
 * Boots the host and drives the dummy service through its manager. A value set on it comes back,
 * throwException surfaces in the caller as a NullPointerException, and crash kills this process,
 * which Robolectric records instead of ending the JVM. A second test sets a persisted property
 * before boot, so the service crashes while it starts.
 */
package com.garnelix.service.systemservice.dummy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Process;
import android.os.SystemProperties;

import com.garnelix.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

import java.time.Duration;

/** The test service, bound with the others, misbehaves on request: by its calls or by its properties. */
@RunWith(RobolectricTestRunner.class)
public class DummyServiceTest {

    @Test
    public void callsReachTheServiceAndFailAsAsked() {
        assertTrue(Host.problems(), Host.boot(Duration.ofSeconds(90)));
        final DummyServiceManager dummy = new DummyServiceManager();

        dummy.setDummyValue(5);
        assertEquals(5, dummy.getDummyValue());
        assertThrows(NullPointerException.class, dummy::throwException);
        dummy.crash();
        // ShadowProcess only records the kill, so the test can go on to assert it.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void aPropertyMakesItCrashInItsStart() {
        SystemProperties.set("persist.logi.dummy.crash_on_start", "true");

        // The boot result is not asserted, because the crash is the expected outcome; it is
        // checked through the log line and the kill record.
        Host.boot(Duration.ofSeconds(90));

        assertTrue(Host.logged("Crash in start"));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
