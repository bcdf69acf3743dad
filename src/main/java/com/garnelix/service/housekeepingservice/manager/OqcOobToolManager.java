/*
 * Watches the STM HAL for an OQC/OOB tool trigger, forwards every trigger to a registered
 * listener, and on a full trigger starts a fixed activity in another package. init must come first
 * to supply the Context. start connects the HAL and attaches the internal listener, and stop
 * detaches it and disconnects. Before sending an explicit intent in a new task, the launch checks
 * that the package is installed.
 */
package com.garnelix.service.housekeepingservice.manager;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.garnelix.service.halmanager.stm.STMHalManager;
import com.garnelix.service.halmanager.stm.STMHalManagerListener;
import com.garnelix.service.utils.log.Logger;
import com.garnelix.service.utils.log.LoggerManager;

import java.util.List;

public class OqcOobToolManager {
    private static final String TAG = "Logi_HKS_" + OqcOobToolManager.class.getSimpleName();
    private static final Logger LOGGER = LoggerManager.getDefault().getLogger(TAG);
    private static final String PACKAGE_NAME = "com.evenwell.fqc";
    /**
     * Fully qualified activity inside PACKAGE_NAME that launchApp targets with an explicit
     * ComponentName.
     */
    private static final String CLASS_NAME = PACKAGE_NAME + ".FQCTestItemListActivity";

    public interface IOqcOobToolListener {
        public void onOqcOobToolTriggered(boolean isFullTriggered);
    }

    private Context mContext;
    private IOqcOobToolListener mListener;
    private STMHalManager mSTMHalMgr;

    public OqcOobToolManager() {
        mSTMHalMgr = new STMHalManager();
    }

    /**
     * Only stores the context and listener, and always returns true. Nothing is connected until
     * start.
     */
    public synchronized boolean init(Context context, IOqcOobToolListener listener) {
        mContext = context;
        mListener = listener;

        return true;
    }

    /**
     * Returns false when init supplied no context or when the HAL connection fails. The listener
     * is attached only after a successful connect.
     */
    public synchronized boolean start() {
        if (mContext == null) {
            return false;
        }

        if (!mSTMHalMgr.connect()) {
            Log.e(TAG, "Failed to connect STM HIDL service");
            return false;
        }
        mSTMHalMgr.setListener(0, mSTMHalMgrListener);

        return true;
    }

    public synchronized void stop() {
        mSTMHalMgr.removeListener(mSTMHalMgrListener);
        mSTMHalMgr.disconnect();
    }

    /**
     * HAL callback. The listener hears every trigger, partial or full, before any launch happens.
     */
    private final STMHalManagerListener mSTMHalMgrListener = new STMHalManagerListener() {
        @Override
        public void onOqcOobToolTriggered(boolean isFullTriggered) {
            LOGGER.traceMethodCall("On OQC/OOB tool", isFullTriggered);

            if (mListener != null) {
                mListener.onOqcOobToolTriggered(isFullTriggered);
            }

            if (isFullTriggered) {
                // launch OQC/OOB APP
                launchApp();
            }
        }
    };

    /**
     * Called only for full triggers. A missing package is logged and ignored. Any exception from
     * startActivity is caught and logged, so the HAL callback does not throw.
     */
    private void launchApp() {
        if (!isPackageExisted(PACKAGE_NAME)) {
            Log.e(TAG, "Launch " + PACKAGE_NAME + " failed: package doesn't exist.");
            return;
        }

        try {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(PACKAGE_NAME, CLASS_NAME));
            // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "Failed to run an activity: " + e);
        }
    }

    /**
     * Scans the installed applications, listed with flags 0, and returns true on an exact
     * package-name match. A null PackageManager counts as absent.
     */
    private boolean isPackageExisted(String targetPackage) {
        PackageManager manager = mContext.getPackageManager();
        if (manager == null) {
            Log.e(TAG, "Failed to get PackageManager");
            return false;
        }

        List<ApplicationInfo> infoList = manager.getInstalledApplications(0);
        for (ApplicationInfo info : infoList) {
            if (info.packageName.equals(targetPackage)) {
                return true;
            }
        }

        return false;
    }
}
