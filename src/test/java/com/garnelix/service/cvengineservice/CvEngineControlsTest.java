/*
 * Boots the program and binds a PTZF client before each test. The test finds the running
 * CVEngineService, reads its private delegate and asks it for a pan-tilt control, as the engine's
 * native calls would. Calling the control's set with angles in degrees must return the angles
 * reached and move the PTZF service's absolute pan and tilt.
 */
package com.garnelix.service.cvengineservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garnelix.host.Host;
import com.garnelix.service.cvengineservice.controls.PanTiltControl;
import com.garnelix.service.models.ptzf.PtzfType;
import com.garnelix.service.ptzfservice.PtzfServiceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/**
 * The CV engine host: the engine (libaicv, acting here as its JNI calls would) steers the head
 * through the controls the service gives it, which go to the PTZF service.
 */
@RunWith(RobolectricTestRunner.class)
public class CvEngineControlsTest {

    /**
     * The PTZF client reads back the absolute positions that the control produced.
     */
    private final PtzfServiceManager mPtzf = new PtzfServiceManager();

    @Before
    public void boot() {
        assertTrue(Host.problems(), Host.boot(Duration.ofSeconds(90)));
        assertTrue(mPtzf.bind());
    }

    @Test
    public void engineSteersTheHeadInDegrees() {
        final CVEngineService service = (CVEngineService) Host.services().values().stream()
                .filter(CVEngineService.class::isInstance).findFirst().orElseThrow();
        // mDelegate is private, so it is read by reflection.
        final CvEngineServiceDelegate engine = ReflectionHelpers.getField(service, "mDelegate");
        final PanTiltControl panTilt = engine.createPanTiltControl();

        // set is not reachable from the test, so it is called by reflection with primitive float
        // parameters (pan 10, tilt -5).
        final float[] reached = ReflectionHelpers.callInstanceMethod(panTilt, "set",
                ReflectionHelpers.ClassParameter.from(float.class, 10f),
                ReflectionHelpers.ClassParameter.from(float.class, -5f));

        assertArrayEquals(new float[]{10f, -5f}, reached, 0.01f);
        // Pan 10 maps to 36000 and tilt -5 to -18000, so the absolute units are 3600 per degree
        // here.
        assertEquals(36000, mPtzf.getAbsolute(PtzfType.Pan));
        assertEquals(-18000, mPtzf.getAbsolute(PtzfType.Tilt));
    }
}
