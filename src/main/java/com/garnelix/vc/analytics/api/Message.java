package com.garnelix.vc.analytics.api;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

/**
 * One analytics message as it crosses the binder to the collector service: its priority (the
 * value of a MessagePriority) and its JSON payload text.
 */
public final class Message implements Parcelable {

    private final int priority;
    @NonNull
    private final String payload;

    public Message(int priority, @NonNull String payload) {
        this.priority = priority;
        this.payload = payload;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them.
     */
    private Message(Parcel in) {
        this.priority = in.readInt();
        this.payload = in.readString();
    }

    @NonNull
    public String getPayload() {
        return payload;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(priority);
        dest.writeString(payload);
    }

    public static final Creator<Message> CREATOR = new Creator<Message>() {
        @Override
        public Message createFromParcel(Parcel in) {
            return new Message(in);
        }

        @Override
        public Message[] newArray(int size) {
            return new Message[size];
        }
    };

}
