/*
 * Each test boots the host, binds a PtzfServiceManager and registers a listener that collects
 * every motion update and the input behind every position update in copy-on-write lists. The tests
 * then move the head absolutely, relatively, to the cosmetic center and to out-of-range targets
 * and read the position back with getAbsolute, and one test kills the motor HAL to check recovery.
 * Callbacks arrive asynchronously, so they are awaited with Host.runUntil, while absolute
 * positions are asserted right after the call.
 */
package com.garnelix.service.ptzfservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garnelix.host.Host;
import com.garnelix.service.models.ptzf.PtData;
import com.garnelix.service.models.ptzf.PtzData;
import com.garnelix.service.models.ptzf.PtzfData;
import com.garnelix.service.models.ptzf.PtzfInput;
import com.garnelix.service.models.ptzf.PtzfType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import vendor.logi.hardware.LogiHALPtz.V1_0.LogiHALPtzDevice;

/**
 * Pan/tilt/zoom control through the started PTZF service, as other apps reach it
 * (PtzfServiceManager); the motors are the LogiHALPtz stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PtzfServiceTest {

    /**
     * JUnit creates a new instance for each test, so the manager and both lists start fresh every
     * time.
     */
    private final PtzfServiceManager mPtzf = new PtzfServiceManager();
    private final List<PtzfData> mMotions = new CopyOnWriteArrayList<>();
    /**
     * Tests compare this list with a one-element list, so an extra update or an update from
     * another input fails.
     */
    private final List<PtzfInput> mMovedBy = new CopyOnWriteArrayList<>();

    @Before
    public void boot() {
        assertTrue(Host.problems(), Host.boot(Duration.ofSeconds(90)));
        assertTrue(mPtzf.bind());
        mPtzf.registerListener(new IPtzfServiceListener.Stub() {
            @Override
            public void onUpdate(PtzfData motion) {
                mMotions.add(motion);
            }

            @Override
            public void onPtzPositionUpdate(PtzfInput input) {
                mMovedBy.add(input);
            }
        });
    }

    @Test
    public void absolutePtzMoveIsReadBack() {
        // Pan, tilt and zoom must read back at once, with no wait, while the position-update
        // callback is awaited afterwards.
        mPtzf.setAbsolutePtz(PtzfInput.UI, new PtzData.Builder().setPan(36000).setTilt(-7200).setZoom(300).build());

        assertEquals(36000, mPtzf.getAbsolute(PtzfType.Pan));
        assertEquals(-7200, mPtzf.getAbsolute(PtzfType.Tilt));
        assertEquals(300, mPtzf.getAbsolute(PtzfType.Zoom));
        assertTrue(Host.runUntil(() -> mMovedBy.equals(List.of(PtzfInput.UI)), Duration.ofSeconds(3)));
    }

    @Test
    public void relativePanRunsUntilStopped() {
        mPtzf.moveRelative(PtzfInput.Remote, PtzfType.Pan, -1);
        // Moving with direction -1, the motion is expected to report pan as 1 while the absolute
        // pan falls below -3600.
        assertTrue(Host.runUntil(() -> mPtzf.getMotion().getPan() == 1 && mPtzf.getAbsolute(PtzfType.Pan) < -3600,
                Duration.ofSeconds(3)));

        mPtzf.stopMovePtz();
        // Read right after the stop; the later equality shows the head does not drift once the
        // final motion update reports pan 0.
        final int stoppedAt = mPtzf.getAbsolute(PtzfType.Pan);
        assertTrue(Host.runUntil(() -> !mMotions.isEmpty() && mMotions.get(mMotions.size() - 1).getPan() == 0,
                Duration.ofSeconds(3)));
        assertEquals(stoppedAt, mPtzf.getAbsolute(PtzfType.Pan));
        assertTrue(Host.runUntil(() -> mMovedBy.equals(List.of(PtzfInput.Remote)), Duration.ofSeconds(3)));
    }

    @Test
    public void cosmeticCenterZoomsOutAndCentersTheHead() {
        // The head then starts far from this point, at pan -36000, tilt 7200 and zoom 300, so
        // passing needs a real move on all three axes.
        LogiHALPtzDevice.getInstance().setCosmeticCenter(3600, -1800);
        mPtzf.setAbsolutePtz(PtzfInput.UI, new PtzData.Builder().setPan(-36000).setTilt(7200).setZoom(300).build());

        assertTrue(mPtzf.goCosmeticCenter());

        assertEquals(3600, mPtzf.getCosmeticCenter().getPan());
        assertEquals(3600, mPtzf.getAbsolute(PtzfType.Pan));
        assertEquals(-1800, mPtzf.getAbsolute(PtzfType.Tilt));
        // Zoom ends at 100, down from 300.
        assertEquals(100, mPtzf.getAbsolute(PtzfType.Zoom));
    }

    /** A single-axis target out of range is dropped; a pan/tilt target is clamped into range. */
    @Test
    public void outOfRangeTargetsAreDroppedOrClamped() {
        // A known start of 0, 0, 100 lets the dropped targets below show up as unchanged values.
        mPtzf.setAbsolutePtz(PtzfInput.UI, new PtzData.Builder().setPan(0).setTilt(0).setZoom(100).build());
        mPtzf.setAbsolute(PtzfInput.UI, PtzfType.Pan, 100000);
        mPtzf.setAbsolute(PtzfInput.UI, PtzfType.Zoom, 600);
        assertEquals(0, mPtzf.getAbsolute(PtzfType.Pan));
        assertEquals(100, mPtzf.getAbsolute(PtzfType.Zoom));

        // The same out-of-range pan through setAbsolutePt is clamped instead: 100000 becomes
        // 90000, and tilt -100000 becomes -54000.
        mPtzf.setAbsolutePt(PtzfInput.UI, new PtData.Builder().setPan(100000).setTilt(-100000).build());
        assertEquals(90000, mPtzf.getAbsolute(PtzfType.Pan));
        assertEquals(-54000, mPtzf.getAbsolute(PtzfType.Tilt));
    }

    /** The motor HAL restarts: the service reconnects and moves and motion reports work again. */
    @Test
    public void motorHalDeathIsRecovered() {
        LogiHALPtzDevice.die();
        assertTrue(Host.runUntil(() -> Host.logged("ILogiHALPtz died"), Duration.ofSeconds(3)));
        // Cleared so that a non-empty list later proves a motion report after the reconnect.
        mMotions.clear();

        // The move is retried on each poll, for up to 10 seconds, because moves made before the
        // service reconnects may not take effect; the loop ends once tilt reads back 3600.
        assertTrue(Host.runUntil(() -> {
            mPtzf.setAbsolute(PtzfInput.UI, PtzfType.Tilt, 3600);
            return mPtzf.getAbsolute(PtzfType.Tilt) == 3600;
        }, Duration.ofSeconds(10)));
        assertTrue(Host.runUntil(() -> !mMotions.isEmpty(), Duration.ofSeconds(3)));
    }
}
