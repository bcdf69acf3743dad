/*
 * Checks the System, Secure and Global wrappers and then the settings launch, with nothing booted.
 * Each value is put through a wrapper, and a put must return true. The System and Secure values
 * are read back through android.provider.Settings, and the Global one through the wrapper's
 * getLong. Then launchSystemSettings must record a started activity with the expected action.
 */
package logitech.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The settings SDK: values put through each table's wrapper are read back from the same table of
 * android.provider.Settings, and the system settings screen is launched. No service is involved.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void wrappersStoreInTheirOwnTableAndLaunchTheSettingsScreen() {
        final Application app = RuntimeEnvironment.getApplication();
        assertTrue(Settings.System.putString(app, Settings.System.ROOM_NAME, "Board room"));
        assertEquals("Board room", android.provider.Settings.System.getString(app.getContentResolver(),
                Settings.System.ROOM_NAME));
        assertTrue(Settings.Secure.putInt(app, "vendor_secure_flag", 1));
        // The default 0 differs from the stored 1, so a value that did not land in the Secure
        // table fails the check.
        assertEquals(1, android.provider.Settings.Secure.getInt(app.getContentResolver(), "vendor_secure_flag", 0));
        assertTrue(Settings.Global.putLong(app, "vendor_global_time", 1234L));
        // The default 0L differs from 1234L, so a missing value fails.
        assertEquals(1234L, Settings.Global.getLong(app, "vendor_global_time", 0L));

        Settings.launchSystemSettings(app);
        // getNextStartedActivity gives the intent recorded on the application. Android requires
        // FLAG_ACTIVITY_NEW_TASK when an activity is started from a non-activity context such as
        // this one, hence the flag check.
        final Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_SETTINGS, started.getAction());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
