/*
 * Follows the HDMI output through the extcon0 node and reports it as output index 0. init fails if
 * the node is missing; otherwise it reads the state file once and reports it. startObserving
 * resolves the node's real path, listens for uevents from that device when the path contains
 * "hdmi", and registers the display listener. Each uevent's STATE value is parsed the same way as
 * the state file: HDMI=1 means connected.
 */
package com.garnelix.service.hdmiservice;

import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.os.UEventObserver;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garnelix.service.halmanager.hdmi.HDMIHalManager;
import com.garnelix.service.utils.log.Logger;
import com.garnelix.service.utils.log.LoggerManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Scanner;

/**
 * Class used to observe the HDMI-OUT pin through extcon.
 */
public class HDMIOutObserverNXP extends HDMIOutObserver {

    private static final String TAG = "Logi_HDMIS_" + HDMIOutObserverNXP.class.getSimpleName();
    private static final Logger LOGGER = LoggerManager.getDefault().getLogger(TAG);
    private static final String EXTCOM_PATH = "/sys/class/extcon/extcon0";
    private static final String EXTCOM_STATE_PATH = "/sys/class/extcon/extcon0/state";

    private final File mExtcomPath = new File(EXTCOM_PATH);
    private final UEventObserver mHdmiOutObs = new UEventObserver() {
        @Override
        public void onUEvent(UEvent event) {
            LOGGER.traceMethodCall("event", event);
            if (mExtcomPath.exists()) {
                // The node is checked on every event so a vanished node is logged instead of
                // reported.
                updateStatusAndNotify(0, parseState(new Scanner(event.get("STATE"))));
                Log.v(TAG, "HDMI OUT plugged = " + getStatusMap().get(0));
            } else {
                Log.e(TAG, EXTCOM_PATH + " doesn't exist!");
            }
        }
    };

    HDMIOutObserverNXP(final HDMIStatusUpdateListener listener,
                       @Nullable final DisplayManager displayManager,
                       @NonNull final Handler handler) {

        super(listener, displayManager, handler);
    }

    @Override
    public synchronized boolean init(@Nullable HDMIHalManager hdmiHalManager) {
        Log.d(TAG, "initHdmiOutStatus");
        if (!mExtcomPath.exists()) {
            Log.e(TAG, "NXP HDMI out observer init failed.");
            return false;
        }

        // Seeds the status map from the state file before any uevent.
        updateStatusAndNotify(0, getCurHdmiOutState());
        return true;
    }

    @Override
    public synchronized void startObserving() {
        try {
            // observe the udev device behind the extcon node, if it is an hdmi one
            if (mExtcomPath.exists() && mExtcomPath.getCanonicalPath().contains("hdmi")) {
                // The part of the resolved path from "/devices" on is the form DEVPATH takes in
                // uevents.
                int start = mExtcomPath.getCanonicalPath().indexOf("/devices");
                if (start == -1) {
                    Log.e(TAG, "Failed to get the index value of device");
                    return;
                }
                mHdmiOutObs.startObserving(DEV_PATH +
                        mExtcomPath.getCanonicalPath().substring(start));
            }
        } catch (IOException e) {
            Log.e(TAG, "start NXP HDMI Out Observing failed: " + e);
        }
        // Runs even when uevent observing was skipped or failed, so display id updates still
        // arrive.
        registerDisplayManagerListener();
    }

    @Override
    public synchronized void stopObserving() {
        unregisterDisplayManagerListener();
        mHdmiOutObs.stopObserving();
    }

    private boolean parseState(Scanner scanner) {
        // findInLine searches only the current line of input, so HDMI=1 must be on the first line.
        boolean state = scanner.findInLine("HDMI=1") != null;
        scanner.close();
        return state;
    }

    private boolean getCurHdmiOutState() {
        boolean hdmiOutState = false;
        try {
            // A missing state file leaves the output reported as disconnected.
            hdmiOutState = parseState(new Scanner(new File(EXTCOM_STATE_PATH)));
        } catch (FileNotFoundException e) {
            Log.e(TAG, "Couldn't read hdmi state from " + EXTCOM_STATE_PATH + ": " + e);
        }
        return hdmiOutState;
    }
}
