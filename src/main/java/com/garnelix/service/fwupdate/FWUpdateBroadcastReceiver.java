/*
 * Listens for two app-private firmware check broadcasts and for screen-on or user-activity
 * broadcasts, and forwards each one to a service delegate. start registers this receiver once with
 * two filters and stores the delegate. stop unregisters it and clears the delegate, so start can
 * run again. onReceive dispatches by action and reads boolean extras that default to false. Events
 * are dropped while no delegate is set.
 */
package com.garnelix.service.fwupdate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garnelix.service.utils.ServiceUtils;
import com.garnelix.service.utils.log.Logger;
import com.garnelix.service.utils.log.LoggerManager;

public class FWUpdateBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "Logi_FWUPDS_" + FWUpdateBroadcastReceiver.class.getSimpleName();
    private static final Logger LOGGER = LoggerManager.getDefault().getLogger(TAG);

    /**
     * Both check actions share this prefix, so they stay in this app's namespace.
     */
    private static final String INTENTS_PREFIX = "com.garnelix.service.fwupdate.";

    private static final String ACTION_DISASTER_CHECK = INTENTS_PREFIX + "DISASTER_CHECK";
    private static final String ACTION_ROUTINE_CHECK = INTENTS_PREFIX + "ROUTINE_CHECK";

    private static final String ACTION_PARAM_FORCED = "forced";
    private static final String ACTION_PARAM_RECOVER = "recover";
    private static final String ACTION_PARAM_ALLOW_DOWNLOADING = "allowDownloading";

    @Nullable
    private FWUpdateServiceDelegate mServiceDelegate;

    public void start(@NonNull Context context, @NonNull FWUpdateServiceDelegate serviceDelegate) {
        // A non-null delegate marks the receiver as registered, so a second start is ignored and
        // the first delegate stays in use.
        if (mServiceDelegate != null) {
            return;
        }

        mServiceDelegate = serviceDelegate;

        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_DISASTER_CHECK);
        filter.addAction(ACTION_ROUTINE_CHECK);
        IntentFilter activityFilter = new IntentFilter();
        activityFilter.addAction(Intent.ACTION_SCREEN_ON);
        activityFilter.addAction("com.garnelix.intent.action.USER_ACTIVITY");
        // From Android 13, each registration must state whether other apps may send to it. The
        // check actions are limited to this app, while screen-on and the activity action stay open
        // to outside senders.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
            context.registerReceiver(this, activityFilter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(this, filter);
            context.registerReceiver(this, activityFilter);
        }
    }

    public void stop(Context context) {
        if (mServiceDelegate == null) {
            return;
        }

        // One unregister call removes both filter registrations made in start.
        context.unregisterReceiver(this);
        mServiceDelegate = null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        LOGGER.traceMethodCall("action", action);
        // Intents without an action are ignored before the switch, which would throw on a null
        // string.
        if (ServiceUtils.isStringEmpty(action)) {
            return;
        }

        switch (action) {
            case ACTION_DISASTER_CHECK:
                handleDisasterCheckIntent(intent);
                break;
            case ACTION_ROUTINE_CHECK:
                handleRoutineCheckIntent(intent);
                break;
            case Intent.ACTION_SCREEN_ON:
            case "com.garnelix.intent.action.USER_ACTIVITY":
                handleUserActivity();
                break;
            default: break;
        }
    }

    private void handleUserActivity() {
        LOGGER.traceMethodCall();

        // Each handler checks the delegate because it is null before start and after stop.
        if (mServiceDelegate == null) {
            Log.e(TAG, "Service Delegate is not provided");
            return;
        }

        mServiceDelegate.updateUserActivityTime();
    }

    private void handleDisasterCheckIntent(Intent intent) {
        LOGGER.traceMethodCall("intent", intent);

        if (mServiceDelegate == null) {
            Log.e(TAG, "Service Delegate is not provided");
            return;
        }

        // forced stays false when the intent has no extras; Bundle.getBoolean also returns false
        // when the key is missing.
        boolean forced = false;
        Bundle extras = intent.getExtras();
        if (extras != null) {
            forced = extras.getBoolean(ACTION_PARAM_FORCED);
        }

        mServiceDelegate.disasterCheckSystem(forced);
    }

    private void handleRoutineCheckIntent(Intent intent) {
        LOGGER.traceMethodCall("intent", intent);

        if (mServiceDelegate == null) {
            Log.e(TAG, "Service Delegate is not provided");
            return;
        }

        // Both flags default to false and are read independently, so an intent can set either one
        // alone.
        boolean recover = false;
        boolean allowDownloading = false;
        Bundle extras = intent.getExtras();
        if (extras != null) {
            recover = extras.getBoolean(ACTION_PARAM_RECOVER);
            allowDownloading = extras.getBoolean(ACTION_PARAM_ALLOW_DOWNLOADING);
        }

        mServiceDelegate.checkSystem(recover, allowDownloading);
    }
}
