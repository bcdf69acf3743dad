/*
 * Enumerates the overall states of the firmware update process, which can be sent through a
 * Parcel. The states cover checking, scheduling, downloading, recovery checks, the update itself,
 * failures and USB transfer.
 */
package com.garnelix.service.models.update;

import android.os.Parcelable;

import com.garnelix.service.models.ParcelableEnum;

public enum FWUpdateGlobalState implements ParcelableEnum {
    Idle,

    /**
     * States from the version check and from update scheduling.
     */
    CheckingForNewVersion,
    DownloadingManifest,
    NewVerAvailable,
    ScheduleCreated,
    ScheduleStarted,
    SchedulePostponed,
    ScheduleFailed,
    ScheduleDiscarded,
    ScheduleMissedDate,
    UpToDate,

    DownloadingImages,
    DownloadedImages,

    DisasterCheck,
    DisasterCheckDone,
    DisasterCheckFailed,

    RoutineCheck,
    RoutineCheckDone,
    RoutineCheckNotPossible,

    PartialyUpdatedSystem,
    UpdatingPartialyUpdatedSystem,
    BlockedByMeeting,

    NoUpdateRequired,

    UpdateStarted,
    Updating,

    RebootRequired,
    Completed,

    /**
     * Failure states for the network, the manifest and the image download.
     */
    NoConnection,
    FailedToGetManifest,
    FailedToGetNextManifest,
    IncorrectManifestFile,
    FailedToDownloadImages,

    UpdateFailed,
    UpdatePartialyFailed,

    /**
     * States of the USB transmission and of the USB connection.
     */
    UsbTransmission,
    UsbTransmissionError,
    UsbTransmissionDone,
    UsbConnectionInitialized,
    UsbConnectionError,
    UsbConnectionTimeout,
    ;

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<FWUpdateGlobalState> CREATOR = ParcelableEnum.defaultCreator(FWUpdateGlobalState.class);

}
