/*
 * Stand-in for the binder of the ZDM app's service (component
 * com.garnelix.platform.zoom.zdm/.ZdmService), another program on the device that takes commands
 * for Zoom's cloud device management. This machine has no such cloud: the stand-in keeps the
 * commands it is given, in order.
 */
package com.garnelix.platform.zoom.zdm;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class ZdmService extends IZdmService.Stub {
    private static final String TAG = "ZdmService";

    private final List<String> mCommands = new ArrayList<>();

    public ZdmService() {
    }

    @Override
    public synchronized void acessZoomCloudForCommand(String url) {
        Log.d(TAG, "command: " + url);
        mCommands.add(url);
    }

    /** The commands received so far, oldest first. */
    public synchronized List<String> getCommands() {
        return new ArrayList<>(mCommands);
    }
}
