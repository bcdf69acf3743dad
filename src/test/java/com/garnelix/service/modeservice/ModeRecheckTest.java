package com.garnelix.service.modeservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.SystemProperties;

import com.garnelix.host.Host;
import com.garnelix.service.models.mode.DeviceMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import vendor.logitech.hardware.hdmi.V1_0.HDMI_PORT;
import vendor.logitech.hardware.hdmi.V1_0.HDMI_TYPE;
import vendor.logitech.hardware.hdmi.V1_0.HdmiDevice;
import vendor.logitech.hardware.stm.V1_0.StmDevice;

/**
 * Issue 10: the mode is checked again when the first HDMI output is plugged. With the UI debug
 * option the transfer dialog can be closed, which leaves the unit in HOST with a USB host plugged;
 * plugging a display must bring the dialog back and its countdown switches to DEVICE. (The Tap
 * connect trigger is not tested here: see the report on display listeners.)
 */
@RunWith(RobolectricTestRunner.class)
public class ModeRecheckTest {

    @Test
    public void firstHdmiOutputRechecksTheMode() {
        SystemProperties.set("com.garnelix.debug-ui", "true");
        assertTrue(Host.problems(), Host.boot(Duration.ofSeconds(90)));
        final ModeServiceManager mode = new ModeServiceManager();
        assertTrue(mode.bind());

        StmDevice.get().plugUsbHost(true);
        final Dialog first = close(ModeSwitchTest.awaitNewDialog(null));

        assertEquals(DeviceMode.HOST, mode.getDeviceMode());

        HdmiDevice.get().connect(HDMI_PORT.HDMI1, HDMI_TYPE.OUT, true);
        ModeSwitchTest.awaitNewDialog(first);
        assertTrue(Host.runUntil(() -> mode.getDeviceMode() == DeviceMode.DEVICE, Duration.ofSeconds(10)));
    }

    /** The user closes the dialog before its countdown ends: no switch. */
    private static Dialog close(Dialog dialog) {
        assertTrue(dialog.findViewById(com.garnelix.service.ui.R.id.ib_dialog_close_button).performClick());
        Host.runUntil(() -> false, Duration.ofMillis(200));
        assertFalse(dialog.isShowing());
        return dialog;
    }
}
