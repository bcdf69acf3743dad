package com.garnelix.service.modeservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.garnelix.host.Host;
import com.garnelix.service.models.mode.DeviceMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import vendor.logitech.hardware.hdmi.V1_0.HDMI_PORT;
import vendor.logitech.hardware.hdmi.V1_0.HDMI_TYPE;
import vendor.logitech.hardware.hdmi.V1_0.HdmiDevice;
import vendor.logitech.hardware.stm.V1_0.StmDevice;

/**
 * Device-mode switching (the system dialog): plugging the USB host raises the "transfer to
 * device mode" dialog, and its countdown switches the unit to DEVICE (HK hub mode 2, listeners
 * told); pulling it raises the "transfer to host mode" dialog and switches back. A display is on
 * the HDMI output: without one (or a Tap) there is nothing to show a dialog on (ModeRecheckTest).
 */
@RunWith(RobolectricTestRunner.class)
public class ModeSwitchTest {

    @Test
    public void usbHostPlugShowsTransferDialogThenSwitchesMode() {
        assertTrue(Host.problems(), Host.boot(Duration.ofSeconds(90)));
        final ModeServiceManager mode = new ModeServiceManager();
        assertTrue(mode.bind());
        final List<DeviceMode> changes = recordModeChanges(mode);

        HdmiDevice.get().connect(HDMI_PORT.HDMI1, HDMI_TYPE.OUT, true);
        StmDevice.get().plugUsbHost(true);
        Dialog dialog = awaitNewDialog(null);
        assertEquals("Switching to USB device mode", text(dialog, com.garnelix.service.ui.R.id.tv_dialog_title));
        // No HDMI input is connected, so the dialog asks for it.
        final TextView subtitle = dialog.findViewById(com.garnelix.service.ui.R.id.tv_dialog_subtitle);
        assertEquals(View.VISIBLE, subtitle.getVisibility());
        assertEquals("Connect the HDMI cable", subtitle.getText().toString());
        assertTrue(Host.runUntil(() -> mode.getDeviceMode() == DeviceMode.DEVICE, Duration.ofSeconds(10)));
        assertEquals(2, StmDevice.get().getHubMode(0));
        assertTrue(Host.runUntil(() -> !dialog.isShowing() && changes.contains(DeviceMode.DEVICE), Duration.ofSeconds(2)));

        StmDevice.get().plugUsbHost(false);
        final Dialog hostDialog = awaitNewDialog(dialog);
        assertEquals("Switching to room mode", text(hostDialog, com.garnelix.service.ui.R.id.tv_dialog_title));
        assertTrue(Host.runUntil(() -> mode.getDeviceMode() == DeviceMode.HOST, Duration.ofSeconds(10)));
        assertEquals(1, StmDevice.get().getHubMode(0));
        // Listeners are told on the service's own thread.
        Host.runUntil(() -> changes.size() == 2, Duration.ofSeconds(2));
        assertEquals(List.of(DeviceMode.DEVICE, DeviceMode.HOST), changes);
    }

    /** The modes the service's listeners are told, in order. */
    static List<DeviceMode> recordModeChanges(ModeServiceManager mode) {
        final List<DeviceMode> changes = new CopyOnWriteArrayList<>();
        mode.registerListener(new ModeServiceListenerStub() {
            @Override
            public void onModeChanged(DeviceMode deviceMode) {
                changes.add(deviceMode);
            }
        });
        return changes;
    }

    static Dialog awaitNewDialog(Dialog previous) {
        assertTrue("no dialog shown", Host.runUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog() != previous && ShadowDialog.getLatestDialog().isShowing(),
                Duration.ofSeconds(5)));
        return ShadowDialog.getLatestDialog();
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
