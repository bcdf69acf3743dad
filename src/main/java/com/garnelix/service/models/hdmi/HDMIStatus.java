/*
 * Immutable snapshot of one HDMI port (its index, whether it is connected, and a system id), built
 * through Builder or rebuilt from a Parcel. The main flag is never stored in the Parcel; both
 * constructors derive it as index == 0, so a port at index 0 always reports main. writeToParcel
 * and the Parcel constructor must keep the same order: index, then the connected byte, then the
 * system id.
 */
package com.garnelix.service.models.hdmi;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

public final class HDMIStatus implements Parcelable {
    public static final Creator<HDMIStatus> CREATOR = new Creator<HDMIStatus>() {
        @Override
        public HDMIStatus createFromParcel(final Parcel in) {
            return new HDMIStatus(in);
        }

        @Override
        public HDMIStatus[] newArray(final int size) {
            return new HDMIStatus[size];
        }
    };

    private final int index;
    private final boolean connected;
    private final boolean main;
    private final int systemId;

    private HDMIStatus(final Parcel in) {
        index = in.readInt();
        connected = in.readByte() != 0;
        systemId = in.readInt();
        // main is recomputed here rather than read, because writeToParcel does not write it.
        main = index == 0;
    }

    private HDMIStatus(final Builder builder) {
        index = builder.index;
        connected = builder.connected;
        systemId = builder.systemId;
        main = index == 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeInt(index);
        // The boolean travels as one byte, 1 or 0; the reader treats any nonzero byte as true.
        dest.writeByte((byte) (connected ? 1 : 0));
        dest.writeInt(systemId);
    }

    public int getIndex() {
        return index;
    }

    public int getSystemId() {
        return systemId;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isMain() {
        return main;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        HDMIStatus that = (HDMIStatus) o;

        return index == that.index &&
                connected == that.connected &&
                main == that.main &&
                Objects.equals(systemId, that.systemId);
    }

    @Override
    public int hashCode() {

        // Hashes the same four fields that equals compares, so equal statuses hash alike.
        return Objects.hash(index, connected, main, systemId);
    }

    @Override
    public String toString() {
        return "HDMIStatus{" +
                "index=" + index +
                ", connected=" + connected +
                ", main=" + main +
                ", systemId=" + systemId +
                '}';
    }


    public static final class Builder {
        private int index;
        /**
         * systemId defaults to -1 when setSystemId is never called; index defaults to 0, so an
         * untouched Builder builds a main port.
         */
        private int systemId = -1;
        private boolean connected;

        public int getIndex() {
            return index;
        }

        public Builder setIndex(final int index) {
            this.index = index;
            return this;
        }

        public int getSystemId() {
            return systemId;
        }

        public Builder setSystemId(int systemId) {
            this.systemId = systemId;
            return this;
        }

        public boolean isConnected() {
            return connected;
        }

        public Builder setConnected(final boolean connected) {
            this.connected = connected;
            return this;
        }

        public HDMIStatus build() {
            return new HDMIStatus(this);
        }
    }
}
