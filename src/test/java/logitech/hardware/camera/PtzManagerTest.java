/*
 * Requires Host.boot to report the services ready within 90 seconds, then drives the camera SDK
 * from one test method. Each step waits with Host.runUntil on state that a callback or listener
 * fills in. The manager comes from getInstance's callback into an AtomicReference. Each open gets
 * its own Callback, so the refused open's events cannot mix with the real open's events. The
 * opened device's capabilities are compared field by field with the manager's characteristics. A
 * relative pan is then started and stopped while a listener records motion events, and close must
 * show up as a "closed" event.
 */
package logitech.hardware.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garnelix.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import vendor.logi.hardware.LogiHALPtz.V1_0.LogiHALPtzDevice;

/**
 * The PTZ SDK as another app uses it, over the program's PTZF service: the manager lists the one
 * camera, opens it (an unknown id is refused), tells its characteristics, reports the motors'
 * motion to a listener, and closes it. One test: the manager is one per process.
 */
@RunWith(RobolectricTestRunner.class)
public class PtzManagerTest {
    /**
     * Upper bound for each Host.runUntil wait below; the boot wait has its own 90 seconds.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(5);

    @Test
    public void anotherAppOpensTheCameraWatchesItMoveAndClosesIt() {
        assertTrue("Not all services ready:\n" + Host.problems(), Host.boot(Duration.ofSeconds(90)));
        final AtomicReference<PtzManager> manager = new AtomicReference<>();
        // The manager is handed over through a callback, not returned, so it is kept in the
        // AtomicReference and read with get() in the conditions that follow.
        PtzManager.getInstance(RuntimeEnvironment.getApplication(), manager::set);
        // The camera list may be empty at first, so the test waits until at least one id appears;
        // the first id is then taken as the real camera.
        assertTrue(Host.runUntil(() -> !manager.get().getPtzCameras().isEmpty(), TIMEOUT));
        final String id = manager.get().getPtzCameras().get(0);

        // The bad id gets its own Callback. The expected text is built exactly as Callback.onError
        // builds it, "error " plus the code, so only ERROR_PTZ_DEVICE matches.
        final Callback refused = new Callback();
        manager.get().open("no-such-camera", PtzManager.DEVICE_MODE_CONTROL, refused, null);
        assertTrue(Host.runUntil(() -> refused.mEvents.contains("error " + PtzManager.StateCallback.ERROR_PTZ_DEVICE),
                TIMEOUT));

        final Callback callback = new Callback();
        manager.get().open(id, callback);
        // Success is seen only through onOpened storing the device; until then mDevice holds null.
        assertTrue(Host.runUntil(() -> callback.mDevice.get() != null, TIMEOUT));
        final PtzDevice device = callback.mDevice.get();
        // The characteristics come from the manager, not the device, and each compared field must
        // agree with what the opened device reports.
        final PtzDeviceCharacteristics characteristics = manager.get().getCharacteristics();
        assertEquals(id, characteristics.cameraId);
        assertEquals(device.getCapabilities().features, characteristics.features);
        assertEquals(device.getCapabilities().panRange, characteristics.panRange);
        assertEquals(device.getCapabilities().zoomRange, characteristics.zoomRange);

        final List<PtzDeviceEvent> motion = new ArrayList<>();
        // Only onMotionEvent records anything; the waits below look at the event list alone, so
        // the other callbacks are left empty.
        device.registerListener(new PtzDevice.Listener() {
            @Override
            public void onMotionStarted(PtzDevice d) {
            }

            @Override
            public void onMotionEvent(PtzDevice d, PtzDeviceEvent event) {
                motion.add(event);
            }

            @Override
            public void onIdle(PtzDevice d) {
            }

            @Override
            public void onError(PtzDevice d, int error) {
            }
        }, null);
        device.pan(PtzDevice.MOVE_RELATIVE, PtzDevice.DIRECTION_RIGHT, PtzDevice.SPEED_DEFAULT);
        // Any event with a non-zero pan speed shows the move started; no particular event order is
        // required.
        assertTrue(Host.runUntil(() -> motion.stream().anyMatch(event -> event.panSpeed != 0), TIMEOUT));
        device.stopMoving();
        // motion is non-empty here because the previous wait found an event, so get(size() - 1)
        // stays in range; the newest event must show the pan stopped.
        assertTrue(Host.runUntil(() -> motion.get(motion.size() - 1).panSpeed == 0, TIMEOUT));
        // The third argument is the allowed difference: the SDK's pan position must be within 360
        // of what the HAL device reports for PAN.
        assertEquals(LogiHALPtzDevice.getInstance().getPosition(LogiHALPtzDevice.PAN), device.getPanPosition(), 360);

        device.close();
        // Closing is checked only by waiting for the "closed" entry that onClosed adds.
        assertTrue(Host.runUntil(() -> callback.mEvents.contains("closed"), TIMEOUT));
    }

    /**
     * Records one open attempt: the device from onOpened, and a text entry for each close,
     * disconnect or error, so the waits can test for them by string.
     */
    private static final class Callback extends PtzManager.StateCallback {
        final AtomicReference<PtzDevice> mDevice = new AtomicReference<>();
        final List<String> mEvents = new ArrayList<>();

        @Override
        public void onOpened(PtzDevice camera) {
            mDevice.set(camera);
        }

        @Override
        public void onClosed(PtzDevice camera) {
            mEvents.add("closed");
        }

        @Override
        public void onDisconnected(PtzDevice camera) {
            mEvents.add("disconnected");
        }

        @Override
        public void onError(PtzDevice camera, int error) {
            mEvents.add("error " + error);
        }
    }
}
