/*
 * Turns the update engine's integer status codes into names for log messages.
 */
package com.garnelix.service.fwupdate.engine;

import android.util.SparseArray;

public final class LogiAndroidUpdateEngineStatuses {

    /**
     * Private constructor; only the static lookup is used.
     */
    private LogiAndroidUpdateEngineStatuses() {
    }

    /**
     * Keyed by status codes 0 through 9.
     */
    private static final SparseArray<String> STATUS_TO_NAME_MAP = new SparseArray<>();

    static {
        STATUS_TO_NAME_MAP.put(0, "IDLE");
        STATUS_TO_NAME_MAP.put(1, "CHECKING_FOR_UPDATE");
        STATUS_TO_NAME_MAP.put(2, "UPDATE_AVAILABLE");
        STATUS_TO_NAME_MAP.put(3, "DOWNLOADING");
        STATUS_TO_NAME_MAP.put(4, "VERIFYING");
        STATUS_TO_NAME_MAP.put(5, "FINALIZING");
        STATUS_TO_NAME_MAP.put(6, "UPDATED_NEED_REBOOT");
        STATUS_TO_NAME_MAP.put(7, "REPORTING_ERROR_EVENT");
        STATUS_TO_NAME_MAP.put(8, "ATTEMPTING_ROLLBACK");
        STATUS_TO_NAME_MAP.put(9, "DISABLED");
    }

    /**
     * Codes outside the table come back as their decimal text, so 12 gives "12"; the result is
     * never null.
     */
    public static String getStatusName(int status) {
        String result = STATUS_TO_NAME_MAP.get(status);
        return result != null ? result : Integer.toString(status);
    }
}
