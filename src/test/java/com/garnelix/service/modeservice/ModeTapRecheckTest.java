package com.garnelix.service.modeservice;

import static org.junit.Assert.assertTrue;

import com.garnelix.host.Host;
import com.garnelix.service.housekeepingservice.HouseKeepingListenerStub;
import com.garnelix.service.housekeepingservice.HouseKeepingServiceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplayManager;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A Tap connected after the start (its display added then) is announced to the
 * housekeeping listeners, and the mode is checked again: left in DEVICE with nothing to show on
 * (ModeRecheckTest), the unit gets the "transfer to host mode" dialog and switches to HOST.
 */
@RunWith(RobolectricTestRunner.class)
public class ModeTapRecheckTest {

    @Test
    public void tapConnectedAfterTheStartIsAnnouncedAndRechecksTheMode() {
        final ModeServiceManager mode = ModeRecheckTest.pulledHostWithNothingToShowOn();
        final HouseKeepingServiceManager hk = new HouseKeepingServiceManager();
        assertTrue(hk.bind());
        final List<Boolean> taps = new CopyOnWriteArrayList<>();
        hk.registerListener(new HouseKeepingListenerStub() {
            @Override
            public void onTapConnectionChanged(boolean connected) {
                taps.add(connected);
            }
        });

        ShadowDisplayManager.addDisplay("w1280dp-h800dp", "FLARE Tap");
        assertTrue(Host.runUntil(() -> taps.contains(true), Duration.ofSeconds(2)));
        ModeRecheckTest.awaitTransferToHost(mode);
    }
}
