package com.garnelix.service.modeservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garnelix.host.Host;
import com.garnelix.service.models.mode.DeviceMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import vendor.logitech.hardware.hdmi.V1_0.HDMI_PORT;
import vendor.logitech.hardware.hdmi.V1_0.HDMI_TYPE;
import vendor.logitech.hardware.hdmi.V1_0.HdmiDevice;
import vendor.logitech.hardware.stm.V1_0.StmDevice;

/**
 * With neither an HDMI output nor a Tap there is nothing to show a dialog on: a
 * USB host switches to DEVICE at once, and once it is pulled the unit stays in DEVICE. The mode is
 * checked again when the first HDMI output is plugged (and when a Tap is connected,
 * ModeTapRecheckTest): the "transfer to host mode" dialog comes and its countdown switches to HOST.
 */
@RunWith(RobolectricTestRunner.class)
public class ModeRecheckTest {

    @Test
    public void firstHdmiOutputRechecksTheMode() {
        final ModeServiceManager mode = pulledHostWithNothingToShowOn();

        HdmiDevice.get().connect(HDMI_PORT.HDMI1, HDMI_TYPE.OUT, true);
        awaitTransferToHost(mode);
    }

    static ModeServiceManager pulledHostWithNothingToShowOn() {
        assertTrue(Host.problems(), Host.boot(Duration.ofSeconds(90)));
        final ModeServiceManager mode = new ModeServiceManager();
        assertTrue(mode.bind());

        StmDevice.get().plugUsbHost(true);
        assertTrue(Host.runUntil(() -> mode.getDeviceMode() == DeviceMode.DEVICE, Duration.ofSeconds(3)));
        StmDevice.get().plugUsbHost(false);
        assertTrue(Host.runUntil(() -> Host.logged("We stay in MODE_DEVICE"), Duration.ofSeconds(6)));
        assertEquals(DeviceMode.DEVICE, mode.getDeviceMode());
        assertNull(ShadowDialog.getLatestDialog());
        return mode;
    }

    static void awaitTransferToHost(ModeServiceManager mode) {
        assertEquals("Switching to room mode", ModeSwitchTest.text(ModeSwitchTest.awaitNewDialog(null),
                com.garnelix.service.ui.R.id.tv_dialog_title));
        assertTrue(Host.runUntil(() -> mode.getDeviceMode() == DeviceMode.HOST, Duration.ofSeconds(10)));
    }
}
