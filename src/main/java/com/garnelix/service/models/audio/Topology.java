/*
 * Holds one node's id, fatherId, slot index, uptPerc and version numbers as small fixed-width
 * integers. A node is made by the all-args constructor, the Builder or a Parcel, and it travels
 * through a Parcel with its fields written and read in one fixed order. Getters return each field
 * unchanged.
 */
package com.garnelix.service.models.audio;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import javax.annotation.concurrent.Immutable;
import javax.annotation.concurrent.NotThreadSafe;

@Immutable
public final class Topology implements Parcelable {

    private final byte id;
    private final byte fatherId;
    private final byte slotIdx;
    private final byte uptPerc;
    private final byte majorVersion;
    private final byte minorVersion;
    private final short buildVersion;
    private final int fpgaVersion;

    /**
     * Sets every field to zero, so toString then prints the version as 0:0:0.
     */
    public Topology() {
        id =0;
        fatherId =0;
        slotIdx =0;
        uptPerc=0;
        majorVersion =0;
        minorVersion=0;
        buildVersion=0;
        fpgaVersion=0;
    }

    public Topology(byte id, byte fatherId, byte slotIdx, byte uptPerc, byte verMajor, byte verMinor, short verBuild, int fpgaVer) {
        this.id = id;
        this.fatherId = fatherId;
        this.slotIdx = slotIdx;
        this.uptPerc = uptPerc;
        this.majorVersion = verMajor;
        this.minorVersion = verMinor;
        this.buildVersion = verBuild;
        this.fpgaVersion = fpgaVer;
    }

    /**
     * Must read in the same order that writeToParcel writes: six bytes, then two ints.
     * buildVersion travels as an int and is narrowed back here, so a short such as -2 leaves as
     * int -2 and returns as short -2 unchanged.
     */
    private Topology(Parcel in) {
        id = in.readByte();
        fatherId = in.readByte();
        slotIdx = in.readByte();
        uptPerc = in.readByte();
        majorVersion = in.readByte();
        minorVersion = in.readByte();
        buildVersion = (short) in.readInt();
        fpgaVersion = in.readInt();
    }

    private Topology(Topology.Builder builder) {
        id = builder.id;
        fatherId = builder.fatherId;
        slotIdx = builder.slotIdx;
        uptPerc = builder.uptPerc;
        majorVersion = builder.majorVersion;
        minorVersion = builder.minorVersion;
        buildVersion = builder.buildVersion;
        fpgaVersion = builder.fpgaVersion;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Byte fields are signed, so a caller passing (byte) 200 stores and sends -56, and the
        // getters and toString show -56.
        dest.writeByte(id);
        dest.writeByte(fatherId);
        dest.writeByte(slotIdx);
        dest.writeByte(uptPerc);
        dest.writeByte(majorVersion);
        dest.writeByte(minorVersion);
        // The short is widened to int here, and the Parcel constructor casts it back, so both
        // sides must change together if the field's type changes.
        dest.writeInt(buildVersion);
        dest.writeInt(fpgaVersion);
    }

    public static final Creator<Topology> CREATOR = new Creator<Topology>() {
        @Override
        public Topology createFromParcel(Parcel in) {
            return new Topology(in);
        }

        @Override
        public Topology[] newArray(int size) {
            return new Topology[size];
        }
    };

    public byte getId() { return id; }

    public byte getFatherId() { return fatherId; }

    public byte getSlotIdx() {
        return slotIdx;
    }

    public byte getUptPerc() { return uptPerc; }

    public byte getVerMajor() { return majorVersion; }

    public byte getVerMinor() { return minorVersion; }

    public short getVerBuild() { return buildVersion; }

    public int getFpgaVer() { return fpgaVersion; }

    /**
     * Prints the version as major:minor:build; for example, 1, 2 and 300 give 1:2:300.
     */
    @Override
    public String toString() {
        return "Id = " + id + " father id = " + fatherId + " slot idx = " + slotIdx + " upt Perc = "
                + uptPerc + " version = " + majorVersion + ":" + minorVersion + ":" + buildVersion + " fpga version = " + fpgaVersion;
    }

    /**
     * Unset fields stay zero, so build() on a fresh Builder gives the same values as the no-arg
     * constructor. The setter names use ver prefixes while the fields are named major, minor and
     * build version.
     */
    @NotThreadSafe
    public static final class Builder {

        private byte id;
        private byte fatherId;
        private byte slotIdx;
        private byte uptPerc;
        private byte majorVersion;
        private byte minorVersion;
        private short buildVersion;
        private int fpgaVersion;

        public Builder setId(byte id) {
            this.id = id;
            return this;
        }

        public Builder setFatherId(byte fatherId) {
            this.fatherId = fatherId;
            return this;
        }

        public Builder setSlotIdx(byte slotIdx) {
            this.slotIdx = slotIdx;
            return this;
        }

        public Builder setUptPerc(byte uptPerc) {
            this.uptPerc = uptPerc;
            return this;
        }

        public Builder setVerMajor(byte verMajor) {
            this.majorVersion = verMajor;
            return this;
        }

        public Builder setVerMinor(byte verMinor) {
            this.minorVersion = verMinor;
            return this;
        }

        public Builder setVerBuild(short verBuild) {
            this.buildVersion = verBuild;
            return this;
        }

        public Builder setFpgaVer(int fpgaVer) {
            this.fpgaVersion = fpgaVer;
            return this;
        }

        @NonNull
        public Topology build() {
            return new Topology(this);
        }
    }
}
