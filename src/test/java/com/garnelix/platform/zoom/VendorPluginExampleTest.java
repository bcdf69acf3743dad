package com.garnelix.platform.zoom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garnelix.host.Host;
import com.garnelix.stubs.aicv.AicvScene;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import us.zoom.zr.vendoros.camera.CameraMoveDirection;
import us.zoom.zr.vendoros.camera.ICameraManager;
import vendor.logi.hardware.LogiHALPtz.V1_0.LogiHALPtzDevice;

/**
 * The vendor plug-in's example: the meeting-room app's part and no more. With the program's
 * services running, it takes the plug-in through LogitechVendorManager.getInstance, moves the
 * camera, stores a preset, moves away and recalls it, and asks for the people count, printing what
 * each call returned. Where the camera stands is read from the PTZ motors (the HAL stand-in).
 * Run: mvn -B test -Dtest=VendorPluginExampleTest -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class VendorPluginExampleTest {
    private static final String CAMERA = "0";
    private static final Duration MOVE_TIMEOUT = Duration.ofSeconds(5);

    @Test
    public void meetingRoomAppMovesTheCameraStoresAndRecallsAPresetAndCountsPeople() {
        assertTrue("Not all services ready:\n" + Host.problems(), Host.boot(Duration.ofSeconds(90)));
        final LogiHALPtzDevice motors = LogiHALPtzDevice.getInstance();

        final LogitechVendorManager vendor = LogitechVendorManager.getInstance(RuntimeEnvironment.getApplication());
        print("getCapability()", vendor.getCapability());
        final ICameraManager camera = vendor.getVideoManager();
        // The plug-in opens the PTZ camera on its own, a second after it got the PTZ manager.
        assertTrue(Host.runUntil(() -> Host.logged("PtzDevice::onOpened"), MOVE_TIMEOUT));

        final int start = motors.getPosition(LogiHALPtzDevice.PAN);
        camera.startMoving(CAMERA, CameraMoveDirection.ZRAPI_CAMERA_DIRECTION_RIGHT);
        assertTrue(Host.runUntil(() -> motors.getPosition(LogiHALPtzDevice.PAN) > start + 10000, MOVE_TIMEOUT));
        camera.stopMoving(CAMERA);
        final int preset = motors.getPosition(LogiHALPtzDevice.PAN);
        print("startMoving(RIGHT) .. stopMoving(): pan from " + start + " to", preset);

        print("setPreset(1)", camera.setPreset(CAMERA, 1));
        print("getNumberOfPresets()", camera.getNumberOfPresets(CAMERA));
        assertEquals(1, camera.getNumberOfPresets(CAMERA));

        camera.startMoving(CAMERA, CameraMoveDirection.ZRAPI_CAMERA_DIRECTION_LEFT);
        assertTrue(Host.runUntil(() -> motors.getPosition(LogiHALPtzDevice.PAN) < preset - 20000, MOVE_TIMEOUT));
        camera.stopMoving(CAMERA);
        print("startMoving(LEFT) .. stopMoving(): pan", motors.getPosition(LogiHALPtzDevice.PAN));

        print("goPreset(1)", camera.goPreset(CAMERA, 1));
        assertTrue("camera back at the preset", Host.runUntil(
                () -> Math.abs(motors.getPosition(LogiHALPtzDevice.PAN) - preset) <= 360, MOVE_TIMEOUT));
        print("after goPreset(1): pan", motors.getPosition(LogiHALPtzDevice.PAN));
        final boolean unstored = camera.goPreset(CAMERA, 2);
        print("goPreset(2) (never stored)", unstored);
        assertFalse(unstored);

        // From the AICV service's average of the people the vision engine's stand-in has in view.
        AicvScene.setPeopleInView(2);
        assertTrue(Host.runUntil(() -> vendor.getSensorManager().howManyPeopleInRoom() == 2, MOVE_TIMEOUT));
        print("howManyPeopleInRoom()", vendor.getSensorManager().howManyPeopleInRoom());
    }

    private static void print(String call, Object result) {
        System.out.println("==== " + call + (call.endsWith(")") ? " = " : " ") + result);
    }
}
