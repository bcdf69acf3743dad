/*
 * Registers camera "0", boots the host, broadcasts boot completion and waits for the UVC service's
 * HAL subscription log line before binding the manager. The test then acts as a USB host on the
 * gadget HAL: it connects, starts a stream and stops it. After each step it polls the manager
 * until the reported state, format, resolution and frame rate follow.
 */
package com.garnelix.service.uvcservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.camera2.CameraManager;

import com.garnelix.host.Host;
import com.garnelix.service.models.uvc.UVCFormat;
import com.garnelix.service.models.uvc.UVCState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.time.Duration;

import vendor.fih.hardware.logi_uvc.V1_0.LogiUVCDevice;

/**
 * The USB video stream a host opens on the UVC gadget (the HAL stand-in), as the UVC service
 * reports it to other apps through UVCServiceManager.
 */
@RunWith(RobolectricTestRunner.class)
public class UvcServiceTest {

    private final UVCServiceManager mUvc = new UVCServiceManager();
    /**
     * The HAL singleton, so the host events raised on it go to the same instance the service uses.
     */
    private final LogiUVCDevice mDevice = LogiUVCDevice.getInstance();

    @Before
    public void boot() {
        // The device's camera "0", and the boot the system announces.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(CameraManager.class))
                .addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        assertTrue(Host.problems(), Host.boot(Duration.ofSeconds(90)));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // No host event is sent until this log line appears, so the stream start below is not
        // raised before the service's subscription.
        assertTrue(Host.runUntil(() -> Host.logged("HAL_SERVICE_SUB success!"), Duration.ofSeconds(10)));
        assertTrue(mUvc.bind());
    }

    @Test
    public void hostStreamIsReportedUntilItStops() {
        mDevice.hostConnect();
        // The arguments are a format index, width, height and frame rate; index 2 must be reported
        // as MJPEG.
        mDevice.hostStartStream(2, 1280, 720, 30);

        // Host.problems() is the failure message, so a timeout prints what the host recorded.
        assertTrue(Host.problems(), Host.runUntil(() -> mUvc.getUVCState() == UVCState.StreamStarted, Duration.ofSeconds(10)));
        assertEquals(UVCFormat.MJPEG, mUvc.getUVCFormat());
        assertEquals(1280, mUvc.getUVCResolution().getWidth());
        assertEquals(720, mUvc.getUVCResolution().getHeight());
        assertEquals(30, mUvc.getUVCFPS());

        mDevice.hostStopStream();
        assertTrue(Host.runUntil(() -> mUvc.getUVCState() == UVCState.StreamStopped, Duration.ofSeconds(10)));
        // After the stop, the reported frame rate drops to 0.
        assertEquals(0, mUvc.getUVCFPS());
    }
}
