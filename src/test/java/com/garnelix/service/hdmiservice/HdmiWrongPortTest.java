/*
 * Boots the host, drives the HDMI device object's output ports and inspects the latest Robolectric
 * dialog through ShadowDialog. It reads the dialog's texts by the UI module's layout ids rather
 * than asking the HDMI service.
 */
package com.garnelix.service.hdmiservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import com.garnelix.host.Host;
import com.garnelix.service.ui.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import vendor.logitech.hardware.hdmi.V1_0.HDMI_PORT;
import vendor.logitech.hardware.hdmi.V1_0.HDMI_TYPE;
import vendor.logitech.hardware.hdmi.V1_0.HdmiDevice;

/** A display on HDMI2-OUT alone raises the "wrong HDMI port" dialog; plugging HDMI1-OUT clears it. */
@RunWith(RobolectricTestRunner.class)
public class HdmiWrongPortTest {

    @Test
    public void onlyHdmi2OutConnectedShowsWrongPortDialog() {
        assertTrue(Host.problems(), Host.boot(Duration.ofSeconds(90)));

        HdmiDevice.get().connect(HDMI_PORT.HDMI2, HDMI_TYPE.OUT, true);
        // The dialog comes asynchronously after the hotplug, so this polls for up to 3 s and
        // checks for null before calling isShowing.
        assertTrue(Host.runUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing(), Duration.ofSeconds(3)));
        final Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Wrong HDMI port", ((TextView) dialog.findViewById(R.id.tv_dialog_title)).getText().toString());
        assertEquals("The display is connected to the wrong HDMI port. Connect it to the HDMI output.",
                ((TextView) dialog.findViewById(R.id.tv_dialog_message)).getText().toString());

        // The dialog captured earlier is checked, so a different dialog shown later cannot satisfy
        // the dismissal wait.
        HdmiDevice.get().connect(HDMI_PORT.HDMI1, HDMI_TYPE.OUT, true);
        assertTrue(Host.runUntil(() -> !dialog.isShowing(), Duration.ofSeconds(3)));
    }
}
