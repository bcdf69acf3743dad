/*
 * Holds one firmware update job as an immutable value: its job id, target subsystem, current and
 * target versions, a modification string, and a result code and message. A value is made with one
 * of the public constructors or with the chained Builder. It crosses process boundaries as a
 * Parcelable, where writeToParcel and the Parcel constructor must use the same field order.
 */
package com.garnelix.service.models.update;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import javax.annotation.concurrent.Immutable;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * FWUpdate job details holder
 */
@Immutable
public final class FWUpdateJobDescription implements Parcelable {

    /**
     * Android looks up this CREATOR field to rebuild instances from a Parcel; newArray only
     * allocates an empty array of the requested size.
     */
    public static final Creator<FWUpdateJobDescription> CREATOR = new Creator<FWUpdateJobDescription>() {
        public FWUpdateJobDescription createFromParcel(Parcel in) {
            return new FWUpdateJobDescription(in);
        }

        public FWUpdateJobDescription[] newArray(int size) {
            return new FWUpdateJobDescription[size];
        }
    };

    /**
     * Stores the jobId constructor argument and is returned by getIdx.
     */
    private final int idx;
    private final FWUpdateSubsystem subsystem;
    private final String curVer;
    private final String toVer;
    private final String modification;
    private final FWUpdateResultCode resultCode;
    private final String resultMessage;

    /**
     * Starts a job that has no outcome yet, so the result code is set to None and the message to
     * "na".
     */
    public FWUpdateJobDescription(int jobId,
                                  FWUpdateSubsystem subsystem,
                                  String currentVersion,
                                  String targetVersion,
                                  String modification) {
        this.idx = jobId;
        this.subsystem = subsystem;
        this.curVer = currentVersion;
        this.toVer = targetVersion;
        this.modification = modification;
        this.resultCode = FWUpdateResultCode.None;
        this.resultMessage = "na";
    }

    /**
     * Takes the result code and message as given, with no null checks.
     */
    public FWUpdateJobDescription(int jobId,
                                  FWUpdateSubsystem subsystem,
                                  String currentVersion,
                                  String targetVersion,
                                  String modification,
                                  FWUpdateResultCode resultCode,
                                  String resultMessage) {
        this.idx = jobId;
        this.subsystem = subsystem;
        this.curVer = currentVersion;
        this.toVer = targetVersion;
        this.modification = modification;
        this.resultCode = resultCode;
        this.resultMessage = resultMessage;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Changing the order on
     * either side without the other would mix up fields, because a Parcel has no field names.
     */
    private FWUpdateJobDescription(Parcel in) {
        this.idx = in.readInt();
        // Each enum value is read with the class loader of its own type, so that its CREATOR can
        // be found.
        this.subsystem = in.readParcelable(FWUpdateSubsystem.class.getClassLoader());
        this.curVer = in.readString();
        this.toVer = in.readString();
        this.modification = in.readString();
        this.resultCode = in.readParcelable(FWUpdateResultCode.class.getClassLoader());
        this.resultMessage = in.readString();
    }

    /**
     * Copies the builder's fields as they are. Any setter that was not called leaves 0 or null, so
     * resultCode is null here, not the None used by the five-argument constructor.
     */
    private FWUpdateJobDescription(Builder builder) {
        idx = builder.idx;
        subsystem = builder.subsystem;
        curVer = builder.curVer;
        toVer = builder.toVer;
        modification = builder.modification;
        resultCode = builder.result;
        resultMessage = builder.resultMessage;
    }

    /**
     * Writes the fields in the fixed order the Parcel constructor reads them back. Nested enum
     * values are written with flags set to 0.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.idx);
        dest.writeParcelable(this.subsystem, 0);
        dest.writeString(this.curVer);
        dest.writeString(this.toVer);
        dest.writeString(this.modification);
        dest.writeParcelable(this.resultCode, 0);
        dest.writeString(this.resultMessage);
    }

    /**
     * Returns 0 because no file descriptors are written.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public int getIdx() {
        return idx;
    }

    public FWUpdateSubsystem getSubsystem() {
        return subsystem;
    }

    public String getCurVer() {
        return curVer;
    }

    public String getToVer() {
        return toVer;
    }

    public String getModification() {
        return modification;
    }

    public FWUpdateResultCode getResultCode() {
        return resultCode;
    }

    public String getResultMessage() {
        return resultMessage;
    }

    @Override
    public String toString() {
        // Prints idx without a field label, directly after the opening brace.
        return "FWUpdateJobDescription{" +
                "" + idx +
                ", subsystem=" + subsystem +
                ", curVer='" + curVer + '\'' +
                ", toVer='" + toVer + '\'' +
                ", modification='" + modification + '\'' +
                ", resultCode=" + resultCode +
                ", resultMessage='" + resultMessage + '\'' +
                '}';
    }

    /**
     * Builds a value through chained setters, each of which returns this. It has no locking, so
     * one instance must not be shared between threads while it is being filled.
     */
    @NotThreadSafe
    public final static class Builder {

        private int idx;
        private FWUpdateSubsystem subsystem;
        private String curVer;
        private String toVer;
        private String modification;
        private FWUpdateResultCode result;
        private String resultMessage;


        public Builder setIdx(int idx) {
            this.idx = idx;
            return this;
        }

        public Builder setSubsystem(FWUpdateSubsystem subsystem) {
            this.subsystem = subsystem;
            return this;
        }

        public Builder setCurVer(String curVer) {
            this.curVer = curVer;
            return this;
        }

        public Builder setToVer(String toVer) {
            this.toVer = toVer;
            return this;
        }

        public Builder setModification(String modification) {
            this.modification = modification;
            return this;
        }

        /**
         * This overload sets the result code.
         */
        public Builder setResultCode(FWUpdateResultCode result) {
            this.result = result;
            return this;
        }

        /**
         * This String overload stores the result message, not the code, so the overload chosen by
         * the argument type decides which field is set.
         */
        public Builder setResultCode(String resultMessage) {
            this.resultMessage = resultMessage;
            return this;
        }

        @NonNull
        public FWUpdateJobDescription build() {
            return new FWUpdateJobDescription(this);
        }
    }
}
