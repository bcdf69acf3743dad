package com.garnelix.service.hdmiservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.UEventObserver;
import android.view.Display;

import com.garnelix.host.Host;
import com.garnelix.service.models.hdmi.HDMIStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import vendor.logitech.hardware.hdmi.V1_0.HDMI_PORT;
import vendor.logitech.hardware.hdmi.V1_0.HDMI_TYPE;
import vendor.logitech.hardware.hdmi.V1_0.HdmiDevice;

/**
 * HDMI-OUT hotplug: a display plugged into HDMI1-OUT is reported to listeners and in the status
 * list, mapped to the default display, and HDMI-IN capture is on only while an output is
 * connected.
 */
@RunWith(RobolectricTestRunner.class)
public class HdmiOutHotplugTest {

    @Test
    public void pluggedOutputIsReportedAndTurnsHdmiInOn() {
        assertTrue(Host.problems(), Host.boot(Duration.ofSeconds(90)));
        final HDMIServiceManager hdmi = new HDMIServiceManager();
        final List<List<HDMIStatus>> outChanges = outChangesHeardBy(hdmi);

        HdmiDevice.get().connect(HDMI_PORT.HDMI1, HDMI_TYPE.OUT, true);
        assertTrue(Host.runUntil(() -> !outChanges.isEmpty(), Duration.ofSeconds(2)));
        final HDMIStatus hdmi1 = hdmi.getHdmiOutStatus().stream().filter(s -> s.getIndex() == 0).findFirst().get();
        assertTrue(hdmi1.isConnected());
        assertEquals(Display.DEFAULT_DISPLAY, hdmi1.getSystemId());
        assertEquals(hdmi.getHdmiOutStatus().toString(), outChanges.get(outChanges.size() - 1).toString());
        assertTrue(hdmi.isHdmiInEnabled());

        HdmiDevice.get().connect(HDMI_PORT.HDMI1, HDMI_TYPE.OUT, false);
        assertTrue(Host.runUntil(() -> hdmi.getHdmiOutStatus().stream().noneMatch(HDMIStatus::isConnected), Duration.ofSeconds(2)));
        assertFalse(HdmiDevice.get().isHdmiInEnabled());
    }

    /**
     * On an NXP board the output is observed through extcon; its hotplug uevent reaches
     * the HDMI service's listeners and switches HDMI-IN on. The observer is built as the service
     * builds it there, on an extcon folder of its own (the board's is under /sys).
     */
    @Test
    public void nxpExtconUeventIsReported() throws Exception {
        assertTrue(Host.problems(), Host.boot(Duration.ofSeconds(90)));
        final HDMIServiceManager hdmi = new HDMIServiceManager();
        final List<List<HDMIStatus>> outChanges = outChangesHeardBy(hdmi);
        final Object service = Host.services().values().stream().filter(HDMIService.class::isInstance).findFirst().get();
        final HDMIOutObserverNXP nxp = new HDMIOutObserverNXP(ReflectionHelpers.getField(service, "mHdmiOutListener"),
                null, new Handler(Looper.getMainLooper()));
        ReflectionHelpers.setField(nxp, "mExtcomPath", Files.createTempDirectory("extcon0").toFile());

        ReflectionHelpers.<UEventObserver>getField(nxp, "mHdmiOutObs").onUEvent(new UEventObserver.UEvent("STATE=HDMI=1\0"));
        assertTrue(Host.runUntil(() -> outChanges.stream().anyMatch(s -> s.stream().anyMatch(HDMIStatus::isConnected)),
                Duration.ofSeconds(2)));
        assertTrue(HdmiDevice.get().isHdmiInEnabled());
    }

    /** Binds the client and records the HDMI-OUT status lists its listener hears. */
    private static List<List<HDMIStatus>> outChangesHeardBy(HDMIServiceManager hdmi) {
        assertTrue(hdmi.bind());
        final List<List<HDMIStatus>> outChanges = new CopyOnWriteArrayList<>();
        hdmi.registerListener(new IHDMIListener.Stub() {
            @Override
            public void onHdmiOutChanged(List<HDMIStatus> status) {
                outChanges.add(status);
            }

            @Override
            public void onHdmiInChanged(List<HDMIStatus> status) {
            }
        });
        return outChanges;
    }
}
