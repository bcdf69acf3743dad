/*
 * Carries the outcome of a call through a Parcel as a success flag plus either an integer result
 * or a list of Topology entries. Instances come from three public constructors or from the
 * Builder. On the receiving side, CREATOR rebuilds them by reading the fields in the same order
 * that writeToParcel writes them.
 */
package com.garnelix.service.models.audio;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.util.ArrayList;

import javax.annotation.concurrent.Immutable;
import javax.annotation.concurrent.NotThreadSafe;

@Immutable
public final class OptionalResult implements Parcelable {

    private final boolean status;
    private final int result;
    private final ArrayList<Topology> topologyData;

    /**
     * Default for a failed call: status false, result -1 and no topology list.
     */
    public OptionalResult() {
        this.status = false;
        this.result = -1;
        this.topologyData = null;
    }

    public OptionalResult(boolean status, int result) {
        this.status = status;
        this.result = result;
        this.topologyData = null;
    }

    /**
     * The result is fixed at 0 whenever topology data is supplied.
     */
    public OptionalResult(boolean status, ArrayList<Topology> topologyData) {
        this.status = status;
        this.result = 0;
        this.topologyData = topologyData;
    }

    /**
     * Reads status, result and then the list, in exactly the order writeToParcel writes them; the
     * Topology class loader lets the list's elements be rebuilt.
     */
    private OptionalResult(Parcel in) {
        status = in.readByte() != 0;
        result = in.readInt();
        topologyData = in.readArrayList(Topology.class.getClassLoader());
    }

    private OptionalResult(OptionalResult.Builder builder) {
        status = builder.status;
        result = builder.result;
        topologyData = builder.topologyData;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The boolean is sent as one byte, 1 or 0, and is read back as true for any non-zero byte.
        dest.writeByte((byte) (status ? 1 : 0));
        dest.writeInt(result);
        dest.writeList(topologyData);
    }

    public static final Creator<OptionalResult> CREATOR = new Creator<OptionalResult>() {
        @Override
        public OptionalResult createFromParcel(Parcel in) {
            return new OptionalResult(in);
        }

        @Override
        public OptionalResult[] newArray(int size) {
            return new OptionalResult[size];
        }
    };

    public int getResult() {
        return result;
    }

    public boolean getStatus() {
        return status;
    }

    public ArrayList<Topology> getTopologyData() { return topologyData; }

    /**
     * Unset fields keep the Java defaults, so calling build() on a fresh Builder gives status
     * false and result 0, not the -1 of the no-arg constructor.
     */
    @NotThreadSafe
    public static final class Builder {

        private boolean status;
        private int result;
        private ArrayList<Topology> topologyData;

        public Builder setStatus(boolean status) {
            this.status = status;
            return this;
        }

        public Builder setResult(int result) {
            this.result = result;
            return this;
        }

        public Builder setTopologyData(ArrayList<Topology> topologyData) {
            this.topologyData = topologyData;
            return this;
        }

        @NonNull
        public OptionalResult build() {
            return new OptionalResult(this);
        }
    }
}
