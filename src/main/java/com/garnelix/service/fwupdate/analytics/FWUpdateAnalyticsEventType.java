/*
 * Event types for firmware-update analytics; each constant holds the name that getEventName
 * returns. FWUpdateAnalytics picks one type in each send method, except sendUpdateJobs, which
 * takes the type from its caller.
 */
package com.garnelix.service.fwupdate.analytics;

import androidx.annotation.NonNull;

import com.garnelix.service.utils.analytics.AnalyticsEventType;

@SuppressWarnings("unused")
public enum FWUpdateAnalyticsEventType implements AnalyticsEventType {

    CURRENT_VERSIONS("CurrentVersions"),
    UPDATE_STATE("UpdateState"),
    STATE_MACHINE_NEW_STATE("StateMachineNewState"),
    DOWNLOAD_PROGRESS("DownloadProgress"),
    UPDATE_PROGRESS("UpdateProgress"),
    UPDATE_START("UpdateStart"),
    UPDATE_RESULT("UpdateResult"),
    UPDATE_NOW("UpdateNow"),
    UPDATE_TO("UpdateTo"),
    UPDATE_NOW_OR_POSTPONE("UpdateNowOrPostpone"),
    CLEAN_ARTIFACTS("CleanArtifacts"),
    SET_DESIRED_VERSION("SetDesiredVersion"),
    SET_OTA_URL("SetOtaUrl"),
    SET_OTA_CHANNEL("SetOtaChannel"),
    FAILED_OTA_REQUEST("FailedOtaRequest"),
    SET_PERIODIC_CHECK_PERIOD("SetPeriodicCheckPeriod"),
    SET_SCHEDULED_UPDATE("SetScheduledUpdate"),
    POSTPONED_SCHEDULED_UPDATE("PostponedScheduledUpdate"),
    FAILED_SCHEDULED_UPDATE("FailedScheduledUpdate"),
    CHECK_FOR_NEW_VERSION("CheckForNewVersion"),
    DISASTER_CHECK_RECOVERY("DisasterCheckRecovery"),
    DISASTER_CHECK_FAILED("DisasterCheckFailed"),
    DISASTER_CHECK_RESULT("DisasterCheckResult"),
    ROUTINE_CHECK_RECOVERY("RoutineCheckRecovery"),
    ROUTINE_CHECK_FAILED("RoutineCheckFailed"),
    ROUTINE_CHECK_RESULT("RoutineCheckResult"),
    DOWNLOAD_IMAGES_TIME("DownloadImagesTime"),
    BAD_SIGNATURE("BadSignature")
    ;

    /**
     * The name the event is reported under, kept separate from the constant, so renaming a
     * constant does not change what consumers see.
     */
    private final String mEventName;

    FWUpdateAnalyticsEventType(@NonNull final String eventName) {
        mEventName = eventName;
    }

    @NonNull
    @Override
    public String getEventName() {
        return mEventName;
    }
}
