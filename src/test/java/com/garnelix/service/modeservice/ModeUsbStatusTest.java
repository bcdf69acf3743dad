/*
 * Boots the host, binds the mode service and records both USB callbacks while the STM device
 * reports the USB host plugged and then unplugged back to back. The direct isUsbConnected query
 * follows each change at once, both changes reach onUsbConnection, and only the final unplugged
 * state lasts the debounce delay and reaches onUsbStableConnection.
 */
package com.garnelix.service.modeservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garnelix.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import vendor.logitech.hardware.stm.V1_0.StmDevice;

/**
 * USB-host status: every plug change is reported at once, but only the state that stays for the
 * debounce delay is reported as stable.
 */
@RunWith(RobolectricTestRunner.class)
public class ModeUsbStatusTest {

    @Test
    public void onlyTheLastOfQuickPlugChangesIsReportedStable() {
        assertTrue(Host.problems(), Host.boot(Duration.ofSeconds(90)));
        final ModeServiceManager mode = new ModeServiceManager();
        assertTrue(mode.bind());
        // Copy-on-write lists, since the callbacks may add from another thread while the test
        // thread reads them.
        final List<Boolean> connections = new CopyOnWriteArrayList<>();
        final List<Boolean> stable = new CopyOnWriteArrayList<>();
        mode.registerListener(new ModeServiceListenerStub() {
            @Override
            public void onUsbConnection(boolean isConnected) {
                connections.add(isConnected);
            }

            @Override
            public void onUsbStableConnection(boolean isConnected) {
                stable.add(isConnected);
            }
        });

        // The plugged state lasts only until the next line, shorter than the debounce delay, so it
        // must never be reported as stable.
        StmDevice.get().plugUsbHost(true);
        assertTrue(mode.isUsbConnected());
        StmDevice.get().plugUsbHost(false);
        assertFalse(mode.isUsbConnected());

        assertTrue(Host.runUntil(() -> !stable.isEmpty(), Duration.ofSeconds(5)));
        // The condition is never true, so this just runs the host for 1.5 seconds, long enough for
        // a late stable report of true to show up before the lists are compared.
        Host.runUntil(() -> false, Duration.ofMillis(1500));
        assertEquals(List.of(true, false), connections);
        assertEquals(List.of(false), stable);
    }
}
