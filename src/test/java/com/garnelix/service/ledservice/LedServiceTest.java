package com.garnelix.service.ledservice;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.garnelix.host.Host;
import com.garnelix.service.models.led.LedLightId;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import vendor.fih.hardware.logitech_hid.V1_0.LogitechHidDevice;

/**
 * Lights through the started LED service. The light the hardware is switched to is read from the
 * delegate's own "switchLighting" record: the sysfs writes behind it go to the relative paths
 * "sys/class/leds/..." (the device's root), which do not exist on a test machine.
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

    /** The light last switched to is this one. */
    private static boolean shown(LedLightId id) {
        return Host.runUntil(() -> {
            final List<String> switches = switches();
            return !switches.isEmpty() && switches.get(switches.size() - 1).equals("switchLighting " + id);
        }, WAIT);
    }

    private static List<String> switches() {
        return ShadowLog.getLogs().stream().map(item -> item.msg)
                .filter(msg -> msg != null && msg.startsWith("switchLighting "))
                .collect(Collectors.toList());
    }
}
