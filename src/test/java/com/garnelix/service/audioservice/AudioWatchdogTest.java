/*
 * Tests the audio board watchdog of the started service. Before booting, each test sets
 * Build.HARDWARE and the hardware revision property to the one board kind where the watchdog acts,
 * and holds the watchdog line low. The boot must leave the reset line high. Tests then raise the
 * watchdog line or inject board status reports, move the main looper's clock with idle(), and read
 * the reset line: 0 while the board is held in reset, 1 once it is released.
 */
package com.garnelix.service.audioservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.os.Looper;
import android.os.SystemProperties;

import com.garnelix.host.Host;
import com.garnelix.service.models.audio.AudioBoardStatus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import vendor.fih.hardware.logitech_hid.V1_0.LogitechHidDevice;
import vendor.logitech.hardware.gpio.V1_0.GpioDevice;

/**
 * The audio board watchdog of the started audio service, on a post-EVT2 qcom board (the only one
 * where it acts): watchdog line "16" and reset line "26" are the GPIO stand-in, health reports
 * come from the board stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioWatchdogTest {

    private static final String WATCHDOG = "16";
    private static final String RESET = "26";

    private final GpioDevice mGpio = GpioDevice.get();
    private final LogitechHidDevice mBoard = LogitechHidDevice.get();

    @Before
    public void boot() {
        // Set before Host.boot so the service started by it sees this board kind.
        ReflectionHelpers.setStaticField(Build.class, "HARDWARE", "qcom");
        SystemProperties.set("ro.boot.hardware.revision", "3.0");
        mGpio.setLevel(WATCHDOG, 0);
        assertTrue(Host.problems(), Host.boot(Duration.ofSeconds(90)));
        // The start powers the board on.
        assertEquals(1, mGpio.getValue(RESET));
    }

    @Test
    public void watchdogLineResetsTheBoardLowThenHigh() {
        mGpio.setLevel(WATCHDOG, 1);

        assertTrue(Host.runUntil(() -> mGpio.getValue(RESET) == 0, Duration.ofSeconds(5)));
        assertTrue(Host.runUntil(() -> mGpio.getValue(RESET) == 1, Duration.ofSeconds(5)));
    }

    @Test
    public void thirdBoardErrorResetsTheBoardAfterTwentySecondsUnlessItRecoversFirst() {
        // Three errors followed by NoIssue: after 21 s the board is still not reset.
        reportErrors(3);
        mBoard.reportBoardStatus(AudioBoardStatus.NoIssue.getValue());
        idle(Duration.ofSeconds(21));
        assertEquals(1, mGpio.getValue(RESET));

        // Three errors with no recovery: after 21 s reset is low, and 2 s later it is high again.
        reportErrors(3);
        idle(Duration.ofSeconds(21));
        assertEquals(0, mGpio.getValue(RESET));
        idle(Duration.ofSeconds(2));
        assertEquals(1, mGpio.getValue(RESET));
    }

    @Test
    public void watchdogHandlingDisabledByPropertyLeavesTheBoardRunning() {
        // Set on the running service's configuration after boot; with it the raised watchdog line
        // leaves reset at 1.
        AudioServiceManager.getServiceConfiguration().setPropertyBoolean("disable-wdt-handling", true);

        mGpio.setLevel(WATCHDOG, 1);
        idle(Duration.ofSeconds(3));

        assertEquals(1, mGpio.getValue(RESET));
    }

    private void reportErrors(int count) {
        for (int i = 0; i < count; i++) {
            mBoard.reportBoardStatus(AudioBoardStatus.STMLinkFailed.getValue());
            // 100 ms of looper time after each report lets it be handled before the next one
            // arrives.
            idle(Duration.ofMillis(100));
        }
    }

    /** Runs the main looper's clock ahead, as if that much time went by. */
    private static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }
}
