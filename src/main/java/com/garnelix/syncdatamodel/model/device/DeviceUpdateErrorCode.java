/*
 * Maps update failure strings received as API values onto enum constants, falling back to UNKNOWN
 * for anything unrecognised.
 */
package com.garnelix.syncdatamodel.model.device;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public enum DeviceUpdateErrorCode {

    SERVICE_IS_NOT_CONNECTED("serviceIsNotConnected"),
    TIMEOUT("timeout"),
    FAILED_TO_DOWNLOAD_IMAGES("failedToDownloadImages"),
    FAILED_BUSY_IN_MEETING("failedBecauseKongWasInMeeting"),
    FAILED_BUSY_USER_ACTIVITY("failedBecauseKongWasUsedByUser"),
    FAILED_BUSY_UNKNOWN("failedBecauseKongWasBusy"),
    FAILED_TO_GET_MANIFEST("failedToGetManifest"),
    FAILED_NO_CONNECTION("failedNoConnection"),
    FAILED_TO_GET_NEXT_MANIFEST("failedToGetNextManifest"),
    FAILED_TO_GET_NEXT_VERSION("failedToGetNextVersion"),
    INCORRECT_MANIFEST_FILE("incorrectManifestFile"),
    UPDATE_FAILED("updateFailed"),
    UPDATE_PARTIALLY_FAILED("updatePartiallyFailed"),
    UPDATE_SCHEDULE_ELAPSED("scheduleElapsed"),
    UPDATE_SCHEDULE_IN_USE("scheduleDeviceInUse"),
    UNKNOWN("unknown");

    @NonNull
    public static DeviceUpdateErrorCode fromApiValue(@Nullable String apiValue) {
        for (final DeviceUpdateErrorCode errorCode : values()) {
            if (errorCode.apiValue.equals(apiValue)) {
                return errorCode;
            }
        }
        return UNKNOWN;
    }

    @NonNull
    public final String apiValue;

    DeviceUpdateErrorCode(@NonNull String apiValue) {
        this.apiValue = apiValue;
    }

}
