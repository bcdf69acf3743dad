package com.garnelix.service.systemservice.dump;

import static org.junit.Assert.assertTrue;

import android.os.SystemProperties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/** J10: the command-line dump prints every declared key under its full name, with its value. */
@RunWith(RobolectricTestRunner.class)
public class PropertiesDumpTest {

    @Test
    public void printsEachKeyUnderItsPersistOrTempNameWithItsValue() {
        SystemProperties.set("persist.logi.dummy.crash_on_init", "true");
        SystemProperties.set("logi.mode.host-detected", "1");

        final String dump = run();

        assertTrue(dump, dump.contains("persist.logi.dummy.crash_on_init\n        true\n"));
        // persist = false: the temp name and the temp value.
        assertTrue(dump, dump.contains("    logi.mode.host-detected\n        1\n"));
        assertTrue(dump, dump.contains("persist.logi.dummy.crash_on_stop\n        no value\n"));
    }

    private static String run() {
        final PrintStream out = System.out;
        final ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            PropertiesDump.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        return printed.toString();
    }
}
