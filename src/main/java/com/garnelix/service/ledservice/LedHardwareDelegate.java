/*
 * Drives the red, green, blue and white LEDs by writing text values to per-LED control files.
 * setFlashing shows a color with equal channels on the white LED alone and any other color on the
 * RGB LEDs, as a solid brightness when stepTime is 0 or as a blinking or breathing ramp otherwise.
 * Writes are split between the calling thread and a single-thread executor. Both public methods
 * are synchronized: setFlashing waits for earlier queued writes before writing anything, and
 * turnOff waits until its four disables have run. Per-color locks keep the enable, disable and
 * brightness writes for one LED from interleaving.
 */
package com.garnelix.service.ledservice;

import android.graphics.Color;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LedHardwareDelegate implements IServiceHardware {

    private static final String TAG = "Logi_LEDS_" + LedHardwareDelegate.class.getSimpleName();

    //----Drivers-----------------------------------------------------------------------------------
    private static final String RED_DRIVER = "sys/class/leds/red/";
    private static final String GREEN_DRIVER = "sys/class/leds/green/";
    private static final String BLUE_DRIVER = "sys/class/leds/blue/";
    private static final String WHITE_DRIVER = "sys/class/leds/white/";

    //----Controls----------------------------------------------------------------------------------
    // Takes decimal values comma separated, like: 100,80,60,40,20,0
    private static final String PATTERN_CONTROL = "duty_pcts";

    private static final String STEP_CONTROL = "ramp_step_ms";
    private static final String ENABLE_CONTROL = "blink";
    private static final String BRIGHTNESS_CONTROL = "brightness";

    private static final String LUT_FLAGS_CONTROL = "lut_flags";
    private static final String START_INDEX_CONTROL = "start_idx";

    //----Control values----------------------------------------------------------------------------
    private static final String BLINKING_LUT_FLAGS = Integer.toString(1);
    private static final String BREATHING_LUT_FLAGS = Integer.toString(5);

    /**
     * Blinking uses a two-step ramp per color; breathing spreads 48 steps, shared out among the
     * colors that are on.
     */
    private static final int BLINKING_PATTERN_STEPS_COUNT = 2;
    private static final int BREATHING_PATTERN_STEPS_COUNT = 48;

    private static final String LIGHT_ON = "1";
    private static final String LIGHT_OFF = "0";

    private final Object mRedLock = new Object();
    private final Object mGreenLock = new Object();
    private final Object mBlueLock = new Object();
    private final Object mWhiteLock = new Object();

    //----Working with files should be done on non-main thread-------------------------------------
    private ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    @Override
    public synchronized void setFlashing(int color, int stepTime, boolean isBreathing) {
        // Let writes queued by earlier calls finish before this call writes anything.
        CompletableFuture.runAsync(() -> { }, mExecutor).join();
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        Log.i(TAG, "setFlashing: color " + red + ":" + green + ":" + blue + ", stepTime " + stepTime + ", isBreathing " + isBreathing);

        // Equal channels, including black (0,0,0), go to the white LED with the shared value as
        // brightness; so in the else branch at least one channel is non-zero and colorsCount is
        // never 0.
        if (red == green && green == blue) {
            Log.i(TAG, "All colors are the same, use WHITE LED");
            mExecutor.execute(this::disableRedLight);
            mExecutor.execute(this::disableGreenLight);
            mExecutor.execute(this::disableBlueLight);
            int brightness = red;
            // The white writes in this branch run on the calling thread, while the RGB disables
            // run on the executor.
            if (stepTime == 0) {
                enableWhiteSolidLight(brightness);
            } else {
                String lutFlags;
                int stepsCount = 0;
                if (isBreathing) {
                    lutFlags = BREATHING_LUT_FLAGS;
                    stepsCount = BREATHING_PATTERN_STEPS_COUNT;
                } else {
                    lutFlags = BLINKING_LUT_FLAGS;
                    stepsCount = BLINKING_PATTERN_STEPS_COUNT;
                }
                int startIndex = 0;
                configureColor(WHITE_DRIVER, brightness, lutFlags, stepTime, startIndex, stepsCount);
                enableWhiteLight();
            }
        } else {
            mExecutor.execute(this::disableWhiteLight);
            if (stepTime == 0) {
                mExecutor.execute(() -> enableRedSolidLight(red));
                mExecutor.execute(() -> enableGreenSolidLight(green));
                mExecutor.execute(() -> enableBlueSolidLight(blue));
            } else {
                //create the final Task
                CompletableFuture<Void> future = new CompletableFuture<>();
                int colorsCount = 0;
                if (red != 0) {
                    colorsCount++;
                    future.thenRunAsync(this::enableRedLight, mExecutor);
                } else {
                    future.thenRunAsync(this::disableRedLight, mExecutor);
                }
                if (green != 0) {
                    colorsCount++;
                    future.thenRunAsync(this::enableGreenLight, mExecutor);
                } else {
                    future.thenRunAsync(this::disableGreenLight, mExecutor);
                }
                if (blue != 0) {
                    colorsCount++;
                    future.thenRunAsync(this::enableBlueLight, mExecutor);
                } else {
                    future.thenRunAsync(this::disableBlueLight, mExecutor);
                }
                String lutFlags;
                int stepsCount = 0;
                if (isBreathing) {
                    lutFlags = BREATHING_LUT_FLAGS;
                    // Example: red and blue on with breathing gives 48 / 2 = 24 steps each, red at
                    // start index 0 and blue at 24, so the ranges do not overlap; blinking gives
                    // each lit color 2 steps at start indexes 0, 2, 4.
                    stepsCount = BREATHING_PATTERN_STEPS_COUNT / colorsCount;
                } else {
                    lutFlags = BLINKING_LUT_FLAGS;
                    stepsCount = BLINKING_PATTERN_STEPS_COUNT;
                }
                int startIndex = 0;
                if (red != 0) {
                    configureColor(RED_DRIVER, red, lutFlags, stepTime, startIndex, stepsCount);
                    startIndex += stepsCount;
                }
                if (green != 0) {
                    configureColor(GREEN_DRIVER, green, lutFlags, stepTime, startIndex, stepsCount);
                    startIndex += stepsCount;
                }
                if (blue != 0) {
                    configureColor(BLUE_DRIVER, blue, lutFlags, stepTime, startIndex, stepsCount);
                }
                //resolve final Task
                future.complete(null);
            }
        }
    }

    /**
     * Queues all four disables and blocks until every one has run, so the LEDs are off when it
     * returns.
     */
    @Override
    public synchronized void turnOff() {
        Log.e(TAG, "turnOff");
        CompletableFuture.allOf(
                CompletableFuture.runAsync(this::disableRedLight, mExecutor),
                CompletableFuture.runAsync(this::disableGreenLight, mExecutor),
                CompletableFuture.runAsync(this::disableBlueLight, mExecutor),
                CompletableFuture.runAsync(this::disableWhiteLight, mExecutor)
        ).join();
    }

    /**
     * stepTime is taken as the total ramp time and split over the stepsCount - 1 gaps: 1000 ms
     * over 2 steps stays 1000, over 48 steps becomes 1000 / 47 = 21 by integer division.
     * stepsCount here is 2, 16, 24 or 48, so the divisor is never zero.
     */
    private void configureColor(String driver, int colorBrightness, String lutFlags, int stepTime, int startIndex, int stepsCount) {
        String pattern = createPattern(colorBrightness, stepsCount);
        configurePattern(driver, pattern);
        stepTime /= stepsCount - 1;
        configureStepTime(driver, stepTime);
        configureLutFlags(driver, lutFlags);
        configureStartIndex(driver, startIndex);
    }

    /**
     * Builds a linear ramp from 0 up to intensity, rescaled from 0-255 to percent and truncated.
     * Example: intensity 128 with 2 steps gives 0, then 128 * 100 / 255 = 50.19, so "0,50" once
     * the trailing comma is cut off.
     */
    private String createPattern(int intensity, int stepsCount) {
        StringBuilder pattern = new StringBuilder();
        for (int i = 0; i < stepsCount; i++) {
            Float brightnessLevel = (float) intensity * i / (stepsCount - 1f);
            brightnessLevel = brightnessLevel * 100 / 255;
            pattern.append(brightnessLevel.intValue())
                    .append(",");
        }
        return pattern.substring(0, pattern.length() - 1);
    }

    /**
     * Each enable, disable and solid helper holds its color's lock, so writes to one LED from the
     * executor and from a calling thread do not interleave.
     */
    private void enableRedLight() {
        synchronized (mRedLock) {
            enableLight(RED_DRIVER);
        }
    }

    private void enableGreenLight() {
        synchronized (mGreenLock) {
            enableLight(GREEN_DRIVER);
        }
    }

    private void enableBlueLight() {
        synchronized (mBlueLock) {
            enableLight(BLUE_DRIVER);
        }
    }

    private void enableWhiteLight() {
        synchronized (mWhiteLock) {
            enableLight(WHITE_DRIVER);
        }
    }

    private void enableRedSolidLight(int brightness) {
        synchronized (mRedLock) {
            configureBrightness(RED_DRIVER, brightness);
        }
    }

    private void enableGreenSolidLight(int brightness) {
        synchronized (mGreenLock) {
            configureBrightness(GREEN_DRIVER, brightness);
        }
    }

    private void enableBlueSolidLight(int brightness) {
        synchronized (mBlueLock) {
            configureBrightness(BLUE_DRIVER, brightness);
        }
    }

    private void enableWhiteSolidLight(int brightness) {
        synchronized (mWhiteLock) {
            configureBrightness(WHITE_DRIVER, brightness);
        }
    }

    private void disableRedLight() {
        synchronized (mRedLock) {
            disableLight(RED_DRIVER);
        }
    }

    private void disableGreenLight() {
        synchronized (mGreenLock) {
            disableLight(GREEN_DRIVER);
        }
    }

    private void disableBlueLight() {
        synchronized (mBlueLock) {
            disableLight(BLUE_DRIVER);
        }
    }

    private void disableWhiteLight() {
        synchronized (mWhiteLock) {
            disableLight(WHITE_DRIVER);
        }
    }

    /**
     * Enabling and disabling both write to the blink control, "1" and "0" respectively; solid mode
     * writes the brightness control instead.
     */
    private void enableLight(String driver) {
        String enableControl = driver + ENABLE_CONTROL;
        writeToFile(enableControl, LIGHT_ON);
    }

    private void disableLight(String driver) {
        String enableControl = driver + ENABLE_CONTROL;
        writeToFile(enableControl, LIGHT_OFF);
    }

    private void configurePattern(String driver, String pattern) {
        String patternControl = driver + PATTERN_CONTROL;
        writeToFile(patternControl, pattern);
    }

    private void configureStepTime(String driver, int stepTime) {
        String stepControl = driver + STEP_CONTROL;
        writeToFile(stepControl, Integer.toString(stepTime));
    }

    private void configureBrightness(String driver, int brightness) {
        String brightnessControl = driver + BRIGHTNESS_CONTROL;
        writeToFile(brightnessControl, Integer.toString(brightness));
    }

    private void configureLutFlags(String driver, String lutFlags) {
        String lutControl = driver + LUT_FLAGS_CONTROL;
        writeToFile(lutControl, lutFlags);
    }

    private void configureStartIndex(String driver, int startIndex) {
        String startControl = driver + START_INDEX_CONTROL;
        writeToFile(startControl, Integer.toString(startIndex));
    }

    /**
     * Opens, writes and closes the control file for each value; an IOException is logged and
     * swallowed, so one failed write does not stop the remaining writes.
     */
    private void writeToFile(String controlName, String controlValue) {
        try (FileOutputStream controlFile = new FileOutputStream(controlName)) {
            controlFile.write(controlValue.getBytes());
        } catch (IOException exception) {
            Log.e(TAG, "Failed writing to file: " + controlName + " with exception: " + exception.getMessage());
        }
    }

}
