/*
 * Wraps one broadcast intent that asks for a bug report, with a fixed action and limited to a
 * single package. send broadcasts only if the package manager reports at least one receiver for
 * that intent, and returns whether it broadcast.
 */
package com.garnelix.service.utils.bugreport;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

public class BugReportRequest {

    private static final String GENERATE_BUG_REPORT_ACTION_DESTINATION_PACKAGE = "com.garnelix.crashanalytics";
    private static final String GENERATE_BUG_REPORT_ACTION = "com.garnelix.intent.action.GENERATE_BUG_REPORT";
    @NonNull private Context mContext;
    @NonNull private Intent mIntent;

    public BugReportRequest(@NonNull Context context) {
        mContext = context;
        // setPackage restricts delivery to receivers in that one package.
        mIntent = new Intent(GENERATE_BUG_REPORT_ACTION)
                .setPackage(GENERATE_BUG_REPORT_ACTION_DESTINATION_PACKAGE);
    }

    public boolean send() {
        if (!canBeSend()) return false;

        mContext.sendBroadcast(mIntent);
        return true;
    }

    private boolean canBeSend() {
        // An empty result means no receiver matches yet, so send returns false without
        // broadcasting.
        return mContext.getPackageManager().queryBroadcastReceivers(mIntent, 0).size() > 0;
    }
}
