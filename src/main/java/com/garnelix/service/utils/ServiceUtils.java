/*
 * Gathers static helpers for the service: caller-name lookup, device reboot, TimerTask wrapping,
 * string checks, bug report requests and room type lookup. requestRoomType reads default_app
 * through getSecureSetting and matches it against the RoomType packages. One bug report manager
 * instance is shared by every caller.
 */
package com.garnelix.service.utils;

import android.content.Context;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garnelix.service.utils.bugreport.BugReportRequestManager;
import com.garnelix.service.utils.log.Logger;
import com.garnelix.service.utils.log.LoggerManager;

import java.util.TimerTask;

public final class ServiceUtils {
    private static final String TAG = "Logi_SRVUTILS";
    private static final Logger LOGGER = LoggerManager.getDefault().getLogger(TAG);

    private static final String DEFAULT_APP = "default_app";

    private static final BugReportRequestManager sBugReportRequestManager = new BugReportRequestManager();

    private ServiceUtils() {
    }

    public static String getCallersCallMethodName() {
        // Index 0 is this method and index 1 is its caller, so index 2 names the caller's caller:
        // if a() calls b() and b() calls this, it returns "a".
        return (new Throwable()).getStackTrace()[2].getMethodName();
    }

    public static boolean rebootDevice(@NonNull Context context){
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            pm.reboot(null);
            // true is reached only if reboot returns; false means no PowerManager was available.
            return true;
        }
        return false;
    }

    public static TimerTask timerTask(final Runnable r){
        return new TimerTask() {
            @Override
            public void run() {
                r.run();
            }
        };
    }

    public static boolean isStringEmpty(@Nullable String str) {
        // Strings holding only whitespace, such as "  ", also count as empty.
        return TextUtils.isEmpty(str) || TextUtils.getTrimmedLength(str) == 0;
    }

    public static boolean isStringBoolean(@Nullable String str) {
        if (isStringEmpty(str)) {
            return false;
        }

        // Matching ignores case but not surrounding space: "TRUE" passes, but " true" does not.
        return "true".equalsIgnoreCase(str) || "false".equalsIgnoreCase(str);
    }

    public static void requestBugReport(@NonNull Context context) {
        LOGGER.traceMethodCall();
        if (!sBugReportRequestManager.requestBugReport(context)) {
            Log.w(TAG, "Bug report request was postponed");
        }
    }

    public static RoomType requestRoomType(@NonNull Context context){
        LOGGER.traceMethodCall();
        // When the setting is unset, empty or unreadable, the value falls back to UNKNOWN's own
        // package, so the loop returns UNKNOWN.
        String defaultApp = getSecureSetting(context, DEFAULT_APP, RoomType.UNKNOWN.getProviderAppPackage());
        for(RoomType type : RoomType.values()){
            if(type.getProviderAppPackage().equals(defaultApp)){
                return type;
            }
        }
        return RoomType.UNKNOWN;
    }

    public static String getSecureSetting(@NonNull Context context, String key, String defaultValue){
        LOGGER.traceMethodCall();
        try {
            String result = Settings.Secure.getString(context.getContentResolver(), key);
            return TextUtils.isEmpty(result) ? defaultValue : result;
        } catch (SecurityException e) {
            e.printStackTrace();
        }

        return defaultValue;
    }
}
