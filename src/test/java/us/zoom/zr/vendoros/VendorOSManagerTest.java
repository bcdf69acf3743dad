/*
 * Each test builds a fresh VendorOSManager after the host's services boot and takes one of its
 * managers: audio, video, system, ultrasonic or device mode. It checks results through the
 * manager's own getters and through what the call leaves on the platform. That means system
 * properties, Robolectric shadows of CameraManager, PowerManager and PackageManager, and the
 * application's sent broadcasts and started activities. Private helpers build the inputs and read
 * the outputs: an AudioDeviceInfo or CameraCharacteristics of a given kind, the newest broadcast
 * of an action, and the ZDM service's binder reached by a bindService.
 */
package us.zoom.zr.vendoros;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioDeviceInfo;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.ServiceManager;
import android.os.SystemProperties;

import com.garnelix.host.Host;
import com.garnelix.platform.zoom.zdm.ZdmService;
import com.garnelix.ultrasonicdeviceservice.IUltrasonicDeviceService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import us.zoom.zr.vendoros.audio.IAudioManager;
import us.zoom.zr.vendoros.audio.IUltrasonicDeviceManager;
import us.zoom.zr.vendoros.camera.ICameraManager;
import us.zoom.zr.vendoros.system.IDeviceModeManager;
import us.zoom.zr.vendoros.system.ISystemManager;

/**
 * The vendor plug-in's jobs, reached as the meeting-room app reaches them: a VendorOSManager and
 * its managers, with the program's services and the other programs' stand-ins running. The camera
 * moves and presets are the example's (com.garnelix.platform.zoom.VendorPluginExampleTest).
 */
@RunWith(RobolectricTestRunner.class)
public class VendorOSManagerTest {
    /**
     * Bound for each Host.runUntil wait; boot in setUp gets its own 90 seconds.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(5);

    private Application mApp;
    private VendorOSManager mVendor;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        // The manager is built only after boot succeeds; on failure the message lists
        // Host.problems().
        assertTrue("Not all services ready:\n" + Host.problems(), Host.boot(Duration.ofSeconds(90)));
        mVendor = new VendorOSManager(mApp);
    }

    @Test
    public void capabilityAddsUsbDeviceModeWhenZoomControlsIt() {
        // 31 is the value expected with the controller property unset. After the property is set,
        // the same manager must report 31 with ZRAPI_CAP_USB_DEVICE_MODE ORed in, so getCapability
        // has to read the property on each call.
        assertEquals(31, mVendor.getCapability());
        SystemProperties.set("persist.logitech.devicemode.controller", "Zoom");
        assertEquals(31 | VendorOSManager.ZRAPI_CAP_USB_DEVICE_MODE, mVendor.getCapability());
    }

    @Test
    public void microphoneMuteAndInputSourceType() {
        final IAudioManager audio = mVendor.getAudioManager();
        // Mute is set and read back in both directions, so a getter stuck at one value fails.
        assertTrue(audio.muteMicrophone(true));
        assertTrue(audio.isMicrophoneMuted());
        assertTrue(audio.muteMicrophone(false));
        assertFalse(audio.isMicrophoneMuted());

        // The devices carry only a type: HDMI must map to 2 and a USB device to 0.
        assertEquals(2, audio.getAudioInputSourceType(deviceOfType(AudioDeviceInfo.TYPE_HDMI)));
        assertEquals(0, audio.getAudioInputSourceType(deviceOfType(AudioDeviceInfo.TYPE_USB_DEVICE)));
    }

    @Test
    public void autoFramingPausesAndResumesTheAicvService() {
        final ICameraManager camera = mVendor.getVideoManager();
        // Turning framing off and then on for camera "0" checks that the getter follows each set.
        assertTrue(camera.setAutoFramingOn("0", false));
        assertFalse(camera.isAutoFramingOn("0"));
        assertTrue(camera.setAutoFramingOn("0", true));
        assertTrue(camera.isAutoFramingOn("0"));
    }

    @Test
    public void cameraDeviceTypeFollowsTheLensFacing() {
        final CameraManager cameras = mApp.getSystemService(CameraManager.class);
        // Both cameras are added on the shadow CameraManager before the video manager is fetched.
        // Id "9" is never added, so the last check covers an unknown id.
        shadowOf(cameras).addCamera("1", characteristics(CameraCharacteristics.LENS_FACING_BACK));
        shadowOf(cameras).addCamera("2", characteristics(CameraCharacteristics.LENS_FACING_EXTERNAL));
        final ICameraManager camera = mVendor.getVideoManager();
        // Back-facing maps to 3, external to 4, and the unknown id to 2.
        assertEquals(3, camera.getCameraDeviceType("1"));
        assertEquals(4, camera.getCameraDeviceType("2"));
        assertEquals(2, camera.getCameraDeviceType("9"));
    }

    @Test
    public void deviceIdIsTheSerialOrElseTheBootSerial() {
        final ISystemManager system = mVendor.getSystemManager();
        // The order matters. With only the boot serial set, it is used. Once logi.serialno is set,
        // it takes precedence.
        SystemProperties.set("logi.boot.serialno", "BOOT123");
        assertEquals("BOOT123", system.getDeviceId());
        SystemProperties.set("logi.serialno", "SER456");
        assertEquals("SER456", system.getDeviceId());
    }

    @Test
    public void systemCallsReachTheVendorAppService() {
        final ISystemManager system = mVendor.getSystemManager();
        // A set followed by a get on the same manager must return the same code.
        system.deliverPairingCode("4711");
        assertEquals("4711", system.getPairingCode());

        assertTrue(system.setSleepOn(true));
        assertTrue(system.isInSleep());
        // The newest sleep-status broadcast must carry status true; the default false makes a
        // missing extra fail.
        final Intent sleep = lastBroadcast(ZRIntentDefinition.EVENT_SYSTEM_SLEEP_STATUS_CHANGED);
        assertTrue(sleep.getBooleanExtra("status", false));
        assertTrue(system.setSleepTimeOut(600));
        assertEquals(600, system.getSleepTimeOut());

        // Display 0 is switched off and must then read as off.
        assertTrue(system.setScreenOn(0, false));
        assertFalse(system.isScreenOn(0));

        assertTrue(system.restartSystem());
        // Success is checked on the shadow PowerManager by its reboot count, which must be exactly
        // one.
        assertEquals(1, shadowOf(mApp.getSystemService(PowerManager.class)).getTimesRebooted());
    }

    @Test
    public void zoomCloudCommandsReachTheZdmAppUnlessDisabled() {
        final ISystemManager system = mVendor.getSystemManager();
        final ZdmService zdm = zdmService();
        system.accessZoomCloudForCommand("cmd://first");
        // The test waits for the first command to arrive. The second is then checked without a
        // wait, together with the order of both.
        assertTrue(Host.runUntil(() -> zdm.getCommands().size() == 1, TIMEOUT));
        system.accessZoomCloudForCommand("cmd://second");
        assertEquals(Arrays.asList("cmd://first", "cmd://second"), zdm.getCommands());

        // With the enable property set to "false", a third command must not arrive, so the count
        // stays at 2.
        SystemProperties.set("persist.logitech.zdmservice.enable", "false");
        system.accessZoomCloudForCommand("cmd://third");
        assertEquals(2, zdm.getCommands().size());
    }

    @Test
    public void launchSystemSettingsStartsTheSettingsApp() {
        final ISystemManager system = mVendor.getSystemManager();
        system.launchSystemSettings(mApp);
        // With no settings app installed, the launch must start nothing.
        assertNull(shadowOf(mApp).getNextStartedActivity());

        final ComponentName settings = new ComponentName("com.garnelix.videocollaboration.froggersettings",
                "com.garnelix.videocollaboration.froggersettings.MainActivity");
        final IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // The component is registered with a MAIN/LAUNCHER filter. With it present, the launch
        // must target exactly that component and carry FLAG_ACTIVITY_NEW_TASK.
        shadowOf(mApp.getPackageManager()).addActivityIfNotPresent(settings);
        shadowOf(mApp.getPackageManager()).addIntentFilterForActivity(settings, launcher);

        system.launchSystemSettings(mApp);
        final Intent started = shadowOf(mApp).getNextStartedActivity();
        assertEquals(settings, started.getComponent());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void screenBrightnessGoesToTheTap() {
        final ISystemManager system = mVendor.getSystemManager();
        assertTrue(system.setScreenBrightness(0.42f));
        // The brightness must read back within 0.001 of the value set.
        assertEquals(0.42f, system.getScreenBrightness(), 0.001f);
    }

    @Test
    public void ultrasonicToneStartsAndStops() throws Exception {
        // The ultrasonic service's ready broadcast must already be on record, with status true,
        // before any manager call.
        final Intent ready = lastBroadcast(ZRIntentDefinition.EVENT_ULTRASONIC_DEVICE_STATUS);
        assertTrue(ready.getBooleanExtra("status", false));

        final IUltrasonicDeviceManager ultrasonic = mVendor.getUltrasonicManager();
        // The tone service is looked up directly in ServiceManager, so its state is read apart
        // from the manager under test.
        final IUltrasonicDeviceService tone = IUltrasonicDeviceService.Stub.asInterface(
                ServiceManager.getService("ultrasonicdeviceservice"));
        assertTrue(ultrasonic.isReady());
        assertTrue(ultrasonic.setVolume(50));
        // Each setter must return true, including a tone duration of -1.
        assertTrue(ultrasonic.setToneDuration(-1));
        assertTrue(ultrasonic.setFrequencyData(new ArrayList<>(Arrays.asList(19500, 20500))));
        assertTrue(ultrasonic.start(true));
        assertEquals(3, tone.getState()); // TONE_PLAYING
        assertTrue(ultrasonic.start(false));
        assertEquals(5, tone.getState()); // TONE_STOPPED
    }

    @Test
    public void usbDeviceModeStartsAndEnds() {
        final IDeviceModeManager deviceMode = mVendor.getDeviceModeManager();
        deviceMode.setAutoEnterDeviceModeEnabled(true);
        assertTrue(deviceMode.isAutoEnterDeviceModeEnabled());

        // Starting is checked three ways: the return value, the status getter, and the "status"
        // extra of the newest device-mode broadcast. The default -1 makes a missing extra fail.
        assertTrue(deviceMode.startDeviceMode());
        assertEquals(ZRSystemDeviceModeStatus.USB_DEVICE_MODE_ACTIVE, deviceMode.getDeviceModeStatus());
        assertEquals(ZRSystemDeviceModeStatus.USB_DEVICE_MODE_ACTIVE,
                lastBroadcast(ZRIntentDefinition.EVENT_SYSTEM_DEVICE_MODE_STATUS).getIntExtra("status", -1));
        assertTrue(deviceMode.endDeviceMode());
        assertEquals(ZRSystemDeviceModeStatus.USB_DEVICE_MODE_IDLE, deviceMode.getDeviceModeStatus());
    }

    private static AudioDeviceInfo deviceOfType(int type) {
        return AudioDeviceInfoBuilder.newBuilder().setType(type).build();
    }

    private static CameraCharacteristics characteristics(int lensFacing) {
        // Fresh characteristics get only LENS_FACING, set through the shadow, which is the one key
        // the lens-facing test varies.
        final CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        final ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, lensFacing);
        return characteristics;
    }

    /**
     * Scans every broadcast the application has sent and keeps the last one with a matching
     * action, so the newest wins. The method fails the test when none matches and never returns
     * null.
     */
    private Intent lastBroadcast(String action) {
        final List<Intent> sent = shadowOf(mApp).getBroadcastIntents();
        Intent last = null;
        for (Intent intent : sent) {
            if (action.equals(intent.getAction())) {
                last = intent;
            }
        }
        assertTrue("no broadcast " + action, last != null);
        return last;
    }

    /** The ZDM app's service, as a bind of its component reaches it. */
    private ZdmService zdmService() {
        // The binder arrives in onServiceConnected, so it is kept in an AtomicReference that the
        // wait below polls.
        final AtomicReference<IBinder> binder = new AtomicReference<>();
        mApp.bindService(new Intent().setComponent(new ComponentName("com.garnelix.platform.zoom.zdm",
                "com.garnelix.platform.zoom.zdm.ZdmService")), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                binder.set(service);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        assertTrue(Host.runUntil(() -> binder.get() != null, TIMEOUT));
        // The cast relies on the bound IBinder being the ZdmService object itself, which lets the
        // test call getCommands directly.
        return (ZdmService) binder.get();
    }
}
