/*
 * Runs one ordered scenario against the bound HDMI service and the HDMI device object, and checks
 * the last CEC command recorded on HDMI1 after each step. CEC off is sent first, so the later wait
 * for CEC on can only pass because of the HDMI-IN signal. After CEC is disabled, off is sent again
 * and the recorded command must stay on.
 */
package com.garnelix.service.hdmiservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garnelix.host.Host;
import com.garnelix.service.models.hdmi.HDMIStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import vendor.logitech.hardware.hdmi.V1_0.HDMI_PORT;
import vendor.logitech.hardware.hdmi.V1_0.HDMI_TYPE;
import vendor.logitech.hardware.hdmi.V1_0.HdmiDevice;

/**
 * HDMI-IN signal and CEC: a signal on HDMI-IN is reported and wakes the connected display (CEC on);
 * CEC off reaches the display asked for; with CEC disabled nothing is sent.
 */
@RunWith(RobolectricTestRunner.class)
public class HdmiInCecTest {

    /**
     * Values compared with getLastCec, the last CEC command the device recorded on a port.
     */
    private static final int CEC_ON = 0;
    private static final int CEC_OFF = 1;

    @Test
    public void hdmiInSignalWakesDisplayAndCecFollowsTheSetting() {
        // Host.boot must succeed before any manager binds; Host.problems() supplies the failure
        // message.
        assertTrue(Host.problems(), Host.boot(Duration.ofSeconds(90)));
        final HDMIServiceManager hdmi = new HDMIServiceManager();
        assertTrue(hdmi.bind());
        final HdmiDevice device = HdmiDevice.get();
        device.connect(HDMI_PORT.HDMI1, HDMI_TYPE.OUT, true);
        // The test expects display index 0 to reach HDMI1, whose last command then becomes
        // CEC_OFF.
        hdmi.sendCecOff(0);
        assertTrue(Host.runUntil(() -> device.getLastCec(HDMI_PORT.HDMI1) == CEC_OFF, Duration.ofSeconds(2)));

        device.connect(HDMI_PORT.HDMI1, HDMI_TYPE.IN, true);
        assertTrue(Host.runUntil(() -> hdmi.getHdmiInStatus().stream().anyMatch(HDMIStatus::isConnected), Duration.ofSeconds(2)));
        assertTrue(Host.runUntil(() -> device.getLastCec(HDMI_PORT.HDMI1) == CEC_ON, Duration.ofSeconds(2)));

        hdmi.setCEC(false);
        assertFalse(hdmi.isCECEnabled());
        hdmi.sendCecOff(0);
        // The condition is never true, so this only runs the host for 300 ms to give a wrongly
        // sent CEC off time to arrive; the result is ignored.
        Host.runUntil(() -> false, Duration.ofMillis(300));
        assertEquals(CEC_ON, device.getLastCec(HDMI_PORT.HDMI1));
    }
}
