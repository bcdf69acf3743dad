package com.garnelix.service.modeservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemProperties;

import com.garnelix.host.Host;
import com.garnelix.service.models.mode.DeviceMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import vendor.logitech.hardware.stm.V1_0.StmDevice;

/**
 * Forced mode: DEVICE forced without a USB host switches at once, with no countdown dialog, is
 * kept in persist.logi.mode.forced, and wins over a later USB host change.
 */
@RunWith(RobolectricTestRunner.class)
public class ModeForcedTest {

    @Test
    public void forcedDeviceModeSwitchesWithoutDialogAndIsKept() {
        assertTrue(Host.problems(), Host.boot(Duration.ofSeconds(90)));
        final ModeServiceManager mode = new ModeServiceManager();
        assertTrue(mode.bind());

        mode.setForceDeviceMode(DeviceMode.DEVICE);
        assertTrue(Host.runUntil(() -> mode.getDeviceMode() == DeviceMode.DEVICE, Duration.ofSeconds(2)));
        assertEquals(DeviceMode.DEVICE, mode.getForceDeviceMode());
        assertEquals("device", SystemProperties.get("persist.logi.mode.forced"));
        assertEquals(2, StmDevice.get().getHubMode(0));

        // A host plugged and pulled again leaves the forced mode in place.
        StmDevice.get().plugUsbHost(true);
        StmDevice.get().plugUsbHost(false);
        Host.runUntil(() -> false, Duration.ofSeconds(2));
        assertEquals(DeviceMode.DEVICE, mode.getDeviceMode());
        assertNull(ShadowDialog.getLatestDialog());
    }

    /** The mode change's analytics tell how long the previous mode lasted, in seconds. */
    @Test
    public void previousModeDurationIsReportedInSeconds() {
        assertTrue(Host.problems(), Host.boot(Duration.ofSeconds(90)));
        final ModeServiceManager mode = new ModeServiceManager();
        assertTrue(mode.bind());
        mode.setForceDeviceMode(DeviceMode.DEVICE, false);
        assertTrue(Host.runUntil(() -> mode.getDeviceMode() == DeviceMode.DEVICE, Duration.ofSeconds(2)));

        ShadowSystemClock.advanceBy(Duration.ofSeconds(75));
        mode.setForceDeviceMode(DeviceMode.HOST, false);
        assertTrue(Host.runUntil(() -> Host.logged("\"previousModeDurationSec\":75"), Duration.ofSeconds(3)));
    }
}
