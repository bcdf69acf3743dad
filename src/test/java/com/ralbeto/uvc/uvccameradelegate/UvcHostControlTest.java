/*
 * Each test starts from a live stream. The setup registers one camera, boots the host, broadcasts
 * boot completion and waits for the UVC service's HAL subscription. It then binds the UVC and AICV
 * managers, and a USB host connects and starts a 1920 by 1080 stream at 30. The tests send
 * controls as that host would and poll the gadget HAL, the PTZ HAL or the AICV manager for the
 * effect.
 */
package com.ralbeto.uvc.uvccameradelegate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.camera2.CameraManager;

import com.garnelix.host.Host;
import com.garnelix.service.aicvservice.AICVServiceManager;
import com.garnelix.service.models.aicv.AICVExecutionMode;
import com.garnelix.service.models.uvc.UVCState;
import com.garnelix.service.uvcservice.UVCServiceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.time.Duration;

import vendor.fih.hardware.logi_uvc.V1_0.LogiUVCDevice;
import vendor.logi.hardware.LogiHALPtz.V1_0.LogiHALPtzDevice;

/**
 * Controls a USB host sets on the UVC gadget (the HAL stand-in) while it streams: applied to the
 * camera and echoed to the HAL, head moves passed to the PTZF service (motor HAL stand-in), and
 * extension units that switch AI framing through the AICV service.
 */
@RunWith(RobolectricTestRunner.class)
public class UvcHostControlTest {

    /**
     * Sent through hostSetPUControl; the other three values go through hostSetCameraControl.
     */
    private static final int PU_BRIGHTNESS = 0x02;
    private static final int CT_ZOOM_ABSOLUTE = 0x0B;
    /**
     * The two extension unit numbers share hostSetCameraControl with the camera terminal zoom
     * selector.
     */
    private static final int XU_CROP_ASSIST = 124;
    private static final int XU_ZR_AUTO_FRAME = 502;

    private final LogiUVCDevice mDevice = LogiUVCDevice.getInstance();
    private final AICVServiceManager mAicv = new AICVServiceManager();

    @Before
    public void streaming() {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(CameraManager.class))
                .addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        assertTrue(Host.problems(), Host.boot(Duration.ofSeconds(90)));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(Host.runUntil(() -> Host.logged("HAL_SERVICE_SUB success!"), Duration.ofSeconds(10)));
        final UVCServiceManager uvc = new UVCServiceManager();
        // Both managers must bind; && stops at the first failure.
        assertTrue(uvc.bind() && mAicv.bind());
        mDevice.hostConnect();
        mDevice.hostStartStream(0, 1920, 1080, 30);
        // Controls are sent only after the stream is reported started, so every test runs against
        // an active stream.
        assertTrue(Host.runUntil(() -> uvc.getUVCState() == UVCState.StreamStarted, Duration.ofSeconds(10)));
    }

    @Test
    public void processingUnitControlIsEchoedToTheHal() {
        mDevice.hostSetPUControl(PU_BRIGHTNESS, 5);

        // The value is read back from the HAL's processing-unit record, so what is checked is the
        // echo to the HAL.
        assertTrue(Host.runUntil(() -> mDevice.getCameraPU().UVC_PU_BRIGHTNESS == 5, Duration.ofSeconds(5)));
    }

    @Test
    public void zoomMovesTheLensThroughPtzf() {
        // The delegate reaches the PTZF service 9.5 s after its start.
        assertTrue(Host.runUntil(() -> Host.logged("HAL_SERVICE_SUB_PTZ success!"), Duration.ofSeconds(15)));
        // The wait above for the PTZ subscription log keeps this zoom from arriving before the
        // delegate can reach the PTZF service.
        mDevice.hostSetCameraControl(CT_ZOOM_ABSOLUTE, 300);

        // The zoom axis must end at the raw control value, 300, with no scaling.
        assertTrue(Host.runUntil(() -> LogiHALPtzDevice.getInstance().getPosition(LogiHALPtzDevice.ZOOM) == 300,
                Duration.ofSeconds(5)));
    }

    @Test
    public void autoFrameSwitchesAicvRoomWatch() {
        // Value 1 turns auto framing on and maps to ROOM_WATCH; the 0 below maps to DISABLED.
        mDevice.hostSetCameraControl(XU_ZR_AUTO_FRAME, 1);
        assertTrue(Host.runUntil(() -> mAicv.getExecutionMode() == AICVExecutionMode.ROOM_WATCH, Duration.ofSeconds(5)));

        mDevice.hostSetCameraControl(XU_ZR_AUTO_FRAME, 0);
        assertTrue(Host.runUntil(() -> mAicv.getExecutionMode() == AICVExecutionMode.DISABLED, Duration.ofSeconds(5)));
    }

    /** Crop assist: mode in the low byte, feature flags (1 AICV, 2 PTZ) in bits 16..23. */
    @Test
    public void cropAssistModeFollowsItsFeatureFlags() {
        // 0x00010001 carries mode byte 1 and flags 1 (AICV only), which gives ROOM_WATCH.
        mDevice.hostSetCameraControl(XU_CROP_ASSIST, 0x00010001);
        assertTrue(Host.runUntil(() -> mAicv.getExecutionMode() == AICVExecutionMode.ROOM_WATCH, Duration.ofSeconds(5)));

        // AICV flag clear: ignored.
        mDevice.hostSetCameraControl(XU_CROP_ASSIST, 0x00020001);
        // Flags 2 (PTZ only) with mode 1 are logged as ignored, and the next line checks that the
        // AICV mode stays unchanged.
        assertTrue(Host.runUntil(() -> Host.logged("setExecutionMode ignore!!"), Duration.ofSeconds(5)));
        assertEquals(AICVExecutionMode.ROOM_WATCH, mAicv.getExecutionMode());

        // Flags 3 (AICV and PTZ) with the same mode 1 give MANUAL instead of ROOM_WATCH.
        mDevice.hostSetCameraControl(XU_CROP_ASSIST, 0x00030001);
        assertTrue(Host.runUntil(() -> mAicv.getExecutionMode() == AICVExecutionMode.MANUAL, Duration.ofSeconds(5)));
    }
}
