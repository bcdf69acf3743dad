package com.garnelix.service.aicvservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.garnelix.host.Host;
import com.garnelix.service.configuration.ServiceConfiguration;
import com.garnelix.service.cvengineservice.CVEngineService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;

/**
 * Recovery of the CV engine (AicvErrorHandler): each runtime error the engine reports restarts the
 * engine (soft); the fifth within 20 s restarts the CV engine service (hard). Both counts are AICV
 * properties, where the properties dump reads them.
 */
@RunWith(RobolectricTestRunner.class)
public class AicvRecoveryTest {

    private static final String SOFT = AICVServiceProperties.PROP_SOFT_RECOVERY_COUNT;
    private static final String HARD = AICVServiceProperties.PROP_HARD_RECOVERY_COUNT;

    private final ServiceConfiguration mAicvProperties = AICVServiceManager.getServiceConfiguration();

    @Before
    public void boot() {
        assertTrue(Host.problems(), Host.boot(Duration.ofSeconds(90)));
    }

    @Test
    public void engineErrorsAreRecoveredAndCounted() {
        for (int error = 1; error <= 4; error++) {
            reportEngineError();
            final int soft = error;
            assertTrue(Host.runUntil(() -> mAicvProperties.getPropertyInt(SOFT, 0) == soft, Duration.ofSeconds(3)));
            waitForRecoveryPass();
        }
        assertEquals(0, mAicvProperties.getPropertyInt(HARD, 0));

        final Object engine = engine();
        reportEngineError();
        assertTrue(Host.runUntil(() -> mAicvProperties.getPropertyInt(HARD, 0) == 1, Duration.ofSeconds(5)));
        // A new CV engine service hosts a running engine.
        // While it restarts, no CV engine service (or engine) is there for a moment.
        assertTrue(Host.runUntil(() -> {
            final Object current = engine();
            return current != null && current != engine && ReflectionHelpers.<Boolean>callInstanceMethod(current, "isStarted");
        }, Duration.ofSeconds(5)));
        assertEquals(4, mAicvProperties.getPropertyInt(SOFT, 0));
        assertEquals(1, mAicvProperties.getPropertyInt(HARD, 0));
    }

    /** As libaicv does: a runtime error reported on the engine's delegate. */
    private static void reportEngineError() {
        ReflectionHelpers.callInstanceMethod(engine(), "onRuntimeError", ClassParameter.from(String.class, "engine fault"));
    }

    /** The engine hears again only once the error handler's worker has finished its pass. */
    private static void waitForRecoveryPass() {
        final Looper worker = ShadowLooper.getAllLoopers().stream()
                .filter(looper -> "aicv_error_handler".equals(looper.getThread().getName()))
                .reduce((first, last) -> last).orElseThrow();
        shadowOf(worker).idle();
    }

    private static Object engine() {
        return Host.services().values().stream().filter(CVEngineService.class::isInstance)
                .reduce((first, last) -> last).map(service -> ReflectionHelpers.getField(service, "mDelegate")).orElse(null);
    }
}
