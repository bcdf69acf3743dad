/*
 * Turns broadcast intents that emulate HDMI plug and unplug events into status updates on the
 * observers handed to start. start stores the output and input observers and the CEC controller,
 * then registers this receiver for the three emulation actions. onReceive reads the boolean
 * "plugged" extra and forwards it to the matching observer and port index. stop unregisters the
 * receiver and clears the observers. The observers are set before registering and cleared only
 * after unregistering, so broadcasts delivered through this registration find them set.
 */
package com.garnelix.service.hdmiservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.garnelix.service.hdmiservice.cec.ICECController;

public class HDMIBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = "Logi_HDMIS_" + HDMIBroadcastReceiver.class.getSimpleName();

    public static final String DEV_HDMI_IN = "/dev/emulated_video";
    public static final String ACTION_HDMI1_OUT = "com.garnelix.emulate.HDMI1_OUT";
    public static final String ACTION_HDMI2_OUT = "com.garnelix.emulate.HDMI2_OUT";
    public static final String ACTION_HDMI_IN = "com.garnelix.emulate.HDMI_IN";
    /**
     * Key of the boolean extra carried by each emulation intent; an intent without it counts as
     * unplugged.
     */
    public static final String ACTION_EXT_PLUGGED = "plugged";

    private HDMIObserver mHdmiOutObs, mHdmiInObs;

    private ICECController mCecController;

    /**
     * A non-null output observer marks the receiver as started, so a second call leaves the first
     * observers and registration in place.
     */
    public void start(final Context context, final HDMIObserver hdmiOutObs,
                      final HDMIObserver hdmiInObs, final ICECController cecController) {

        // already started
        if (mHdmiOutObs != null) {
            return;
        }

        mHdmiOutObs = hdmiOutObs;
        mHdmiInObs = hdmiInObs;
        mCecController = cecController;

        // register for broadcasts
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(HDMIBroadcastReceiver.ACTION_HDMI1_OUT);
        intentFilter.addAction(HDMIBroadcastReceiver.ACTION_HDMI2_OUT);
        intentFilter.addAction(HDMIBroadcastReceiver.ACTION_HDMI_IN);

        // stop must be given a context that can unregister this same registration.
        context.registerReceiver(this, intentFilter);
    }

    public void stop(final Context context) {

        // Does nothing if start was never called or stop already ran.
        if (mHdmiOutObs == null) return;

        // unregister from broadcasts
        context.unregisterReceiver(this);

        mHdmiOutObs = null;
        mHdmiInObs = null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (action == null) return;
        boolean isPlugged = intent.getBooleanExtra(ACTION_EXT_PLUGGED, false);

        switch (action) {
            case ACTION_HDMI1_OUT:
                Log.d(TAG, "ACTION_HDMI1_OUT: " + isPlugged);
                // HDMI1-OUT is index 0 and HDMI2-OUT is index 1 on the output observer, while
                // HDMI-IN is index 0 on the input observer; other actions are ignored.
                mHdmiOutObs.updateStatusAndNotify(0, isPlugged);
                break;

            case ACTION_HDMI2_OUT:
                Log.d(TAG, "ACTION_HDMI2_OUT: " + isPlugged);
                mHdmiOutObs.updateStatusAndNotify(1, isPlugged);
                break;

            case ACTION_HDMI_IN:
                Log.d(TAG, "ACTION_HDMI_IN: " + isPlugged);
                mHdmiInObs.updateStatusAndNotify(0, isPlugged);
                break;
        }
    }
}
