/*
 * Builds a ConnectedDisplays snapshot from the platform display list. It drops any display whose
 * name contains TAP_NAME and keeps the default display only while the primary HDMI output reports
 * connected.
 */
package com.garnelix.service.config.manager.display;

import android.graphics.Point;
import android.view.Display;

import androidx.annotation.NonNull;

import com.garnelix.service.config.manager.hdmi.InternalHDMIManager;
import com.garnelix.syncdatamodel.model.device.DeviceDisplay;

public class DisplaysProvider {
    private static final String TAG = "Logi_CfgS_" + DisplaysProvider.class.getSimpleName();
    private static final String TAP_NAME = "FLARE";
    private final InternalHDMIManager mHhdmiManager;
    private final AndroidDisplayManager mAndroidDisplayManager;

    public DisplaysProvider(@NonNull InternalHDMIManager hhdmiManager,
                            @NonNull AndroidDisplayManager androidDisplayManager) {
        mHhdmiManager = hhdmiManager;
        mAndroidDisplayManager = androidDisplayManager;
    }


    /**
     * The HDMI service is queried only when the loop reaches the default display, because the ||
     * short-circuits for every other display.
     */
    public ConnectedDisplays collectConnectedDisplays() {
        final ConnectedDisplays displays = new ConnectedDisplays();

        for (Display display : mAndroidDisplayManager.getDisplays()) {
            if (!isTap(display)) {
                // This reduces to "not default, or primary HDMI connected". For example, the
                // default display (id 0) is skipped while HDMI is unplugged, but a display with id
                // 2 is kept whatever the HDMI state.
                if (!isDefaultDisplay(display) || isDefaultDisplay(display) && mHhdmiManager.isPrimaryHdmiConnected()) {
                    displays.addDisplay(getFromDisplay(display));
                }
            }
        }

        return displays;
    }

    /**
     * Reads the size into a Point and casts the refresh rate to int, which truncates it, so 59.94
     * Hz becomes 59.
     */
    private @NonNull
    DeviceDisplay getFromDisplay(@NonNull Display display) {
        final Point displaySize = new Point();

        display.getSize(displaySize);

        return new DeviceDisplay(
                display.getDisplayId(),
                display.getName(),
                displaySize.x,
                displaySize.y,
                (int) display.getRefreshRate()
        );
    }

    private boolean isDefaultDisplay(Display display) {
        return display.getDisplayId() == Display.DEFAULT_DISPLAY;
    }

    private boolean isTap(Display display) {
        return display.getName().contains(TAP_NAME);
    }
}
