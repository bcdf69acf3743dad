/*
 * Starts the system service when the application's main process is created, unless a configuration
 * property disables start at boot. It also registers a receiver that only logs the boot-completed
 * broadcasts.
 */
package com.garnelix.service.systemservice;

import android.app.Application;
import android.content.Intent;
import android.os.UserHandle;
import android.util.Log;

import com.garnelix.service.utils.GenericBroadcastReceiver;
import com.garnelix.service.utils.log.Logger;
import com.garnelix.service.utils.log.LoggerManager;

public class SystemServiceApplication extends Application {
    private static final String TAG = "Logi_SS_" + SystemServiceApplication.class.getSimpleName();
    private static final Logger logger = LoggerManager.getDefault().getLogger(TAG);

    @Override
    public void onCreate() {
        super.onCreate();
        logger.traceMethodCall("processName", getProcessName());
        String processName = getProcessName();
        // onCreate runs in every process of the app. Only the default process, whose name equals
        // the package name, sets up the service.
        if (processName != null && processName.equals(getPackageName())) {
            setupAsSystemService();
        }
    }

    private void setupAsSystemService() {
        boolean isKongServiceDisabled = SystemServiceManager.getServiceConfiguration().getPropertyBoolean(SystemServiceProperties.PROP_DISABLED_ON_BOOT);
        if (isKongServiceDisabled) {
            Log.w(TAG, "SystemServiceApplication: SystemService start is blocked in SystemProperties");
            return;
        }

        Intent serviceIntent = new Intent(this, SystemService.class);
        // Starts the service for the current user rather than the user the app runs as.
        startServiceAsUser(serviceIntent, UserHandle.CURRENT);

        // The receiver only logs the boot broadcasts it gets and takes no other action.
        GenericBroadcastReceiver.register(this, s -> Log.w(TAG, "Receive: " + s),
                Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_LOCKED_BOOT_COMPLETED);
    }
}
