/*
 * Runs one ordered scenario: it boots the host, binds ModeServiceManager, puts the platform
 * service into a call, plugs a display into HDMI1-OUT and then plugs the USB host. It checks the
 * toast text and waits long enough to confirm that the mode is still HOST. It then sets the
 * platform idle and expects a new dialog followed by the switch to DEVICE. The dialog wait is
 * shared with ModeSwitchTest.
 */
package com.garnelix.service.modeservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.ServiceManager;
import android.widget.TextView;

import com.garnelix.host.Host;
import com.garnelix.service.models.mode.DeviceMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import logitech.hardware.app.CollaborationStateManager;
import logitech.hardware.app.ILogitechPlatformService;
import vendor.logitech.hardware.hdmi.V1_0.HDMI_PORT;
import vendor.logitech.hardware.hdmi.V1_0.HDMI_TYPE;
import vendor.logitech.hardware.hdmi.V1_0.HdmiDevice;
import vendor.logitech.hardware.stm.V1_0.StmDevice;

/**
 * No switch to DEVICE during a meeting: the unit stays in HOST with a toast, and switches once the
 * platform reports the meeting has ended (after the dialog shown on the display on HDMI1-OUT).
 */
@RunWith(RobolectricTestRunner.class)
public class ModeMeetingTest {

    @Test
    public void switchToDeviceWaitsForTheMeetingToEnd() throws Exception {
        assertTrue(Host.problems(), Host.boot(Duration.ofSeconds(90)));
        final ModeServiceManager mode = new ModeServiceManager();
        assertTrue(mode.bind());
        // The collaboration state is set on the platform service, fetched by its registered name
        // through its binder interface, not on the mode service.
        final ILogitechPlatformService platform =
                ILogitechPlatformService.Stub.asInterface(ServiceManager.getService("logitechplatformservice"));
        platform.setCollaborationState(CollaborationStateManager.STATE_CALL);
        HdmiDevice.get().connect(HDMI_PORT.HDMI1, HDMI_TYPE.OUT, true);
        // Runs the host for 200 ms so the call state and the display hotplug are handled before
        // the USB host appears.
        Host.runUntil(() -> false, Duration.ofMillis(200));

        StmDevice.get().plugUsbHost(true);
        assertTrue(Host.runUntil(() -> ShadowToast.getLatestToast() != null, Duration.ofSeconds(5)));
        final TextView toast = ShadowToast.getLatestToast().getView()
                .findViewById(com.garnelix.service.ui.R.id.tv_toast_message);
        assertEquals("The mode will change after the meeting ends.", toast.getText().toString());
        // Runs the host for 6 s so that any switch which had not been held back would have
        // happened; the mode must still be HOST.
        Host.runUntil(() -> false, Duration.ofSeconds(6));
        assertEquals(DeviceMode.HOST, mode.getDeviceMode());

        platform.setCollaborationState(CollaborationStateManager.STATE_IDLE);
        // Passing null accepts any showing dialog, since no dialog was awaited earlier in this
        // test.
        assertNotNull(ModeSwitchTest.awaitNewDialog(null));
        assertTrue(Host.runUntil(() -> mode.getDeviceMode() == DeviceMode.DEVICE, Duration.ofSeconds(10)));
    }
}
