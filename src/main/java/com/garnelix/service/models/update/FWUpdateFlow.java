/*
 * Lists the firmware update and check flows, and gives three static factories that pick a flow
 * from a request's flags. forUpdateNow chooses among eight update flows using the scheduled,
 * new-version and forced flags. forCheckFWAndUpdate and forCheckFW pick a flow from the update
 * source. USB and zip sources take priority over the other flags, and a null source is treated
 * like a network source. The CREATOR field lets a flow value pass through an Android Parcel.
 */
package com.garnelix.service.models.update;

import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garnelix.service.models.ParcelableEnum;

/**
 * Firmware update flow
 */
@SuppressWarnings("ALL")
public enum FWUpdateFlow implements ParcelableEnum {

    NewVersionChecking,
    NewVersionUpdating,
    NewVersionForcedUpdating,

    ToVersionUpdating,
    ToVersionForcedUpdating,

    PartiallyUpdatedSystemUpdating,

    UsbPushing,

    UsbNewVersionChecking,
    UsbUpdating,
    UsbForcedUpdating,

    ZipNewVersionChecking,
    ZipUpdating,
    ZipForcedUpdating,

    RoutineChecking,
    RoutineRecoveryChecking,

    DisasterRecoveryChecking,
    DisasterForcedUpdate,

    ScheduledNewVersionUpdating,
    ScheduledNewVersionForcedUpdating,
    ScheduledToVersionUpdating,
    ScheduledToVersionForcedUpdating,

    PeriodicNewVersionChecking,
    PeriodicDisasterRecoveryChecking,
    PeriodicRoutineChecking,

    ;

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<FWUpdateFlow> CREATOR = ParcelableEnum.defaultCreator(FWUpdateFlow.class);

    /**
     * Uses scheduled to pick the Scheduled group, newVer to choose between NewVersion and
     * ToVersion, and forced to pick the Forced variant. For example, scheduled=true, newVer=false
     * and forced=true gives ScheduledToVersionForcedUpdating. Every combination returns a non-null
     * value.
     */
    @NonNull
    public static FWUpdateFlow forUpdateNow(boolean scheduled, boolean newVer, boolean forced) {
        FWUpdateFlow flow;
        if (scheduled) {
            if (newVer) {
                flow = forced ? ScheduledNewVersionForcedUpdating : ScheduledNewVersionUpdating;
            } else {
                flow = forced ? ScheduledToVersionForcedUpdating : ScheduledToVersionUpdating;
            }
        } else {
            if (newVer) {
                flow = forced ? NewVersionForcedUpdating : NewVersionUpdating;
            } else {
                flow = forced ? ToVersionForcedUpdating : ToVersionUpdating;
            }
        }
        return flow;
    }

    /**
     * Any source other than USB_PUSH or ZIP_FILE, including null and NETWORK, falls through to the
     * NewVersion update flows.
     */
    @NonNull
    public static FWUpdateFlow forCheckFWAndUpdate(@Nullable FWUpdateSource source, boolean forced) {
        FWUpdateFlow flow;
        if (source == FWUpdateSource.USB_PUSH) {
            flow = forced ? UsbForcedUpdating : UsbUpdating;
        } else if (source == FWUpdateSource.ZIP_FILE) {
            flow = forced ? ZipForcedUpdating : ZipUpdating;
        } else {
            flow = forced ? NewVersionForcedUpdating : NewVersionUpdating;
        }
        return flow;
    }

    /**
     * The periodic flag is read only when the source is neither USB_PUSH nor ZIP_FILE, so a
     * periodic USB check still yields UsbNewVersionChecking. None of the three factories returns
     * the routine, disaster-recovery, partially-updated or USB-pushing constants.
     */
    @NonNull
    public static FWUpdateFlow forCheckFW(@Nullable FWUpdateSource source, boolean periodic) {
        FWUpdateFlow flow;
        if (source == FWUpdateSource.USB_PUSH) {
            flow = UsbNewVersionChecking;
        } else if (source == FWUpdateSource.ZIP_FILE) {
            flow = ZipNewVersionChecking;
        } else {
            if (periodic) {
                flow = PeriodicNewVersionChecking;
            } else {
                flow = NewVersionChecking;
            }
        }
        return flow;
    }
}
