/*
 * Checks that the com.garnelix.emulate.* broadcasts change the HDMI status that the
 * HDMIServiceManager client reports after boot. Two broadcasts mark the second output and the
 * input as plugged, and the test waits two seconds for both to show as connected.
 */
package com.garnelix.service.hdmiservice;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.garnelix.host.Host;
import com.garnelix.service.models.hdmi.HDMIStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** The test hook: com.garnelix.emulate.* broadcasts fake plug events without any hardware change. */
@RunWith(RobolectricTestRunner.class)
public class HdmiEmulateTest {

    @Test
    public void emulatedPlugBroadcastsChangeTheStatus() {
        assertTrue(Host.problems(), Host.boot(Duration.ofSeconds(90)));
        final HDMIServiceManager hdmi = new HDMIServiceManager();
        assertTrue(hdmi.bind());

        // Both broadcasts are sent before waiting, so a single check covers both.
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent("com.garnelix.emulate.HDMI2_OUT").putExtra("plugged", true));
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent("com.garnelix.emulate.HDMI_IN").putExtra("plugged", true));
        // HDMI2_OUT must show up as the output with index 1, while any connected input is enough
        // for HDMI_IN.
        assertTrue(Host.runUntil(() -> hdmi.getHdmiOutStatus().stream().anyMatch(s -> s.getIndex() == 1 && s.isConnected())
                && hdmi.getHdmiInStatus().stream().anyMatch(HDMIStatus::isConnected), Duration.ofSeconds(2)));
    }
}
