/*
 * Turns UpdateEngine error codes into readable names for logs, and tells whether the final code of
 * a payload application means success or cancellation. The names sit in a SparseArray filled once
 * by the static block; a code missing from it falls back to its number.
 */
package com.garnelix.service.fwupdate.engine;

import android.os.UpdateEngine;
import android.util.SparseArray;

/**
 * Names for UpdateEngine error codes, used in log output, and the checks on the final code of a
 * payload application.
 */
public final class LogiAndroidUpdateEngineErrorCodes {

    /**
     * update_engine reports a canceled application with this code. UpdateEngine.ErrorCodeConstants
     * does not publish it.
     */
    private static final int USER_CANCELED = 48;

    private LogiAndroidUpdateEngineErrorCodes() {
    }

    /**
     * Keyed by the integer codes, so lookups need no boxing; after class initialisation the map is
     * only read.
     */
    private static final SparseArray<String> CODE_TO_NAME_MAP = new SparseArray<>();

    static {
        CODE_TO_NAME_MAP.put(UpdateEngine.ErrorCodeConstants.SUCCESS, "SUCCESS");
        CODE_TO_NAME_MAP.put(UpdateEngine.ErrorCodeConstants.ERROR, "ERROR");
        CODE_TO_NAME_MAP.put(UpdateEngine.ErrorCodeConstants.FILESYSTEM_COPIER_ERROR, "FILESYSTEM_COPIER_ERROR");
        CODE_TO_NAME_MAP.put(UpdateEngine.ErrorCodeConstants.POST_INSTALL_RUNNER_ERROR, "POST_INSTALL_RUNNER_ERROR");
        CODE_TO_NAME_MAP.put(UpdateEngine.ErrorCodeConstants.PAYLOAD_MISMATCHED_TYPE_ERROR, "PAYLOAD_MISMATCHED_TYPE_ERROR");
        CODE_TO_NAME_MAP.put(UpdateEngine.ErrorCodeConstants.INSTALL_DEVICE_OPEN_ERROR, "INSTALL_DEVICE_OPEN_ERROR");
        CODE_TO_NAME_MAP.put(UpdateEngine.ErrorCodeConstants.KERNEL_DEVICE_OPEN_ERROR, "KERNEL_DEVICE_OPEN_ERROR");
        CODE_TO_NAME_MAP.put(UpdateEngine.ErrorCodeConstants.DOWNLOAD_TRANSFER_ERROR, "DOWNLOAD_TRANSFER_ERROR");
        CODE_TO_NAME_MAP.put(UpdateEngine.ErrorCodeConstants.PAYLOAD_HASH_MISMATCH_ERROR, "PAYLOAD_HASH_MISMATCH_ERROR");
        CODE_TO_NAME_MAP.put(UpdateEngine.ErrorCodeConstants.PAYLOAD_SIZE_MISMATCH_ERROR, "PAYLOAD_SIZE_MISMATCH_ERROR");
        CODE_TO_NAME_MAP.put(UpdateEngine.ErrorCodeConstants.DOWNLOAD_PAYLOAD_VERIFICATION_ERROR, "DOWNLOAD_PAYLOAD_VERIFICATION_ERROR");
        CODE_TO_NAME_MAP.put(USER_CANCELED, "USER_CANCELED");
        CODE_TO_NAME_MAP.put(UpdateEngine.ErrorCodeConstants.PAYLOAD_TIMESTAMP_ERROR, "PAYLOAD_TIMESTAMP_ERROR");
        CODE_TO_NAME_MAP.put(UpdateEngine.ErrorCodeConstants.UPDATED_BUT_NOT_ACTIVE, "UPDATED_BUT_NOT_ACTIVE");
        CODE_TO_NAME_MAP.put(UpdateEngine.ErrorCodeConstants.NOT_ENOUGH_SPACE, "NOT_ENOUGH_SPACE");
        CODE_TO_NAME_MAP.put(UpdateEngine.ErrorCodeConstants.DEVICE_CORRUPTED, "DEVICE_CORRUPTED");
    }

    public static String getCodeName(int code) {
        String result = CODE_TO_NAME_MAP.get(code);
        // Unknown codes come back as their number, e.g. getCodeName(13) returns "13".
        return result != null ? result : Integer.toString(code);
    }

    /**
     * Only SUCCESS counts; UPDATED_BUT_NOT_ACTIVE and every other code, USER_CANCELED included,
     * return false.
     */
    public static boolean isUpdateSucceeded(int code) {
        return code == UpdateEngine.ErrorCodeConstants.SUCCESS;
    }

    /**
     * Compared with the private constant, since the platform constants give no name for this code.
     */
    public static boolean isUpdateCanceled(int code) {
        return code == USER_CANCELED;
    }
}
