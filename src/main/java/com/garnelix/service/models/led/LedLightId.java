/*
 * Ids of LED light patterns, one per device event or state plus Custom, carried in Parcels via
 * ParcelableEnum.
 */
package com.garnelix.service.models.led;

import android.os.Parcelable;

import com.garnelix.service.models.ParcelableEnum;

public enum LedLightId implements ParcelableEnum {
    AudioCall,
    BtPaired,
    BtPairingFailed,
    BtPairingMode,
    CallEnded,
    CallOnHold,
    FWUpdateCompleted,
    FWUpdateFailed,
    FWUpdateProgress,
    FWUpdateUsbConnection,
    FWUpdateUsbTransfer,
    FatalError,
    HdmiConnected,
    HdmiDisconnected,
    IncomingCall,
    MicMute,
    NoLigntsError,
    PowerOnDeviceMode,
    PowerOnHostMode,
    RemotePresetStored,
    SleepMode,
    UsbConnected,
    UsbDisconnected,
    UvcError,
    VideoCall,

    Custom;

    /**
     * Android looks up a Parcelable type's public static CREATOR field by name to rebuild
     * LedLightId values from a Parcel.
     */
    public static final Parcelable.Creator<LedLightId> CREATOR = ParcelableEnum.defaultCreator(LedLightId.class);
}
