/*
 * Before each test the host boots and a SystemServiceManager is bound. Tests fake the death of a
 * service process with processDied, which reaches Robolectric's record of bound services and calls
 * onServiceDisconnected on each connection from another thread. The results are read from the log,
 * the crash and restart counters in the service configurations, ShadowProcess's kill record, the
 * PowerManager reboot count and the latest dialog. SystemServiceRebootTest uses processDied too.
 */
package com.garnelix.service.systemservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.PowerManager;
import android.os.Process;
import android.widget.TextView;

import com.garnelix.host.Host;
import com.garnelix.service.configuration.ServiceConfiguration;
import com.garnelix.service.ledservice.LEDService;
import com.garnelix.service.models.control.SystemServiceType;
import com.garnelix.service.systemservice.dummy.DummyService;
import com.garnelix.service.systemservice.dummy.DummyServiceManager;
import com.garnelix.service.ui.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A service that dies is noticed, counted, and every service is killed for a fresh start. */
@RunWith(RobolectricTestRunner.class)
public class SystemServiceSupervisionTest {
    private final SystemServiceManager mSystemService = new SystemServiceManager();

    @Before
    public void boot() {
        assertTrue(Host.problems(), Host.boot(Duration.ofSeconds(90)));
        assertTrue(mSystemService.bind());
    }

    @Test
    public void aServiceDyingRestartsAllServices() {
        processDied(DummyService.class);

        // The kill-all path logs "Suicide!!!"; the dead service's crash counter and the system
        // restart counter each become 1, and the process kills its own pid.
        assertTrue(Host.runUntil(() -> Host.logged("Suicide!!!"), Duration.ofSeconds(10)));
        assertEquals(1, DummyServiceManager.getServiceConfiguration().getCounter(ServiceConfiguration.NAME_CRASH));
        assertEquals(1, SystemServiceManager.getServiceConfiguration().getCounter(SystemServiceProperties.PROP_SERVICES_RESTART_COUNTER));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        // LED was not the service that died, yet it reports not running afterwards.
        assertFalse(mSystemService.isServiceRunning(SystemServiceType.LED));
    }

    /** In instrumentation mode, or with no-reboot-on-crash set, a death is only recorded: nothing restarts. */
    @Test
    public void aDeathIsOnlyRecordedWhenSupervisionIsOff() {
        // The first death happens with instrumentation mode on; the second, of LED, with the mode
        // off but with no-reboot-on-crash set.
        mSystemService.setInstrumentationMode(true);
        processDied(DummyService.class);
        mSystemService.setInstrumentationMode(false);
        SystemServiceManager.getServiceConfiguration().setPropertyBoolean(SystemServiceProperties.PROP_NO_REBOOT_ON_CRASH, true);
        processDied(LEDService.class);

        // The condition is never true, so this only gives the host 300 ms to handle both deaths.
        Host.runUntil(() -> false, Duration.ofMillis(300));
        assertFalse(Host.logged("Killing all services!!!"));
        assertFalse(mSystemService.isServiceRunning(SystemServiceType.DUMMY));
        assertFalse(mSystemService.isServiceRunning(SystemServiceType.LED));
        // AUDIO still runs, so only the dead services stopped, and the restart counter stays 0.
        assertTrue(mSystemService.isServiceRunning(SystemServiceType.AUDIO));
        assertEquals(0, SystemServiceManager.getServiceConfiguration().getCounter(SystemServiceProperties.PROP_SERVICES_RESTART_COUNTER));
    }

    /**
     * At the restart limit the device reboots while under the reboot limit, then the
     * failed-to-start dialog shows; a start that ends OK clears the reboot count.
     */
    @Test
    public void atTheRestartLimitRebootThenTheFailedToStartDialog() {
        final ServiceConfiguration config = SystemServiceManager.getServiceConfiguration();
        // With both limits at 1, the first death reaches the restart limit and reboots, and the
        // second death, at the reboot limit, shows the dialog.
        config.setPropertyInt(SystemServiceProperties.PROP_SERVICES_RESTART_LIMIT, 1);
        config.setPropertyInt(SystemServiceProperties.PROP_FW_START_REBOOT_LIMIT, 1);
        final PowerManager power = RuntimeEnvironment.getApplication().getSystemService(PowerManager.class);

        processDied(DummyService.class);
        assertTrue(Host.runUntil(() -> shadowOf(power).getTimesRebooted() == 1, Duration.ofSeconds(10)));
        processDied(LEDService.class);
        assertTrue(Host.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), Duration.ofSeconds(10)));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.services_failed_dialog_title),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_title)).getText().toString());
        assertFalse(Host.logged("Killing all services!!!"));
        // The second death neither kills the services nor reboots again.
        assertEquals(1, shadowOf(power).getTimesRebooted());

        new DummyServiceManager().callReboot();
        // The restart from callReboot ends OK, which must bring the start reboot counter back to 0
        // within 60 seconds.
        assertTrue(Host.runUntil(() -> config.getCounter(SystemServiceProperties.PROP_FW_START_REBOOT) == 0, Duration.ofSeconds(60)));
    }

    /** The host's part of a process death: each connection to the service hears it is gone, on a binder thread. */
    static void processDied(Class<?> serviceClass) {
        // Private fields of Robolectric's instrumentation shadow, read by reflection; records maps
        // each bound component to a record holding its connections, so the service must be bound.
        final Object bound = ReflectionHelpers.getField(Shadow.extract(ShadowInstrumentation.getInstrumentation()), "realBoundServices");
        final Map<ComponentName, ?> records = ReflectionHelpers.getField(bound, "records");
        final ComponentName component = new ComponentName(RuntimeEnvironment.getApplication(), serviceClass);
        final Set<ServiceConnection> connections = ReflectionHelpers.getField(records.get(component), "connections");
        // Copied so that callbacks which change the connection set do not disturb the loop.
        final List<ServiceConnection> each = new ArrayList<>(connections);
        // A separate thread, as a binder thread would deliver the disconnect, instead of the test
        // thread.
        final Thread thread = new Thread(() -> each.forEach(connection -> connection.onServiceDisconnected(component)));
        thread.start();
        try {
            // Joined so every callback has returned before the caller goes on; an interrupt is
            // passed on by restoring the flag.
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
