/*
 * Reacts to the start results that arrive through this binder listener. An OK result clears both
 * failure counters. Each failure escalates in order: first the delegate restarts the services,
 * then the device reboots, and finally a dialog chain offers support or a factory reset. The
 * counters and limits live in the service configuration under named properties, not in fields, so
 * the escalation state is read fresh on every result. Test mode still counts and reports each
 * crash but takes no action.
 */
package com.garnelix.service.systemservice;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.garnelix.service.configuration.ServiceConfiguration;
import com.garnelix.service.models.control.SystemServiceResultCode;
import com.garnelix.service.systemservice.analytics.SystemServiceAnalyticsManager;
import com.garnelix.service.ui.dialog.DialogType;
import com.garnelix.service.ui.dialog.SystemDialogFactory;
import com.garnelix.service.utils.ServiceUtils;
import com.garnelix.service.utils.log.Logger;
import com.garnelix.service.utils.log.LoggerManager;

/**
 * Class to manage restart of system services when one or more of them stopped.
 */
class ServiceRestartHandler extends ISystemServiceResultListener.Stub {
    private static final String TAG = "Logi_SS_" + ServiceRestartHandler.class.getSimpleName();
    private static final Logger LOGGER = LoggerManager.getDefault().getLogger(TAG);
    /**
     * Also the fallback for the services restart limit, so with no properties set both limits are
     * 3.
     */
    private static final int DEFAULT_REBOOT_LIMIT = 3;

    /**
     * Called only while the services restart counter is below its limit.
     */
    public interface RestartDelegate {
        void restartServices();
    }

    private Context mContext;
    private RestartDelegate mRestartDelegate;
    private boolean mIsTestMode;
    /**
     * Counters are read and written through this configuration by property name; no counts are
     * cached in this object.
     */
    private ServiceConfiguration mSrvCfg = SystemServiceManager.getServiceConfiguration();
    private SystemServiceAnalyticsManager mAnalyticsManager;

    public ServiceRestartHandler(Context context, RestartDelegate restartDelegateDelegate, SystemServiceAnalyticsManager analyticsManager) {
        mContext = context;
        mRestartDelegate = restartDelegateDelegate;
        this.mAnalyticsManager = analyticsManager;
    }

    public void setTestMode(boolean val) {
        mIsTestMode = val;
    }

    @Override
    public void onResult(SystemServiceResultCode code, String msg) {
        LOGGER.traceMethodCall("code", code, "msg", msg);
        // Any OK result clears the restart and reboot counters, so the limits count only consecutive failures.
        if (code == SystemServiceResultCode.OK) {
            Log.d(TAG, "Boot ok");
            resetServicesRestartCounter();
            resetRebootCounter();
        } else {
            handleError(code);
        }
    }

    private void handleError(SystemServiceResultCode code) {
        // The increment happens before the check, so with the default limit of 3 the third
        // consecutive failure reaches it. At the limit the device reboots while the reboot counter
        // is under its limit; past that the failed-to-start dialog is shown instead.
        incrementServicesRestartCounter();
        final boolean isOverLimit = getServicesRestartCounter() >= getServicesRestartLimit();
        if (isOverLimit) {
            Log.e(TAG, "Service restart attempts over-limit, " +
                    "start attempts: " + getServicesRestartCounter() + " attempts limit: " + getServicesRestartLimit());
        }
        // Analytics receive the count after it was raised, so the first failure reports 1, and
        // this happens in test mode too.
        mAnalyticsManager.onSystemServiceCrashed(getServicesRestartCounter());
        if (mIsTestMode) {
            Log.d(TAG, "Test mode, no action on service crash");
            return;
        }
        // Trace with both limits at 3: failures one and two restart services, and the third
        // reboots with the reboot counter at 0, raising it to 1. Until an OK result resets the
        // restart counter, each later failure stays over the limit. So reboots continue until the
        // reboot counter reaches 3, and then the dialog appears.
        if (!isOverLimit) {
            mRestartDelegate.restartServices();
        } else if (getRebootCounter() < getRebootLimit()) {
            // The reboot counter is raised before the reboot call, so that attempt is already
            // counted against the reboot limit.
            incrementRebootCounter();
            ServiceUtils.rebootDevice(mContext);
        } else {
            showFailedToStartDialog();
        }
    }

    private void showFailedToStartDialog() {
        Log.e(TAG, "Show failed to start services dialog");
        // The first listener opens the support dialog and the second opens the factory reset
        // confirmation.
        SystemDialogFactory.createDialog(mContext, DialogType.SERVICES_FAILED_TO_START,
                view -> showSupportDialog(), view -> showFactoryResetDialog(), null)
                .show();
    }

    private void showSupportDialog() {
        Log.e(TAG, "Support provided");
        SystemDialogFactory.createDialog(mContext, DialogType.SUPPORT_SERVICES_FAILED_TO_START).show();
    }

    private void showFactoryResetDialog() {
        Log.e(TAG, "Ask for factory reset confirmation");
        // The confirmation's second listener reopens the failed-to-start dialog, so the user can
        // move between the two dialogs without a reset.
        SystemDialogFactory.createDialog(mContext, DialogType.ASK_FOR_FACTORY_RESET,
                view -> onFactoryResetClicked(), view -> showFailedToStartDialog(), null).show();
    }

    private void onFactoryResetClicked() {
        Log.e(TAG, "do factory reset");
        Intent intent = new Intent(Intent.ACTION_FACTORY_RESET);
        // Limits the factory reset broadcast to the system package; the reason extra names the
        // restart failure.
        intent.setPackage("android");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(Intent.EXTRA_REASON, "Logi services restart failed");
        mContext.sendBroadcast(intent);
    }

    private int getRebootCounter() {
        return mSrvCfg.getCounter(SystemServiceProperties.PROP_FW_START_REBOOT);
    }

    private void incrementRebootCounter() {
        mSrvCfg.incrementCounter(SystemServiceProperties.PROP_FW_START_REBOOT);
    }

    private void resetRebootCounter() {
        mSrvCfg.resetCounter(SystemServiceProperties.PROP_FW_START_REBOOT);
    }

    private int getRebootLimit() {
        return mSrvCfg.getPropertyInt(SystemServiceProperties.PROP_FW_START_REBOOT_LIMIT, DEFAULT_REBOOT_LIMIT);
    }

    private int getServicesRestartCounter() {
        return mSrvCfg.getCounter(SystemServiceProperties.PROP_SERVICES_RESTART_COUNTER);
    }
    private int getServicesRestartLimit() {
        // This limit has no constant of its own and falls back to the same default of 3 as the
        // reboot limit.
        return mSrvCfg.getPropertyInt(SystemServiceProperties.PROP_SERVICES_RESTART_LIMIT, DEFAULT_REBOOT_LIMIT);
    }
    private void resetServicesRestartCounter() {
        mSrvCfg.resetCounter(SystemServiceProperties.PROP_SERVICES_RESTART_COUNTER);
    }
    private void incrementServicesRestartCounter() {
        mSrvCfg.incrementCounter(SystemServiceProperties.PROP_SERVICES_RESTART_COUNTER);
    }
}
