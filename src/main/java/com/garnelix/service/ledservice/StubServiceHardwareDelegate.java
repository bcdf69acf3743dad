package com.garnelix.service.ledservice;

import android.util.Log;

/**
 * Stub implementation of {@link IServiceHardware} that only logs the requested LED changes.
 */
public class StubServiceHardwareDelegate implements IServiceHardware
{
    private static final String TAG = "Logi_LEDS_" + StubServiceHardwareDelegate.class.getSimpleName();


    @Override
    public void setFlashing(int color, int stepTime, boolean isBreathing)
    {
        // The color is logged as a signed decimal int. For example, Color.WHITE (0xFFFFFFFF) logs
        // as -1.
        Log.i(TAG, "setFlashing: color " + color + ", stepTime " + stepTime + ", isBreathing " + isBreathing);
    }

    @Override
    public void turnOff()
    {
        Log.i(TAG, "turnOff");
    }
}
