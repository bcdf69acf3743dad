package logitech.os;

import static org.junit.Assert.assertEquals;

import android.os.SystemProperties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The build info SDK: the platform release and SDK level come from the platform's properties, read
 * when LOGI_VERSION is first used. The serial is the plug-in's device id (VendorOSManagerTest).
 */
@RunWith(RobolectricTestRunner.class)
public class BuildTest {

    @Test
    public void versionComesFromThePlatformProperties() {
        SystemProperties.set("ro.logitech.build.version.platform.release", "2.4");
        SystemProperties.set("ro.logitech.build.version.platform.sdk", "2");
        assertEquals("2.4", Build.LOGI_VERSION.RELEASE);
        assertEquals(Build.LOGI_VERSION_CODES.BASE, Build.LOGI_VERSION.SDK_INT);
    }
}
