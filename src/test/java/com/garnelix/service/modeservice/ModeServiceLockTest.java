package com.garnelix.service.modeservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.garnelix.host.Host;
import com.garnelix.service.models.mode.DeviceMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import vendor.logitech.hardware.hdmi.V1_0.HDMI_PORT;
import vendor.logitech.hardware.hdmi.V1_0.HDMI_TYPE;
import vendor.logitech.hardware.hdmi.V1_0.HdmiDevice;
import vendor.logitech.hardware.stm.V1_0.StmDevice;

/**
 * The mode switch runs under its handler's lock, and its callbacks do not wait for the
 * service's lock, which a binder call such as getDeviceMode holds while it waits for the handler's.
 * Another thread holds the service's lock for 5 s while the main looper runs the switch.
 */
@RunWith(RobolectricTestRunner.class)
public class ModeServiceLockTest {

    @Test
    public void forcedSwitchFinishesWhileAnotherThreadHoldsTheServiceLock() throws InterruptedException {
        final ModeServiceManager mode = bootAndBind();
        final List<DeviceMode> changes = ModeSwitchTest.recordModeChanges(mode);
        mode.setForceDeviceMode(DeviceMode.DEVICE, false);

        final AtomicBoolean released = holdServiceLock();
        assertTrue(Host.runUntil(() -> changes.contains(DeviceMode.DEVICE), Duration.ofSeconds(3)));
        assertFalse("the switch waited for the service's lock", released.get());
        assertEquals(2, StmDevice.get().getHubMode(0));
    }

    /** The transfer dialog asks whether HDMI-IN and the USB host are there. */
    @Test
    public void transferDialogShowsWhileAnotherThreadHoldsTheServiceLock() throws InterruptedException {
        final ModeServiceManager mode = bootAndBind();
        HdmiDevice.get().connect(HDMI_PORT.HDMI1, HDMI_TYPE.IN, true);
        HdmiDevice.get().connect(HDMI_PORT.HDMI1, HDMI_TYPE.OUT, true);
        Host.runUntil(() -> false, Duration.ofSeconds(1));
        StmDevice.get().plugUsbHost(true);

        final AtomicBoolean released = holdServiceLock();
        final Dialog dialog = ModeSwitchTest.awaitNewDialog(null);
        assertFalse("the dialog waited for the service's lock", released.get());
        assertEquals("Switching to USB device mode", ModeSwitchTest.text(dialog, com.garnelix.service.ui.R.id.tv_dialog_title));
        // HDMI-IN and the USB host are both there, so the dialog asks for neither.
        assertEquals("", ModeSwitchTest.text(dialog, com.garnelix.service.ui.R.id.tv_dialog_subtitle));
    }

    private static ModeServiceManager bootAndBind() {
        assertTrue(Host.problems(), Host.boot(Duration.ofSeconds(90)));
        final ModeServiceManager mode = new ModeServiceManager();
        assertTrue(mode.bind());
        return mode;
    }

    /** Holds ModeService's monitor on another thread for 5 s; true once it lets go. */
    private static AtomicBoolean holdServiceLock() throws InterruptedException {
        final Object service = Host.services().values().stream().filter(ModeService.class::isInstance).findFirst().get();
        final CountDownLatch held = new CountDownLatch(1);
        final AtomicBoolean released = new AtomicBoolean();
        new Thread(() -> {
            synchronized (service) {
                held.countDown();
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                released.set(true);
            }
        }).start();
        held.await();
        return released;
    }
}
