/*
 * Checks ServiceConfiguration for the "camera" module. Counters are kept as persistent system
 * properties, stay at or above zero and can be reset. Values that are unparsable or blank fall
 * back to the caller's default, and full property names can be built without the persist prefix.
 */
package com.garnelix.service.configuration;

import static org.junit.Assert.assertEquals;

import android.os.SystemProperties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServiceConfigurationTest {

    @Test
    public void countersLiveUnderTheModuleStatsAndNeverGoBelowZero() {
        ServiceConfiguration config = new ServiceConfiguration("camera");

        // Decrementing at zero leaves 0, so the sequence runs 0, 0, 1, 2, 1 and ends at 1.
        config.decrementCounter("crash");
        config.incrementCounter("crash");
        config.incrementCounter("crash");
        config.decrementCounter("crash");

        assertEquals(1, config.getCounter("crash"));
        // The counter lives in a system property under the module's stats counter key.
        assertEquals("1", SystemProperties.get("persist.logi.camera.stats.cnt.crash"));
        config.resetCounter("crash");
        assertEquals(0, config.getCounter("crash"));
    }

    @Test
    public void unparsableOrBlankValuesFallBackToTheDefault() {
        ServiceConfiguration config = new ServiceConfiguration("camera");
        // "high" is not an integer and "  " is blank, so both reads below return their defaults, 7
        // and "def".
        SystemProperties.set("persist.logi.camera.level", "high");
        SystemProperties.set("persist.logi.camera.name", "  ");

        assertEquals(7, config.getPropertyInt("level", 7));
        assertEquals("def", config.getPropertyString("name", "def"));
        // With false, the name is built without the persist prefix.
        assertEquals("logi.camera.level", config.getPropertyFullName("level", false));
    }
}
