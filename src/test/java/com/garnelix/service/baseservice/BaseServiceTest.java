/*
 * Checks the service lifecycle as a client sees it, using a SystemServiceManager and a
 * DummyServiceManager against the program that Host boots under Robolectric. The first test sets
 * system properties before boot so that nothing starts at boot and the dummy service stalls in
 * init, then checks how start and stop calls are answered. The second test boots fully and
 * attaches connection and base-service listeners to a dummy client. It then restarts the service
 * and fires the old binder's death recipients by hand, and checks that the client reconnects and
 * registers its listeners again. Calls that may wait on the main thread go through call, so that
 * Host.runUntil can keep that thread running.
 */
package com.garnelix.service.baseservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Binder;
import android.os.IBinder;
import android.os.ServiceManager;
import android.os.SystemProperties;

import com.garnelix.host.Host;
import com.garnelix.service.models.control.RebootReason;
import com.garnelix.service.models.control.ServicesStopReason;
import com.garnelix.service.models.control.SystemServiceType;
import com.garnelix.service.systemservice.SystemServiceManager;
import com.garnelix.service.systemservice.dummy.DummyService;
import com.garnelix.service.systemservice.dummy.DummyServiceManager;
import com.garnelix.service.systemservice.dummy.IDummyService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/** The BaseService lifecycle as its clients see it, and the client side that follows a service. */
@RunWith(RobolectricTestRunner.class)
public class BaseServiceTest {
    /**
     * Both tests share one system-service client, and each test binds it itself after booting.
     */
    private final SystemServiceManager mSystemService = new SystemServiceManager();

    /** A service whose init has not finished is bound, but refuses to start and ignores a stop. */
    @Test
    public void nothingStartsOrStopsBeforeInit() {
        // Both properties are set before Host.boot so that the boot reads them: no service starts
        // at boot, and the dummy service never finishes its init.
        SystemProperties.set("persist.logi.lss.no-start-at-boot", "true");
        SystemProperties.set("persist.logi.dummy.hang_on_init", "true");
        Host.boot(Duration.ZERO);
        assertTrue(Host.runUntil(mSystemService::bind, Duration.ofSeconds(10)));

        // The manager's start goes through call, and it reports success. The next line asks the
        // service's own API instead, and that refuses while init is unfinished.
        assertTrue(call(() -> mSystemService.start(SystemServiceType.DUMMY)));
        assertFalse(mSystemService.serviceApiStart(SystemServiceType.DUMMY));
        // The stop is answered true but does nothing: the warning is logged and the service still
        // counts as running.
        assertTrue(mSystemService.serviceApiStop(SystemServiceType.DUMMY, false));
        assertTrue(Host.logged("Trying to stop Service which hasn't been started"));
        assertTrue(mSystemService.isServiceRunning(SystemServiceType.DUMMY));
    }

    /** After its service's binder dies, a client binds the new one and hands it its listeners again. */
    @Test
    public void aClientFollowsItsServiceAfterABinderDeath() {
        // Host.problems() is the failure message, so a failed boot says what went wrong.
        assertTrue(Host.problems(), Host.boot(Duration.ofSeconds(90)));
        assertTrue(mSystemService.bind());
        final DummyServiceManager dummy = new DummyServiceManager();
        // The list is a CopyOnWriteArrayList because listener callbacks arrive on other threads
        // while the test thread reads the list.
        final List<String> connection = new CopyOnWriteArrayList<>();
        dummy.addConnectionListener(new IServiceConnectionListener() {
            @Override
            public void onServiceConnected() {
                connection.add("connected");
            }

            @Override
            public void onServiceDisconnected() {
                connection.add("disconnected");
            }
        });
        final AtomicInteger heard = new AtomicInteger();
        dummy.registerListener(new IBaseServiceListener.Stub() {
            @Override
            public void onRebootRequired(RebootReason reason, boolean force, long postponeMillis, long delayMillis) {
                heard.incrementAndGet();
            }

            @Override
            public void onStopAllServices(ServicesStopReason reason, ICompletionCallback callback) {
            }
        });
        // The value 7 marks the first service instance. After the restart a reading of 0 shows
        // that the client talks to a fresh service.
        dummy.setDummyValue(7);
        // The test waits for exactly one "connected" and then clears the list, so that later it
        // holds only the events caused by the restart.
        assertTrue(Host.runUntil(() -> connection.equals(List.of("connected")), Duration.ofSeconds(5)));
        connection.clear();
        // The binder is taken before the restart, so the death fired below is the death of the
        // first service's binder.
        final IBinder old = ServiceManager.getService(IDummyService.class.getName());

        // The dummy service goes and comes back (a new process); the old binder then dies.
        assertTrue(mSystemService.stop(SystemServiceType.DUMMY));
        assertTrue(call(() -> mSystemService.start(SystemServiceType.DUMMY)));
        call(() -> {
            // The recipients are copied into a new list first, so that a recipient that unlinks
            // itself inside binderDied does not change the list being iterated.
            new ArrayList<>(shadowOf((Binder) old).getDeathRecipients()).forEach(IBinder.DeathRecipient::binderDied);
            return true;
        });

        // Printing the list as the failure message shows which events did arrive.
        assertTrue(connection.toString(), Host.runUntil(() -> connection.size() == 2, Duration.ofSeconds(5)));
        assertEquals(List.of("disconnected", "connected"), connection);
        assertEquals("the new service", 0, dummy.getDummyValue());
        // The new service calls its listeners directly. The count reaches 1 only if the client
        // registered its listener again with that instance.
        dummyService().onRebootRequired(RebootReason.FW_UPDATE, false, 0, 0);
        assertTrue("listener registered again", Host.runUntil(() -> heard.get() == 1, Duration.ofSeconds(5)));
    }

    /** Runs a call as a binder thread would, while the main thread keeps running. */
    private static boolean call(java.util.function.Supplier<Boolean> call) {
        // supplyAsync runs the call on the common ForkJoinPool, away from the thread that runUntil
        // keeps running.
        final CompletableFuture<Boolean> result = CompletableFuture.supplyAsync(call);
        // The result of runUntil is ignored. join then waits if the call is still running, or
        // rethrows its failure wrapped in CompletionException.
        Host.runUntil(result::isDone, Duration.ofSeconds(15));
        return result.join();
    }

    private static DummyService dummyService() {
        // The dummy service is found by type among the host's running services, and orElseThrow
        // fails the test if none is running.
        return Host.services().values().stream().filter(DummyService.class::isInstance).map(DummyService.class::cast)
                .findFirst().orElseThrow();
    }
}
