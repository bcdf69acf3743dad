/*
 * Wraps the platform DisplayManager and passes display queries and listener registration straight
 * through, without adding any state.
 */
package com.garnelix.service.config.manager.display;

import android.hardware.display.DisplayManager;
import android.view.Display;

public class AndroidDisplayManager {
    private final DisplayManager displayManager;

    public AndroidDisplayManager(DisplayManager displayManager) {

        this.displayManager = displayManager;
    }

    public Display[] getDisplays() {
        return displayManager.getDisplays();
    }

    public void registerDisplayListener(DisplayManager.DisplayListener listener) {
        // With a null Handler, Android delivers the callbacks on the looper of the thread that
        // registers the listener.
        displayManager.registerDisplayListener(listener, null);
    }

    public void unregisterDisplayListener(DisplayManager.DisplayListener listener) {
        displayManager.unregisterDisplayListener(listener);
    }
}
