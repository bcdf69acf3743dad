package com.garnelix.service.halmanager;

import static org.junit.Assert.assertTrue;

import com.garnelix.host.Host;
import com.garnelix.service.audioservice.AudioServiceListenerStub;
import com.garnelix.service.audioservice.AudioServiceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import vendor.fih.hardware.logitech_hid.V1_0.LogitechHidDevice;

/**
 * The HAL wrapper's death path, through the started audio service: when the logitech_hid HAL
 * restarts, the wrapper reconnects, registers its callback again and the service tells its
 * listeners the current mic mute; board events flow again.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioHalReconnectTest {

    @Test
    public void afterTheHalRestartsBoardEventsArriveAgain() {
        assertTrue(Host.problems(), Host.boot(Duration.ofSeconds(90)));
        final AudioServiceManager audio = new AudioServiceManager();
        assertTrue(audio.bind());
        final List<String> seen = new CopyOnWriteArrayList<>();
        audio.registerListener(new AudioServiceListenerStub() {
            @Override
            public void onMuteChanged(boolean mute) {
                seen.add("mute");
            }

            @Override
            public void onMicpodConnectionChanged(boolean connected) {
                seen.add("micpod");
            }
        });

        LogitechHidDevice.get().restart();
        assertTrue(Host.runUntil(() -> seen.contains("mute"), Duration.ofSeconds(5)));
        LogitechHidDevice.get().plugMicpod(true);

        assertTrue(seen.toString(), Host.runUntil(() -> seen.contains("micpod"), Duration.ofSeconds(5)));
    }
}
