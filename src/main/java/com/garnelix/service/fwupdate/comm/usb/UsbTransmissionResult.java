/*
 * Holds three flags fixed at construction: whether the transmission succeeded, whether an update
 * should run, and whether it is forced. toString prints all three, for example
 * UsbTransmissionResult{success=true, doUpdate=true, forcedUpdate=false}.
 */
package com.garnelix.service.fwupdate.comm.usb;

import androidx.annotation.NonNull;

/**
 * This class is used to store the result of USB transmission including possible update options.
 */
public class UsbTransmissionResult {
    private final boolean mSuccess;
    private final boolean mDoUpdate;
    private final boolean mForcedUpdate;

    /**
     * The flags are stored independently, and the constructor does not check combinations such as
     * a forced update after a failed transmission.
     */
    public UsbTransmissionResult(boolean success, boolean doUpdate, boolean forcedUpdate) {
        mSuccess = success;
        mDoUpdate = doUpdate;
        mForcedUpdate = forcedUpdate;
    }

    public boolean isSuccess() {
        return mSuccess;
    }

    public boolean isDoUpdate() {
        return mDoUpdate;
    }

    public boolean isForcedUpdate() {
        return mForcedUpdate;
    }

    @Override
    @NonNull
    public String toString() {
        return "UsbTransmissionResult{" +
                "success=" + mSuccess +
                ", doUpdate=" + mDoUpdate +
                ", forcedUpdate=" + mForcedUpdate +
                '}';
    }
}
