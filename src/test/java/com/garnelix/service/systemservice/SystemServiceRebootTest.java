/*
 * Each test boots the host and then drives SystemService from inside a running service, found by
 * type in Host.services(): an HDMI reboot request, a reboot request from the dummy service, a
 * stop-all for an update, and a death and a freeze during an update. Outcomes are read from
 * Robolectric: the latest dialog and its title, the PowerManager shadow's reboot count, and the
 * log, including how many times the ready line was written.
 */
package com.garnelix.service.systemservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.widget.TextView;

import com.garnelix.host.Host;
import com.garnelix.service.baseservice.BaseService;
import com.garnelix.service.baseservice.ICompletionCallback;
import com.garnelix.service.fwupdate.FWUpdateService;
import com.garnelix.service.hdmiservice.HDMIService;
import com.garnelix.service.models.control.RebootReason;
import com.garnelix.service.models.control.ServicesStopReason;
import com.garnelix.service.systemservice.dummy.DummyService;
import com.garnelix.service.systemservice.dummy.DummyServiceManager;
import com.garnelix.service.ui.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

/** What SystemService does when a service asks for a reboot or for all services to stop. */
@RunWith(RobolectricTestRunner.class)
public class SystemServiceRebootTest {
    /**
     * The application context, used for strings, the PowerManager and the freeze intent.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Before
    public void boot() {
        assertTrue(Host.problems(), Host.boot(Duration.ofSeconds(90)));
    }

    @Test
    public void fullRebootRequestShowsTheCountdownThenReboots() {
        // The HDMI service asks, as it does when the output resolution changes.
        service(HDMIService.class).onRebootRequired(RebootReason.RESOLUTION_CHANGED, true, 0, 1500);

        assertTrue(Host.runUntil(SystemServiceRebootTest::dialogShowing, Duration.ofSeconds(5)));
        assertEquals(mContext.getString(R.string.reboot_required_dialog_title),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_title)).getText().toString());
        final PowerManager power = mContext.getSystemService(PowerManager.class);
        // After the countdown dialog, exactly one reboot must be recorded within 5 seconds.
        assertTrue(Host.runUntil(() -> shadowOf(power).getTimesRebooted() == 1, Duration.ofSeconds(5)));
    }

    /** A request that is neither full nor for an update restarts the services instead (it used to leave them stopped). */
    @Test
    public void otherRebootRequestStartsTheServicesAgain() {
        final List<Service> before = baseServices();

        new DummyServiceManager().callReboot();

        // The ready line is written once at boot and once after the restart, so a count of 2 means
        // the services started again.
        assertTrue(Host.runUntil(() -> readyCount() == 2, Duration.ofSeconds(60)));
        // No dialog, so this request did not take the countdown path of a full reboot.
        assertFalse(dialogShowing());
        final List<Service> after = baseServices();
        assertEquals(before.size(), after.size());
        after.forEach(service -> assertTrue(Host.dump(service), Host.dump(service).endsWith("mState=Started") && !before.contains(service)));
    }

    @Test
    public void stopAllForAnUpdateStopsTheServicesThenCallsBack() {
        final AtomicInteger completed = new AtomicInteger();

        // The callback only counts its calls; the test waits for the first.
        service(FWUpdateService.class).onStopAllServices(ServicesStopReason.FW_UPDATE, new ICompletionCallback.Stub() {
            @Override
            public void onCompleted() {
                completed.incrementAndGet();
            }
        });

        assertTrue(Host.runUntil(() -> completed.get() == 1, Duration.ofSeconds(10)));
        // The whole dump must equal "mState=Init", showing the dummy service was stopped.
        assertEquals("mState=Init", Host.dump(service(DummyService.class)));
    }

    /** While an update runs, a service death and a freeze wait: the update's own reboot request then reboots. */
    @Test
    public void duringAnUpdateDeathsAndFreezesWaitForItsReboot() {
        service(FWUpdateService.class).onStopAllServices(ServicesStopReason.FW_UPDATE, null);
        // A null callback is allowed here, so completion is awaited through the log line instead;
        // the wait's result is not asserted.
        Host.runUntil(() -> Host.logged("stopAllServices: completed"), Duration.ofSeconds(10));

        SystemServiceSupervisionTest.processDied(DummyService.class);
        // The freeze arrives as an explicit intent to SystemService with the freeze action.
        mContext.startService(new Intent("com.garnelix.action.SERVICE_FREEZE").setClassName(mContext, SystemService.class.getName()));
        assertTrue(Host.runUntil(() -> Host.logged("Ignoring service freeze event"), Duration.ofSeconds(5)));
        // Neither the death nor the freeze may start the kill-all restart.
        assertFalse(Host.logged("Killing all services!!!"));

        // The update's own reboot request, with reason FW_UPDATE, must still bring up the dialog.
        service(FWUpdateService.class).onRebootRequired(RebootReason.FW_UPDATE, false, 0, 60_000);
        assertTrue(Host.runUntil(SystemServiceRebootTest::dialogShowing, Duration.ofSeconds(5)));
    }

    private static boolean dialogShowing() {
        // The latest dialog is null until one has been shown.
        return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
    }

    private static long readyCount() {
        // Counts every log entry since the test began that contains the ready marker; entries
        // without a message are skipped.
        return org.robolectric.shadows.ShadowLog.getLogs().stream()
                .filter(item -> item.msg != null && item.msg.contains("==== ALL SERVICES ARE READY")).count();
    }

    private static <T extends Service> T service(Class<T> type) {
        // Throws NoSuchElementException when no service of the type is running.
        return Host.services().values().stream().filter(type::isInstance).map(type::cast).findFirst().orElseThrow();
    }

    private static List<Service> baseServices() {
        return Host.services().values().stream().filter(BaseService.class::isInstance).collect(Collectors.toList());
    }
}
