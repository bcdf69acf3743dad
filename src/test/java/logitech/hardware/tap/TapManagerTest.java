package logitech.hardware.tap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.Surface;

import com.garnelix.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplayManager;

import java.time.Duration;
import java.util.List;

/**
 * The Tap controller SDK as an app uses it, over the platform's Tap service (its stand-in): an
 * attached Tap display is listed, connected and ready, and takes a display orientation. Its
 * brightness is the plug-in's screen brightness (VendorOSManagerTest).
 */
@RunWith(RobolectricTestRunner.class)
public class TapManagerTest {

    @Test
    public void anAttachedTapIsListedAndTakesAnOrientation() {
        // Attached before the start (one added later: ModeTapRecheckTest).
        final int displayId = ShadowDisplayManager.addDisplay("w1280dp-h800dp", "FLARE Tap");
        assertTrue("Not all services ready:\n" + Host.problems(), Host.boot(Duration.ofSeconds(90)));
        final TapManager tap = new TapManager();

        final List<TapDevice> devices = tap.getTapDevices();
        assertEquals(1, devices.size());
        assertEquals(displayId, devices.get(0).getDisplayId());
        assertTrue(tap.isTapDeviceConnected());
        assertTrue(tap.isTapDisplayReady());

        assertTrue(tap.setTapDisplayOrientation(Surface.ROTATION_90));
        assertEquals(Surface.ROTATION_90, tap.getTapDevice(devices.get(0).getId()).getDisplayConfiguration());
    }
}
