/*
 * Drives the key-filter stages the way the input pipeline would, checking each against the
 * program's running services. It boots those services on the host, registers a receiver for the
 * two broadcast actions and fakes two keyboard-source input devices. It then feeds hand-built key
 * events to a RemoteInterceptor whose next stage records every event it is handed. Each scenario
 * first empties the shared lists mPassed and mBroadcast, then runs the main looper through
 * Host.runUntil so that posted work and timeouts fire before it asserts. State set by one
 * scenario, such as the remote mode bound to ui or the forced device mode, stays in place for the
 * scenarios after it.
 */
package com.android.server.accessibility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.input.InputManager;
import android.os.Binder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;

import com.garnelix.host.Host;
import com.garnelix.service.fwupdate.FWUpdateServiceManager;
import com.garnelix.service.models.mode.DeviceMode;
import com.garnelix.service.models.remote.RemoteMode;
import com.garnelix.service.models.update.FWUpdateReturnCode;
import com.garnelix.service.modeservice.ModeServiceManager;
import com.garnelix.service.remoteservice.RemoteServiceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.InputDeviceBuilder;
import org.robolectric.shadows.ShadowInputEvent;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import vendor.fih.hardware.logitech_hid.V1_0.CommandIndex;
import vendor.fih.hardware.logitech_hid.V1_0.LogitechHidDevice;
import vendor.logi.hardware.LogiHALPtz.V1_0.LogiHALPtzDevice;

/**
 * The accessibility key filters' example: system_server's part and no more. With the program's
 * services running, it builds the input filter's two stages, RemoteInterceptor and
 * UserActivityDetector, each chained to a stage that records what passes on, and feeds them keys
 * from the remote (046D:08D5) and from another keyboard, printing what each stage passed on, what
 * was broadcast and what the program did. Where the camera stands is read from the PTZ motors.
 * Run: mvn -B test -Dtest=KeyFiltersExampleTest -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class KeyFiltersExampleTest {
    /**
     * Scan codes are taken from the interceptor's own constants, so the events carry exactly the
     * values it compares against.
     */
    private static final int SCAN_RIGHT = RemoteInterceptor.LINUX_KEYCODE_DPAD_6_RIGHT;
    private static final int SCAN_VOLUME_UP = RemoteInterceptor.LINUX_KEYCODE_VOLUME_UP;
    /**
     * Upper bound for each wait on the looper; runUntil returns false once it elapses, which fails
     * the assertTrue around it.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(5);

    /**
     * Thread-safe lists that the test reads while the next stage and the receiver may append to
     * them during looper runs; clear() empties both between scenarios.
     */
    private final List<KeyEvent> mPassed = new CopyOnWriteArrayList<>();
    private final List<Intent> mBroadcast = new CopyOnWriteArrayList<>();

    @Test
    public void remoteKeysAndUserActivityReachTheProgram() {
        // Boot runs the main looper for up to 90 s; on failure the message carries every warning
        // and error logged so far.
        assertTrue("Not all services ready:\n" + Host.problems(), Host.boot(Duration.ofSeconds(90)));
        final Context app = RuntimeEnvironment.getApplication();
        final IntentFilter broadcasts = new IntentFilter("com.garnelix.intent.action.REMOTE_BUTTON");
        broadcasts.addAction("com.garnelix.intent.action.USER_ACTIVITY");
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mBroadcast.add(intent);
            }
        }, broadcasts);
        // The two devices differ in id and in vendor and product ids; both report a keyboard
        // source.
        final InputDevice remote = device(app, 7, 0x046D, 0x08D5);
        final InputDevice keyboard = device(app, 8, 0x1234, 0x5678);
        final RemoteInterceptor interceptor = new RemoteInterceptor(app);
        // This next stage only records, so mPassed shows exactly what the interceptor passed on,
        // in order.
        interceptor.setNext(new BaseEventStreamTransformation() {
            @Override
            public void onKeyEvent(KeyEvent event, int policyFlags) {
                mPassed.add(event);
            }
        });

        final KeyEvent typed = key(keyboard, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_NUMPAD_6, SCAN_RIGHT);
        interceptor.onKeyEvent(typed, 0);
        // A condition that never holds makes runUntil simply run the looper for 300 ms, giving any
        // posted broadcast time to arrive before asserting that none did.
        Host.runUntil(() -> false, Duration.ofMillis(300));
        print("other keyboard, RIGHT down", interceptor);
        // From the other keyboard, the very same event object is passed on and nothing is
        // broadcast.
        assertSame(typed, mPassed.get(0));
        assertTrue(mBroadcast.isEmpty());

        clear();
        final LogiHALPtzDevice motors = LogiHALPtzDevice.getInstance();
        final int start = motors.getPosition(LogiHALPtzDevice.PAN);
        interceptor.onKeyEvent(key(remote, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_NUMPAD_6, SCAN_RIGHT), 0);
        // Waits while the key is held until the pan position has moved more than 10000 from where
        // it started.
        assertTrue(Host.runUntil(() -> Math.abs(motors.getPosition(LogiHALPtzDevice.PAN) - start) > 10000, TIMEOUT));
        interceptor.onKeyEvent(key(remote, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_NUMPAD_6, SCAN_RIGHT), 0);
        // panMoving treats a RemoteException as still moving, so a failing motor query waits out
        // the timeout instead of passing.
        assertTrue(Host.runUntil(() -> !panMoving(motors), TIMEOUT));
        print("remote, RIGHT down .. up", interceptor);
        System.out.println("==== camera: pan from " + start + " to " + motors.getPosition(LogiHALPtzDevice.PAN) + ", stopped");
        // From the remote, the stage passes on only cancelled ACTION_UP events; allMatch also
        // holds on an empty list, so the broadcast count carries the rest of the check.
        assertTrue(mPassed.stream().allMatch(e -> e.getAction() == KeyEvent.ACTION_UP && e.isCanceled()));
        assertEquals(2, mBroadcast.size());

        clear();
        // bindMode answers with the mode it bound; with ui bound, the remote's RIGHT passes on as
        // DPAD_RIGHT.
        assertEquals(RemoteMode.ui, new RemoteServiceManager().bindMode(RemoteMode.ui, new Binder()));
        interceptor.onKeyEvent(key(remote, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_NUMPAD_6, SCAN_RIGHT), 0);
        print("remote, RIGHT down", interceptor);
        assertEquals(KeyEvent.KEYCODE_DPAD_RIGHT, mPassed.get(0).getKeyCode());

        clear();
        final ModeServiceManager mode = new ModeServiceManager();
        assertTrue(mode.bind());
        mode.setForceDeviceMode(DeviceMode.DEVICE, false);
        // String.valueOf makes a null device mode read "null" instead of throwing while polling.
        assertTrue(Host.runUntil(() -> "DEVICE".equals(String.valueOf(interceptor.getDeviceMode())), TIMEOUT));
        interceptor.onKeyEvent(key(remote, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP, SCAN_VOLUME_UP), 0);
        interceptor.onKeyEvent(key(remote, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP, SCAN_VOLUME_UP), 0);
        final LogitechHidDevice board = LogitechHidDevice.get();
        // The volume key's release is awaited as a write to the board's remote-key-release
        // command.
        assertTrue(Host.runUntil(() -> board.lastWritten(CommandIndex.CMD_REMOTE_KEY_RELEASE) != null, TIMEOUT));
        print("remote, VOLUME_UP down .. up", interceptor);
        System.out.println("==== audio board: remote key pressed " + board.lastWritten(CommandIndex.CMD_REMOTE_KEY_PRESSED)
                + ", released " + board.lastWritten(CommandIndex.CMD_REMOTE_KEY_RELEASE));
        assertTrue(mPassed.stream().allMatch(e -> e.getAction() == KeyEvent.ACTION_UP && e.isCanceled()));
        assertEquals(2, mBroadcast.size());

        clear();
        final FWUpdateServiceManager update = new FWUpdateServiceManager();
        // Short-circuit evaluation means the wait for readiness runs only when bind() succeeded.
        assertTrue(update.bind() && Host.runUntil(update::isReady, TIMEOUT));
        // Built on the test's thread, which runs the main looper, as the detector needs a looper.
        final UserActivityDetector detector = new UserActivityDetector(app);
        // The detector shares the interceptor's recording stage, so what it passes on lands in the
        // same mPassed.
        detector.setNext(interceptor.getNext());
        final KeyEvent a = key(keyboard, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 30);
        detector.onKeyEvent(a, 0);
        // At once when the clock has run 5 s since the start, or else 5 s after the key.
        assertTrue(Host.runUntil(() -> mBroadcast.size() == 1, TIMEOUT.multipliedBy(2)));
        print("UserActivityDetector: other keyboard, A down", null);
        final FWUpdateReturnCode active = update.updateNow(false, false);
        System.out.println("==== firmware update: updateNow() = " + active);
        // The detector passes the key on unchanged, and once user activity has been broadcast,
        // updateNow answers BlockedByUserActivity.
        assertSame(a, mPassed.get(0));
        assertEquals(FWUpdateReturnCode.BlockedByUserActivity, active);
    }

    /** An input device as the input manager lists it. */
    private static InputDevice device(Context app, int id, int vendor, int product) {
        // The name is the ids in hex, so vendor 0x1234 and product 0x5678 give "1234:5678"; adding
        // the device to the shadow InputManager lets lookups by id find it.
        final InputDevice device = InputDeviceBuilder.newBuilder().setId(id).setVendorId(vendor).setProductId(product)
                .setName(String.format("%04X:%04X", vendor, product)).setSources(InputDevice.SOURCE_KEYBOARD).build();
        shadowOf(app.getSystemService(InputManager.class)).addInputDevice(device);
        return device;
    }

    /**
     * Down time and event time both take the current uptime, with repeat count and meta state 0;
     * setting the shadow's device as well makes getDevice() return this device.
     */
    private static KeyEvent key(InputDevice device, int action, int keyCode, int scanCode) {
        final long now = SystemClock.uptimeMillis();
        final KeyEvent key = new KeyEvent(now, now, action, keyCode, 0, 0, device.getId(), scanCode, 0,
                InputDevice.SOURCE_KEYBOARD);
        ((ShadowInputEvent) Shadow.extract(key)).setDevice(device);
        return key;
    }

    private static boolean panMoving(LogiHALPtzDevice motors) {
        try {
            return motors.getMotorStatus(LogiHALPtzDevice.PAN) != 0;
        } catch (RemoteException e) {
            return true;
        }
    }

    /**
     * Called before each scenario so that assertions on index 0 and on sizes see only that
     * scenario's events.
     */
    private void clear() {
        mPassed.clear();
        mBroadcast.clear();
    }

    /** Prints what the stage passed on and what was broadcast. */
    private void print(String input, RemoteInterceptor interceptor) {
        // A null interceptor drops the mode part; a broadcast that carries EXTRA_KEY_EVENT also
        // shows that key.
        System.out.println("==== " + input + (interceptor == null ? "" : " (remote mode " + interceptor.getRemoteMode()
                + ", device mode " + interceptor.getDeviceMode() + ")") + ":\n  passed on "
                + mPassed.stream().map(KeyFiltersExampleTest::describe).collect(Collectors.toList()) + "\n  broadcast "
                + mBroadcast.stream().map(i -> i.getAction() + (i.hasExtra(Intent.EXTRA_KEY_EVENT)
                        ? " " + describe(i.getParcelableExtra(Intent.EXTRA_KEY_EVENT, KeyEvent.class)) : ""))
                        .collect(Collectors.toList()));
    }

    /**
     * For example, a cancelled up event reads "ACTION_UP keyCode=… scanCode=… cancelled".
     */
    private static String describe(KeyEvent e) {
        return KeyEvent.actionToString(e.getAction()) + " keyCode=" + e.getKeyCode() + " scanCode=" + e.getScanCode()
                + (e.isCanceled() ? " cancelled" : "");
    }
}
