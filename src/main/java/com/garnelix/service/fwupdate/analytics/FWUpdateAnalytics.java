/*
 * Turns firmware-update happenings into analytics events and passes each one to the injected
 * AnalyticsManager. Each send method builds one AnalyticsEvent from a FWUpdateAnalyticsEventType
 * and parameters keyed by FWUpdateAnalyticsEventParam, then hands it to the manager. Lists, maps
 * and configuration objects are flattened into a single string first, so every parameter is a
 * plain value. The manager reference is the only state, so the methods can be called in any order.
 * sendBadSignature is the one method that can return without sending anything.
 */
package com.garnelix.service.fwupdate.analytics;

import static com.garnelix.service.fwupdate.analytics.FWUpdateAnalyticsEventParam.*;
import static com.garnelix.service.fwupdate.analytics.FWUpdateAnalyticsEventType.*;

import android.os.Build;
import android.util.Pair;

import androidx.annotation.AnyThread;
import androidx.annotation.FloatRange;
import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garnelix.service.fwupdate.manager.FWUpdateJob;
import com.garnelix.service.models.update.FWUpdateGlobalState;
import com.garnelix.service.models.update.FWUpdateJobDescription;
import com.garnelix.service.models.update.FWUpdateReturnCode;
import com.garnelix.service.models.update.FWUpdateSubsystem;
import com.garnelix.service.models.update.ScheduledUpdateConfiguration;
import com.garnelix.service.utils.analytics.AnalyticsEvent;
import com.garnelix.service.utils.analytics.AnalyticsManager;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@AnyThread
public final class FWUpdateAnalytics {

    /**
     * Set once in the constructor and shared by every send method; nothing else is stored, so
     * repeated or interleaved calls do not affect each other.
     */
    @NonNull
    private final AnalyticsManager mAnalyticsManager;

    public FWUpdateAnalytics(@NonNull final AnalyticsManager analyticsManager) {
        mAnalyticsManager = analyticsManager;
    }

    public void sendVersions(@NonNull final String manifestCurVer,
                             @NonNull final String manifestToVer,
                             @NonNull final Map<FWUpdateSubsystem, Pair<String, String>> versions) {

        // The builder starts with the manifest pair, and each subsystem is then appended with a
        // leading ", ". An empty map leaves only the manifest part.
        final StringBuilder versionsStr = new StringBuilder();
        versionsStr.append("Manifest [Current: ").append(manifestCurVer)
                .append(", Next: ").append(manifestToVer).append("]");

        // Entries come in the map's iteration order, and the pair's first element is labelled
        // HwVersion. With manifests "1.0" and "1.1" and one entry X mapped to ("A","B"), the value
        // is "Manifest [Current: 1.0, Next: 1.1], X [HwVersion: A, Version: B]".
        versions.forEach((subsystem, swHwVersions) -> versionsStr.append(", ")
                .append(subsystem.name())
                .append(" [HwVersion: ")
                .append(swHwVersions.first)
                .append(", Version: ")
                .append(swHwVersions.second)
                .append("]")
        );

        mAnalyticsManager.sendMessage(new AnalyticsEvent.Builder(FWUpdateAnalyticsEventType.CURRENT_VERSIONS)
                .addParam(VALUE, versionsStr.toString())
                .build());
    }

    /**
     * The caller picks the event type, so one job formatter serves any event type that reports a
     * job list.
     */
    public void sendUpdateJobs(@NonNull final FWUpdateAnalyticsEventType eventType,
                               @NonNull final List<FWUpdateJobDescription> updateJobs) {
        // Jobs are joined with "-" and wrapped in braces. Two jobs give "{subsystem=A,
        // ...-subsystem=B, ...}", and an empty list gives "{}". The modification, result code and
        // message go through string concatenation, so a null field appears as "null".
        final String updateJobsDetails = updateJobs.stream().map(updateJob -> "subsystem=" + updateJob.getSubsystem().name()
                + ", current_version=" + updateJob.getCurVer() + ", to_version=" + updateJob.getToVer()
                + ", modification=" + updateJob.getModification()
                + ", resultCode=" + updateJob.getResultCode()
                + ", resultMessage=" + updateJob.getResultMessage()).collect(Collectors.joining("-", "{", "}"));
        mAnalyticsManager.sendMessage(new AnalyticsEvent.Builder(eventType)
                .addParam(VALUE, updateJobsDetails)
                .build());
    }

    public void sendCheckForNewVersion(@NonNull final FWUpdateReturnCode result) {
        mAnalyticsManager.sendMessage(new AnalyticsEvent.Builder(CHECK_FOR_NEW_VERSION)
                .addParam(RESULT, result)
                .build());
    }

    /**
     * Of the update requests, only this one reports the force flag; the other two report just the
     * meeting and user-activity overrides.
     */
    public void sendUpdateTo(@NonNull final FWUpdateReturnCode result,
                             final boolean isForce,
                             final boolean ignoreMeeting,
                             final boolean ignoreUserActivity) {
        // Boolean flags are added as booleans, while the result is sent as its enum constant name.
        mAnalyticsManager.sendMessage(new AnalyticsEvent.Builder(UPDATE_TO)
                .addParam(FORCED, isForce)
                .addParam(IGNORE_MEETING, ignoreMeeting)
                .addParam(IGNORE_USER_ACTIVITY, ignoreUserActivity)
                .addParam(RESULT, result.name())
                .build());
    }

    public void sendUpdateNow(@NonNull final FWUpdateReturnCode result,
                              final boolean ignoreMeeting,
                              final boolean ignoreUserActivity) {
        mAnalyticsManager.sendMessage(new AnalyticsEvent.Builder(UPDATE_NOW)
                .addParam(IGNORE_MEETING, ignoreMeeting)
                .addParam(IGNORE_USER_ACTIVITY, ignoreUserActivity)
                .addParam(RESULT, result.name())
                .build());
    }

    /**
     * Same parameters as sendUpdateNow; only the event type tells the two requests apart.
     */
    public void sendUpdateNowOrPostpone(@NonNull final FWUpdateReturnCode result,
                                        final boolean ignoreMeeting,
                                        final boolean ignoreUserActivity) {
        mAnalyticsManager.sendMessage(new AnalyticsEvent.Builder(UPDATE_NOW_OR_POSTPONE)
                .addParam(IGNORE_MEETING, ignoreMeeting)
                .addParam(IGNORE_USER_ACTIVITY, ignoreUserActivity)
                .addParam(RESULT, result.name())
                .build());
    }

    public void sendPostponeUpdate(@NonNull final String reason) {
        mAnalyticsManager.sendMessage(new AnalyticsEvent.Builder(POSTPONED_SCHEDULED_UPDATE)
                .addParam(REASON, reason)
                .build());
    }

    public void sendSetOtaUrl(@NonNull final String url) {
        mAnalyticsManager.sendMessage(new AnalyticsEvent.Builder(SET_OTA_URL)
                .addParam(VALUE, url)
                .build());
    }

    public void sendSetOtaChannel(@NonNull final String channel) {
        mAnalyticsManager.sendMessage(new AnalyticsEvent.Builder(SET_OTA_CHANNEL)
                .addParam(VALUE, channel)
                .build());
    }

    /**
     * Sends an event with a type and no parameters.
     */
    public void sendCleanArtifacts() {
        mAnalyticsManager.sendMessage(new AnalyticsEvent.Builder(CLEAN_ARTIFACTS).build());
    }

    public void sendSetDesiredVersion(@NonNull final String desiredVersion) {
        mAnalyticsManager.sendMessage(new AnalyticsEvent.Builder(SET_DESIRED_VERSION)
                .addParam(VALUE, desiredVersion)
                .build());
    }

    /**
     * Progress is a fraction between 0 and 1, as the annotation declares, so 0.5 means halfway.
     * The subsystem arrives as a string, not as the enum.
     */
    public void sendUpdateProgress(@NonNull final String subsystem,
                                   @FloatRange(from = 0.0f, to = 1.0f) final float progress) {
        mAnalyticsManager.sendMessage(new AnalyticsEvent.Builder(UPDATE_PROGRESS)
                .addParam(SUBSYSTEM, subsystem)
                .addParam(VALUE, progress)
                .build());
    }

    /**
     * The state is reported by its enum constant name.
     */
    public void sendNewUpdateState(@NonNull final FWUpdateGlobalState updateState) {
        mAnalyticsManager.sendMessage(new AnalyticsEvent.Builder(UPDATE_STATE)
                .addParam(VALUE, updateState.name())
                .build());
    }

    /**
     * Download progress uses the same 0 to 1 fraction as update progress but has no subsystem
     * parameter, so it describes the download as a whole.
     */
    public void sendDownloadProgress(@FloatRange(from = 0.0f, to = 1.0f) final float progress) {
        mAnalyticsManager.sendMessage(new AnalyticsEvent.Builder(DOWNLOAD_PROGRESS)
                .addParam(VALUE, progress)
                .build());
    }

    public void sendSetPeriodicCheckPeriod(final int checkPeriodMinutes,
                                           @NonNull final FWUpdateReturnCode result) {
        // The period is sent as the raw minute count under VALUE. The outcome of the request goes
        // under RESULT.
        mAnalyticsManager.sendMessage(new AnalyticsEvent.Builder(SET_PERIODIC_CHECK_PERIOD)
                .addParam(VALUE, checkPeriodMinutes)
                .addParam(RESULT, result.name())
                .build());
    }

    public void sendSetSchedule(@Nullable final ScheduledUpdateConfiguration updateConfiguration,
                                @NonNull final FWUpdateReturnCode result) {
        // A null configuration yields a null VALUE. Otherwise the fields are put in braces, for
        // example "{date=..., period_minutes=30, ignore_meeting=false,
        // ignore_user_activity=true}".
        final String value = updateConfiguration == null ? null : "{date=" + updateConfiguration.getDate() +
                ", period_minutes=" + updateConfiguration.getPeriodMinutes() +
                ", ignore_meeting=" + updateConfiguration.isIgnoreMeeting() +
                ", ignore_user_activity=" + updateConfiguration.isIgnoreUserActivity() +
                '}';
        mAnalyticsManager.sendMessage(new AnalyticsEvent.Builder(SET_SCHEDULED_UPDATE)
                .addParam(VALUE, value)
                .addParam(RESULT, result.name())
                .build());
    }

    public void sendScheduledUpdateFailed(@NonNull final String reason) {
        mAnalyticsManager.sendMessage(new AnalyticsEvent.Builder(FAILED_SCHEDULED_UPDATE)
                .addParam(REASON, reason)
                .build());
    }

    /**
     * The URL goes under VALUE and the failure text under REASON, so both can be read from one
     * event.
     */
    public void sendFailedOtaRequest(@NonNull final String url, @NonNull final String reason) {
        mAnalyticsManager.sendMessage(new AnalyticsEvent.Builder(FAILED_OTA_REQUEST)
                .addParam(VALUE, url)
                .addParam(REASON, reason)
                .build());
    }

    public void sendDownloadImagesTime(@IntRange(from = 0, to = Long.MAX_VALUE) final long seconds) {
        // The duration goes under the RESULT key rather than VALUE, so consumers read the seconds
        // from "result".
        mAnalyticsManager.sendMessage(new AnalyticsEvent.Builder(DOWNLOAD_IMAGES_TIME)
                .addParam(RESULT, seconds)
                .build());
    }

    public void sendStateMachineNewState(@NonNull final String state) {
        mAnalyticsManager.sendMessage(new AnalyticsEvent.Builder(STATE_MACHINE_NEW_STATE)
                .addParam(VALUE, state)
                .build());
    }

    public void sendRoutineCheckFailed(@NonNull final String reason) {
        mAnalyticsManager.sendMessage(new AnalyticsEvent.Builder(ROUTINE_CHECK_FAILED)
                .addParam(REASON, reason)
                .build());
    }

    public void sendRoutineCheckRecovery(@NonNull final LinkedList<FWUpdateJob> failedToUpdate) {
        // Only the subsystem of each job is kept, joined by commas with no spaces. Jobs A and B
        // give "A,B", and an empty list gives an empty string.
        final String subsystemsNames = failedToUpdate
                .stream()
                .map(job -> job.getSubsystem().name())
                .collect(Collectors.joining(","));
        mAnalyticsManager.sendMessage(new AnalyticsEvent.Builder(ROUTINE_CHECK_RECOVERY)
                .addParam(VALUE, subsystemsNames)
                .build());
    }

    public void sendDisasterCheckFailed(@NonNull final LinkedList<FWUpdateSubsystem> failedDisasterCheck,
                                        @NonNull final String reason) {
        // Same comma format as the routine recovery event, but it reads enum names straight from
        // the list and adds the failure reason.
        final String subsystemsNames = failedDisasterCheck
                .stream()
                .map(Enum::name)
                .collect(Collectors.joining(","));
        mAnalyticsManager.sendMessage(new AnalyticsEvent.Builder(DISASTER_CHECK_FAILED)
                .addParam(VALUE, subsystemsNames)
                .addParam(REASON, reason)
                .build());
    }

    public void sendDisasterCheckRecovery(@NonNull final LinkedList<FWUpdateSubsystem> mFailedDisasterCheck) {
        // Reports the subsystems as a comma-joined list of enum names and has no reason parameter.
        final String subsystemsNames = mFailedDisasterCheck
                .stream()
                .map(Enum::name)
                .collect(Collectors.joining(","));
        mAnalyticsManager.sendMessage(new AnalyticsEvent.Builder(DISASTER_CHECK_RECOVERY)
                .addParam(VALUE, subsystemsNames)
                .build());
    }

    public void sendBadSignature(@NonNull String target) {
        // Only reported on user builds
        if (!Build.IS_USER) {
            // Returning here means no event is built, so eng and userdebug builds never send this
            // event to the manager.
            return;
        }
        mAnalyticsManager.sendMessage(new AnalyticsEvent.Builder(BAD_SIGNATURE)
                .addParam(VALUE, target)
                .build());
    }
}
