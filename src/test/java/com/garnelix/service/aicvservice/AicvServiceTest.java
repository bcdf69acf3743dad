package com.garnelix.service.aicvservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Binder;
import android.os.IBinder;

import com.garnelix.host.Host;
import com.garnelix.service.models.aicv.AICVExecutionMode;
import com.garnelix.service.models.ptzf.PtzfInput;
import com.garnelix.service.models.ptzf.PtzfType;
import com.garnelix.service.ptzfservice.PtzfServiceListenerStub;
import com.garnelix.service.ptzfservice.PtzfServiceManager;
import com.garnelix.stubs.aicv.AicvScene;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** AI framing through the started AICV service (AICVServiceManager), with the CV engine stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AicvServiceTest {

    private final AICVServiceManager mAicv = new AICVServiceManager();
    private final PtzfServiceManager mPtzf = new PtzfServiceManager();

    @Before
    public void boot() {
        assertTrue(Host.problems(), Host.boot(Duration.ofSeconds(90)));
        assertTrue(mAicv.bind() && mPtzf.bind());
    }

    @Test
    public void executionModeIsKeptAndAnnounced() {
        final List<AICVExecutionMode> announced = new CopyOnWriteArrayList<>();
        mAicv.registerListener(new AICVServiceListenerStub() {
            @Override
            public void onExecutionModeChanged(AICVExecutionMode mode) {
                announced.add(mode);
            }
        });

        mAicv.setExecutionMode(AICVExecutionMode.ROOM_WATCH);

        assertEquals(AICVExecutionMode.ROOM_WATCH, mAicv.getExecutionMode());
        assertTrue(Host.runUntil(() -> announced.equals(List.of(AICVExecutionMode.ROOM_WATCH)), Duration.ofSeconds(3)));
    }

    /** The engine counts the people in view; the service answers its instant and average counts. */
    @Test
    public void peopleInViewAreCounted() {
        AicvScene.setPeopleInView(3);
        assertTrue(Host.runUntil(() -> mAicv.getPersonCountInstant() == 3 && mAicv.getPersonCountAverage() == 3,
                Duration.ofSeconds(5)));
    }

    /** Paused while any client holds its token; resumed when the last one lets go. */
    @Test
    public void pauseHoldsUntilEveryTokenIsReleased() {
        mAicv.setExecutionMode(AICVExecutionMode.ROOM_WATCH);
        final IBinder first = new Binder();
        final IBinder second = new Binder();
        mAicv.pause(first);
        mAicv.pause(second);

        assertFalse(mAicv.resume(first));
        assertTrue(mAicv.isPaused());
        assertTrue(mAicv.resume(second));
        assertFalse(mAicv.isPaused());
    }

    /** A head move by another input pauses auto framing; AICV's own moves do not. */
    @Test
    public void foreignHeadMovePausesAutoFraming() {
        mAicv.setExecutionMode(AICVExecutionMode.ROOM_WATCH);
        final List<PtzfInput> moves = new CopyOnWriteArrayList<>();
        // Registered after AICV's own listener, so it hears each move after AICV has.
        mPtzf.registerListener(new PtzfServiceListenerStub() {
            @Override
            public void onPtzPositionUpdate(PtzfInput input) {
                moves.add(input);
            }
        });

        mPtzf.setAbsolute(PtzfInput.AICV, PtzfType.Pan, 3600);
        assertTrue(Host.runUntil(() -> moves.contains(PtzfInput.AICV), Duration.ofSeconds(3)));
        assertFalse(mAicv.isPaused());

        mPtzf.setAbsolute(PtzfInput.Remote, PtzfType.Pan, 7200);
        assertTrue(Host.runUntil(mAicv::isPaused, Duration.ofSeconds(3)));
    }
}
