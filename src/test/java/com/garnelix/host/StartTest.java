package com.garnelix.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Service;

import com.garnelix.service.baseservice.BaseService;
import com.garnelix.service.models.control.SystemServiceType;
import com.garnelix.service.systemservice.SystemService;
import com.garnelix.service.systemservice.SystemServiceApplication;
import com.garnelix.service.systemservice.SystemServiceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The start, and its check. Robolectric creates the manifest's Application,
 * SystemServiceApplication, as Android would; the program's own code starts SystemService and
 * every service. This prints what came up (each service's own dump, the ServiceManager names),
 * checks that every service is bound, initialised and started, and stops.
 * Run: mvn -B test -Dtest=StartTest -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void allServicesComeUpFromTheApplication() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof SystemServiceApplication);

        final boolean ready = Host.boot(Duration.ofSeconds(90));
        System.out.println("==== What came up ====\n" + Host.dump());
        assertTrue("Not all services ready:\n" + Host.problems(), ready);

        // Bound: through the SystemService client, as another app would ask.
        final SystemServiceManager systemService = new SystemServiceManager();
        assertTrue(systemService.bind());
        for (SystemServiceType type : SystemServiceType.values()) {
            assertTrue("bound: " + type, systemService.isServiceRunning(type));
        }

        // Initialised and started: each service's own dump.
        final List<Service> services = new ArrayList<>(Host.services().values());
        assertEquals(1, services.stream().filter(SystemService.class::isInstance).count());
        final List<String> states = services.stream().filter(BaseService.class::isInstance)
                .map(service -> service.getClass().getSimpleName() + " " + Host.dump(service))
                .collect(Collectors.toList());
        assertEquals(states.toString(), SystemServiceType.values().length - 1, states.size());
        states.forEach(state -> assertTrue(state, state.endsWith("mState=Started")));
    }
}
