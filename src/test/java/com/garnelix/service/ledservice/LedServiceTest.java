package com.garnelix.service.ledservice;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;

import com.garnelix.host.Host;
import com.garnelix.service.models.led.LedLightId;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import vendor.fih.hardware.logitech_hid.V1_0.LogitechHidDevice;

/**
 * Lights through the started LED service. The light the hardware is switched to is read from the
 * delegate's own "switchLighting" record; what reached the LED driver is read from its files
 * "sys/class/leds/...", which the host part provides under the working directory.
 */
@RunWith(RobolectricTestRunner.class)
public class LedServiceTest {

    private static final Duration WAIT = Duration.ofSeconds(5);

    private final LEDServiceManager mLed = new LEDServiceManager();

    @Before
    public void boot() {
        assertTrue(Host.problems(), Host.boot(Duration.ofSeconds(90)));
        assertTrue(mLed.bind());
    }

    @Test
    public void higherPriorityLightWinsAndTheNextShowsWhenItIsUnset() {
        mLed.setLight(LedLightId.FatalError);
        assertTrue(shown(LedLightId.FatalError));

        mLed.setLight(LedLightId.SleepMode);
        mLed.unsetLight(LedLightId.FatalError);

        assertTrue(shown(LedLightId.SleepMode));
        assertTrue(switches().indexOf("switchLighting " + LedLightId.SleepMode)
                > switches().lastIndexOf("switchLighting " + LedLightId.FatalError));
    }

    @Test
    public void micMutedOnTheBoardLightsMicMute() {
        LogitechHidDevice.get().reportStreamEvent(1, 2, 1);

        assertTrue(shown(LedLightId.MicMute));
        // The driver gets the colour: red at full brightness, green off.
        assertTrue(Host.runUntil(() -> "255".equals(driver("red/brightness")) && "0".equals(driver("green/brightness")), WAIT));
    }

    @Test
    public void screenOffAndPairingBroadcastsLightUp() {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        assertTrue(shown(LedLightId.SleepMode));

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(LEDServiceManager.ACTION_PAIRING_STARTED));
        assertTrue(shown(LedLightId.BtPairingMode));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(LEDServiceManager.ACTION_PAIRING_FAILED));
        assertTrue(shown(LedLightId.BtPairingFailed));
    }

    /** A timed light (1000 ms) stays ahead of a lower one set after it until its time is up. */
    @Test
    public void timedLightOutlastsALowerOneSetAfterIt() {
        mLed.setLight(LedLightId.RemotePresetStored);
        assertTrue(shown(LedLightId.RemotePresetStored));

        mLed.setLight(LedLightId.SleepMode);
        assertTrue(Host.runUntil(() -> Host.logged("setLight, id = " + LedLightId.SleepMode), WAIT));
        assertTrue(shown(LedLightId.RemotePresetStored));
        assertTrue(shown(LedLightId.SleepMode));
    }

    /** A timed light (2000 ms) that shows again after a higher one ends when its time since it was set is up. */
    @Test
    public void timedLightShownAgainEndsWhenItsTimeSinceSetIsUp() {
        final long set = SystemClock.uptimeMillis();
        mLed.setLight(LedLightId.BtPaired);
        assertTrue(shown(LedLightId.BtPaired));
        mLed.setLight(LedLightId.FatalError);
        assertTrue(shown(LedLightId.FatalError));
        Host.runUntil(() -> false, Duration.ofMillis(1500));
        mLed.unsetLight(LedLightId.FatalError);
        assertTrue(shown(LedLightId.BtPaired));

        assertTrue(Host.runUntil(() -> !lastSwitchedTo(LedLightId.BtPaired), WAIT));
        assertTrue(SystemClock.uptimeMillis() - set < 3000);
    }

    /** The pairing timeout extra is in seconds. */
    @Test
    public void pairingFailsWhenItsTimeoutInSecondsIsUp() {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(LEDServiceManager.ACTION_PAIRING_STARTED)
                .putExtra(LEDServiceManager.PAIRING_TIMEOUT_SEC, 3));
        assertTrue(shown(LedLightId.BtPairingMode));
        final long start = SystemClock.uptimeMillis();

        assertTrue(shown(LedLightId.BtPairingFailed));
        assertTrue(SystemClock.uptimeMillis() - start >= 2000);
    }

    /** The light last switched to is this one, within a few seconds. */
    private static boolean shown(LedLightId id) {
        return Host.runUntil(() -> lastSwitchedTo(id), WAIT);
    }

    private static boolean lastSwitchedTo(LedLightId id) {
        final List<String> switches = switches();
        return !switches.isEmpty() && switches.get(switches.size() - 1).equals("switchLighting " + id);
    }

    /** The content of an LED driver file, or null while it is not there. */
    private static String driver(String file) {
        try {
            return new String(Files.readAllBytes(Paths.get("sys/class/leds", file)));
        } catch (IOException e) {
            return null;
        }
    }

    private static List<String> switches() {
        return ShadowLog.getLogs().stream().map(item -> item.msg)
                .filter(msg -> msg != null && msg.startsWith("switchLighting "))
                .collect(Collectors.toList());
    }
}
