/*
 * Walks one LogiToneGenerator through its whole lifecycle in a single test. A new generator is
 * initialised and in TONE_INIT. Out-of-range settings are refused before valid ones are taken. A
 * timed tone ends in TONE_STOPPED on its own, while an untimed one plays until stopTone. Release
 * returns the generator to TONE_IDLE.
 */
package com.garnelix.platform.zoom.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garnelix.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

/** The plug-in's ultrasonic tone generator takes its settings and runs the tone's states. */
@RunWith(RobolectricTestRunner.class)
public class LogiToneGeneratorTest {

    @Test
    public void generatorTakesUltrasonicSettingsAndPlaysTones() {
        final LogiToneGenerator generator = new LogiToneGenerator();
        assertTrue(generator.isInited());
        assertEquals(LogiToneGenerator.TONE_STATE.TONE_INIT.getValue(), generator.getState());

        // 101 is refused and 60 taken; no other volumes are checked here.
        assertFalse(generator.setVolume(101));
        assertTrue(generator.setVolume(60));
        // The pair 18000, 20000 is refused and 20500, 19500 taken, so a change in the frequency
        // check shows up here.
        assertFalse(generator.setFrequencyData(new ArrayList<>(Arrays.asList(18000, 20000))));
        assertTrue(generator.setFrequencyData(new ArrayList<>(Arrays.asList(20500, 19500))));

        // With an argument the tone must leave TONE_PLAYING by itself and reach TONE_STOPPED
        // within 2 seconds.
        assertTrue(generator.startTone(300));
        assertEquals(LogiToneGenerator.TONE_STATE.TONE_PLAYING.getValue(), generator.getState());
        assertTrue(Host.runUntil(() -> generator.getState() == LogiToneGenerator.TONE_STATE.TONE_STOPPED.getValue(),
                Duration.ofSeconds(2)));

        assertTrue(generator.startTone());
        // runUntil returning false means the state stayed TONE_PLAYING for the whole second, so
        // the untimed tone keeps going until it is stopped.
        assertFalse(Host.runUntil(() -> generator.getState() != LogiToneGenerator.TONE_STATE.TONE_PLAYING.getValue(),
                Duration.ofSeconds(1)));
        generator.stopTone();
        assertEquals(LogiToneGenerator.TONE_STATE.TONE_STOPPED.getValue(), generator.getState());

        // Release ends in TONE_IDLE, not the TONE_INIT a new generator starts in.
        generator.release();
        assertFalse(generator.isInited());
        assertEquals(LogiToneGenerator.TONE_STATE.TONE_IDLE.getValue(), generator.getState());
    }
}
