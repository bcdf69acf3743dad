/*
 * boot() runs before each test: it boots the host, binds HouseKeepingServiceManager and registers
 * a listener that turns each callback into a string such as "power Standby" in mSeen. Tests send
 * broadcasts or drive the STM board, then use saw() to wait for the matching string. The jobs
 * tests check what an event triggers. The rules tests check filtering and de-duplication by
 * counting entries in mSeen, which is a copy-on-write list because callbacks fill it while the
 * test polls it.
 */
package com.garnelix.service.housekeepingservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.garnelix.host.Host;
import com.garnelix.service.models.control.MeetingState;
import com.garnelix.service.models.housekeeping.PowerState;
import com.garnelix.service.models.housekeeping.SystemWakeUpReason;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import vendor.logitech.hardware.stm.V1_0.StmDevice;

/** Housekeeping through the started service; the STM main board is the HAL stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HouseKeepingServiceTest {

    /**
     * Upper bound for every saw() poll and for the meeting-state wait.
     */
    private static final Duration WAIT = Duration.ofSeconds(5);

    private final HouseKeepingServiceManager mHk = new HouseKeepingServiceManager();
    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Event strings in arrival order; an event told twice appears twice, which the counting tests
     * rely on.
     */
    private final List<String> mSeen = new CopyOnWriteArrayList<>();

    @Before
    public void boot() {
        assertTrue(Host.problems(), Host.boot(Duration.ofSeconds(90)));
        assertTrue(mHk.bind());
        mHk.registerListener(new HouseKeepingListenerStub() {
            @Override
            public void onPowerStateChanged(PowerState state) {
                // Each callback appends a fixed prefix plus the value's string form, and the tests
                // build the same strings to compare.
                mSeen.add("power " + state);
            }

            @Override
            public void onTapConnectionChanged(boolean connected) {
                mSeen.add("tap " + connected);
            }

            @Override
            public void onSystemWakeUp(SystemWakeUpReason reason) {
                mSeen.add("wake " + reason);
            }

            @Override
            public void onOqcOobToolTriggered(boolean on) {
                mSeen.add("oqc " + on);
            }
        });
    }

    // ---- jobs ----

    @Test
    public void screenOffIsStandbyAndShutdownTurnsTheMainBoardOff() {
        // The test pins exact board values: 0 before any broadcast, 2 after screen off and 1 after
        // shutdown.
        assertEquals(0, StmDevice.get().getMainBoardPowerState(0));

        mApp.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        assertTrue(saw("power Standby"));
        assertEquals(PowerState.Standby, mHk.getPowerState());
        assertEquals(2, StmDevice.get().getMainBoardPowerState(0));

        mApp.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        assertTrue(saw("power Off"));
        assertEquals(1, StmDevice.get().getMainBoardPowerState(0));
    }

    @Test
    public void userActivityWakesTheSystem() {
        // The action string alone is enough to wake the system; no extras are sent.
        mApp.sendBroadcast(new Intent("com.garnelix.intent.action.USER_ACTIVITY"));

        assertTrue(saw("wake " + SystemWakeUpReason.WAKE_REASON_USER_ACTIVITY));
    }

    @Test
    public void factoryToolTriggerStartsTheFactoryApp() {
        // Only a package record is installed, so the package manager knows the factory app without
        // any real activity behind it.
        final PackageInfo fqc = new PackageInfo();
        fqc.packageName = "com.evenwell.fqc";
        shadowOf(mApp.getPackageManager()).installPackage(fqc);

        StmDevice.get().triggerOqcOobTool(true);

        assertTrue(saw("oqc true"));
        // Takes the next intent Robolectric recorded as started; its component must be the factory
        // app's list activity.
        final Intent started = shadowOf(mApp).getNextStartedActivity();
        assertEquals("com.evenwell.fqc.FQCTestItemListActivity", started.getComponent().getClassName());
    }

    @Test
    public void collaborationCallMakesTheMeetingAnAudioCall() {
        // The state extra of 1 is expected to map to MeetingState.AudioCall. It is polled through
        // getMeetingState because the listener records no meeting callback.
        mApp.sendBroadcast(new Intent("logitech.intent.action.COLLAB_STATE_CHANGED").putExtra("state", 1));

        assertTrue(Host.runUntil(() -> mHk.getMeetingState() == MeetingState.AudioCall, WAIT));
    }

    // ---- rules ----

    @Test
    public void usbStateWakesOnlyWhenAHostIsConnected() {
        // connected=false goes first and must not wake the system; only the second broadcast may,
        // so exactly one PC-plugged wake entry is expected.
        mApp.sendBroadcast(new Intent("android.hardware.usb.action.USB_STATE").putExtra("connected", false));
        mApp.sendBroadcast(new Intent("android.hardware.usb.action.USB_STATE").putExtra("connected", true));

        assertTrue(saw("wake " + SystemWakeUpReason.WAKE_REASON_PC_PLUGGED_IN));
        assertEquals(1, mSeen.stream().filter(("wake " + SystemWakeUpReason.WAKE_REASON_PC_PLUGGED_IN)::equals).count());
    }

    @Test
    public void factoryToolWithoutTheFactoryAppStartsNothing() {
        // The factory package is not installed here, so listeners are still told of the trigger
        // but no activity may start.
        StmDevice.get().triggerOqcOobTool(true);

        assertTrue(saw("oqc true"));
        assertNull(shadowOf(mApp).getNextStartedActivity());
    }

    @Test
    public void repeatedScreenOffIsToldOnce() {
        // Two screen-off broadcasts in a row must produce one Standby report. Waiting for "power
        // On" lets the earlier broadcasts be handled before the count.
        mApp.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        mApp.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        mApp.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));

        assertTrue(saw("power On"));
        assertEquals(1, mSeen.stream().filter("power Standby"::equals).count());
        // Equivalent to asserting that the state is On.
        assertFalse(mHk.getPowerState() != PowerState.On);
    }

    /** PIR wake-up on is stored as the disable key off, which lets motion wake the device. */
    @Test
    public void pirWakeUpOnIsStoredAsNotDisabled() {
        mHk.setPirWakeUp(true);

        assertTrue(mHk.getPirWakeUp());
        // The default of true means a missing key would fail the check, so the key must actually
        // be stored as false.
        assertFalse(HouseKeepingServiceManager.getServiceConfiguration().getPropertyBoolean("disable-pir-wakeup", true));
    }

    /**
     * Returns false instead of failing when the event does not come within WAIT, so callers wrap
     * it in assertTrue.
     */
    private boolean saw(String event) {
        return Host.runUntil(() -> mSeen.contains(event), WAIT);
    }
}
