/*
 * Sets system properties, runs PropertiesDump.main with System.out captured, and searches the
 * printed text for each key followed by its value on the next, deeper-indented line. Three kinds
 * of key are checked: keys set directly, a key written by the firmware-version helper and a key
 * written by the config service. A key that is declared but never set is also checked, and it
 * prints a placeholder in place of a value.
 */
package com.garnelix.service.systemservice.dump;

import static org.junit.Assert.assertTrue;

import android.os.SystemProperties;

import com.garnelix.service.config.ConfigServiceManager;
import com.garnelix.service.config.ConfigServiceProperties;
import com.garnelix.service.fwupdate.utils.FWVersionsUtil;
import com.garnelix.service.models.update.FWUpdateSubsystem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/** The command-line dump prints every declared key under its full name, with its value. */
@RunWith(RobolectricTestRunner.class)
public class PropertiesDumpTest {

    @Test
    public void printsEachKeyUnderItsPersistOrTempNameWithItsValue() {
        SystemProperties.set("persist.logi.dummy.crash_on_init", "true");
        SystemProperties.set("logi.mode.host-detected", "1");

        final String dump = run();

        // The persisted key is matched without its leading indent, so only the key, newline and
        // value layout is pinned.
        assertTrue(dump, dump.contains("persist.logi.dummy.crash_on_init\n        true\n"));
        // persist = false: the temp name and the temp value.
        assertTrue(dump, dump.contains("    logi.mode.host-detected\n        1\n"));
        // crash_on_stop is never set here, so the dump prints the text "no value" under it.
        assertTrue(dump, dump.contains("persist.logi.dummy.crash_on_stop\n        no value\n"));
    }

    /** The firmware versions and the config service's keys are read where their services write them. */
    @Test
    public void printsFirmwareVersionsAndConfigKeysUnderTheNamesTheirServicesWrite() {
        FWVersionsUtil.dumpVersionIntoSystemProperty(FWUpdateSubsystem.Audio, "1.9.42");
        // The config service stores the port under the persist name that the second assertion
        // looks for.
        new ConfigServiceManager().getConfiguration().setPropertyString(ConfigServiceProperties.PROP_PROXY_FIRWALL_PORT_CONFIG, "3128");

        final String dump = run();

        assertTrue(dump, dump.contains("    logi.fwupd.ver.audio\n        1.9.42\n"));
        assertTrue(dump, dump.contains("    persist.logi.cfg.proxy.port\n        3128\n"));
    }

    /**
     * Swaps System.out for an in-memory stream for the length of one dump and returns everything
     * main printed.
     */
    private static String run() {
        final PrintStream out = System.out;
        final ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // With autoflush on, each println goes straight into the buffer before toString reads it.
        System.setOut(new PrintStream(printed, true));
        try {
            PropertiesDump.main(new String[0]);
        } finally {
            // Restored in finally, so a main that throws does not leave later tests printing into
            // this buffer.
            System.setOut(out);
        }
        return printed.toString();
    }
}
