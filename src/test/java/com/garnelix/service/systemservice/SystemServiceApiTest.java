/*
 * Before each test the host boots and a SystemServiceManager is bound. The tests stop and start
 * single service types, restart the whole framework through a result listener, and stop and start
 * audio and housekeeping through the service API. Running services are found by scanning
 * Host.services() for instances of a class, so comparing instances from before and after shows
 * whether a service was created again. Service state is read from Host.dump, which must end with
 * "mState=Started".
 */
package com.garnelix.service.systemservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Service;

import com.garnelix.host.Host;
import com.garnelix.service.baseservice.BaseService;
import com.garnelix.service.models.control.SystemServiceResultCode;
import com.garnelix.service.models.control.SystemServiceType;
import com.garnelix.service.systemservice.dummy.DummyService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

/** The ISystemService API, as another app (or a test runner) reaches it through SystemServiceManager. */
@RunWith(RobolectricTestRunner.class)
public class SystemServiceApiTest {
    private final SystemServiceManager mSystemService = new SystemServiceManager();

    @Before
    public void boot() {
        assertTrue(Host.problems(), Host.boot(Duration.ofSeconds(90)));
        assertTrue(mSystemService.bind());
    }

    @Test
    public void stopAndStartBindPerType() {
        // Held so assertNotSame can prove start made a new DummyService instance.
        final Service before = dummyService();

        assertTrue(mSystemService.stop(SystemServiceType.DUMMY));
        assertFalse(mSystemService.isServiceRunning(SystemServiceType.DUMMY));
        // ALL already reports false while only DUMMY is stopped.
        assertFalse(mSystemService.isServiceRunning(SystemServiceType.ALL));
        assertFalse("a type without a binding", mSystemService.stop(SystemServiceType.DUMMY));

        // start waits for the connection, which the main thread delivers: call it as a binder thread would.
        final CompletableFuture<Boolean> started = CompletableFuture.supplyAsync(() -> mSystemService.start(SystemServiceType.DUMMY));
        // The result of runUntil is not asserted; join below then returns what start returned, or
        // rethrows what it threw.
        Host.runUntil(started::isDone, Duration.ofSeconds(15));
        assertTrue(started.join());
        assertTrue(mSystemService.isServiceRunning(SystemServiceType.ALL));
        assertNotSame("bound afresh", before, dummyService());
    }

    /** restartFw stops, unbinds and starts every service again (it used to leave them stopped). */
    @Test
    public void restartFwStartsEveryServiceAgain() {
        // A snapshot of the running instances, compared by identity after the restart.
        final List<Service> before = baseServices();
        final AtomicReference<SystemServiceResultCode> result = new AtomicReference<>();

        // Only the result code is kept; the service name is ignored.
        mSystemService.restartFw(new ISystemServiceResultListener.Stub() {
            @Override
            public void onResult(SystemServiceResultCode code, String serviceName) {
                result.set(code);
            }
        });
        Host.runUntil(() -> result.get() != null, Duration.ofSeconds(60));

        assertEquals(Host.problems(), SystemServiceResultCode.OK, result.get());
        final List<Service> after = baseServices();
        assertEquals(before.size(), after.size());
        // Every service must be Started and must not be one of the instances from before the
        // restart.
        after.forEach(service -> {
            assertTrue(service + " " + Host.dump(service), Host.dump(service).endsWith("mState=Started"));
            assertFalse("created again: " + service, before.contains(service));
        });
    }

    /** A service stopped through the API starts again (audio and housekeeping stayed in Init). */
    @Test
    public void serviceApiStopThenStartRunsTheServiceAgain() {
        // Each type is stopped and started again before the next; the start's message carries
        // Host.problems() for diagnosis.
        for (SystemServiceType type : new SystemServiceType[]{SystemServiceType.AUDIO, SystemServiceType.HK}) {
            assertTrue(mSystemService.serviceApiStop(type, false));
            assertTrue(type + "\n" + Host.problems(), mSystemService.serviceApiStart(type));
        }
        baseServices().forEach(service -> assertTrue(Host.dump(service), Host.dump(service).endsWith("mState=Started")));
    }

    /**
     * Returns null when no DummyService is running, as after a stop.
     */
    private static Service dummyService() {
        return Host.services().values().stream().filter(DummyService.class::isInstance).findFirst().orElse(null);
    }

    /**
     * Every running service that extends BaseService, in the order Host.services() yields them.
     */
    private static List<Service> baseServices() {
        return Host.services().values().stream().filter(BaseService.class::isInstance).collect(Collectors.toList());
    }
}
