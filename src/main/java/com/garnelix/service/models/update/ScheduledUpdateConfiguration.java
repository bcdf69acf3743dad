/*
 * Holds the settings of a scheduled firmware update as an immutable value. The settings are a
 * start date, an optional target version, retry and period intervals in minutes, and flags for
 * forcing the update and for ignoring meetings or user activity. Values are made with the chained
 * Builder and pass through a Parcel. The date travels as formatted text and is parsed back when
 * the Parcel is read.
 */
package com.garnelix.service.models.update;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.annotation.concurrent.Immutable;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Schedule FW update properties
 */
@Immutable
public final class ScheduledUpdateConfiguration implements Parcelable {

    /**
     * Android uses this CREATOR field to rebuild instances from a Parcel.
     */
    public static final Creator<ScheduledUpdateConfiguration> CREATOR = new Creator<ScheduledUpdateConfiguration>() {
        public ScheduledUpdateConfiguration createFromParcel(Parcel in) {
            return new ScheduledUpdateConfiguration(in);
        }

        public ScheduledUpdateConfiguration[] newArray(int size) {
            return new ScheduledUpdateConfiguration[size];
        }
    };

    /**
     * A null date is written as a null string and read back as null.
     */
    @Nullable
    private final Date date;
    @Nullable
    private final String updateToVersion;

    /**
     * These values are stored as given, with no range or sign check; a builder that never sets
     * them leaves them at 0.
     */
    private final int retryWaitMinutes;
    private final int periodMinutes;

    private final boolean forced;
    private final boolean ignoreMeeting;
    private final boolean ignoreUserActivity;

    /**
     * The read order must match writeToParcel: first the date string, then the version, two ints
     * and three booleans.
     */
    private ScheduledUpdateConfiguration(Parcel in) {
        this.date = parseDate(in);
        this.updateToVersion = in.readString();
        this.retryWaitMinutes = in.readInt();
        this.periodMinutes = in.readInt();
        this.forced = in.readBoolean();
        this.ignoreMeeting = in.readBoolean();
        this.ignoreUserActivity = in.readBoolean();
    }

    /**
     * Fields the builder never set stay at Java defaults: null, 0 or false.
     */
    private ScheduledUpdateConfiguration(Builder builder) {
        date = builder.date;
        updateToVersion = builder.updateToVersion;
        retryWaitMinutes = builder.retryWaitMinutes;
        periodMinutes = builder.periodMinutes;
        forced = builder.forced;
        ignoreMeeting = builder.ignoreMeeting;
        ignoreUserActivity = builder.ignoreUserActivity;
    }

    @Override

    public void writeToParcel(Parcel dest, int flags) {
        // Formats the date with the default date-time formatter for the current locale, and
        // parseDate reads it back with the same kind of formatter. Any precision that this text
        // format does not show is lost in the round trip.
        dest.writeString(date != null ? SimpleDateFormat.getDateTimeInstance().format(date) : null);
        dest.writeString(this.updateToVersion);
        dest.writeInt(this.retryWaitMinutes);
        dest.writeInt(this.periodMinutes);
        dest.writeBoolean(this.forced);
        dest.writeBoolean(this.ignoreMeeting);
        dest.writeBoolean(this.ignoreUserActivity);
    }

    /**
     * Returns null both when the string is absent and when it cannot be parsed. Because the string
     * is read before the check, the Parcel position always moves past the date field and the later
     * reads stay aligned.
     */
    private Date parseDate(Parcel in) {
        try {
            String dateString = in.readString();
            if (dateString == null) {
                return null;
            }
            DateFormat dateFormat = SimpleDateFormat.getDateTimeInstance();
            return dateFormat.parse(dateString);
        } catch (ParseException e) {
            // A parse failure is printed rather than thrown, so the object is still created, with
            // a null date.
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Nullable
    public Date getDate() {
        return date;
    }

    @Nullable
    public String getUpdateToVersion() {
        return updateToVersion;
    }

    public int getRetryWaitMinutes() {
        return retryWaitMinutes;
    }

    public int getPeriodMinutes() {
        return periodMinutes;
    }

    public boolean isForced() {
        return forced;
    }

    public boolean isIgnoreMeeting() {
        return ignoreMeeting;
    }

    public boolean isIgnoreUserActivity() {
        return ignoreUserActivity;
    }

    @Override
    public String toString() {
        return "ScheduledUpdateConfiguration{" +
                "date=" + date +
                ", updateToVersion=" + updateToVersion +
                ", retryWaitMinutes=" + retryWaitMinutes +
                ", periodMinutes=" + periodMinutes +
                ", forced=" + forced +
                ", ignoreMeeting=" + ignoreMeeting +
                ", ignoreUserActivity=" + ignoreUserActivity +
                '}';
    }

    /**
     * Collects the settings through chained setters that return this. It has no locking, so one
     * instance must not be shared between threads while it is being filled.
     */
    @NotThreadSafe
    public final static class Builder {

        private Date date;
        private String updateToVersion;

        private int retryWaitMinutes;
        private int periodMinutes;

        private boolean forced;
        private boolean ignoreMeeting;
        private boolean ignoreUserActivity;

        public Builder setDate(Date date) {
            this.date = date;
            return this;
        }

        public Builder setUpdateToVersion(String updateToVersion) {
            this.updateToVersion = updateToVersion;
            return this;
        }

        public Builder setRetryWaitMinutes(int retryWaitMinutes) {
            this.retryWaitMinutes = retryWaitMinutes;
            return this;
        }

        public Builder setPeriodMinutes(int periodMinutes) {
            this.periodMinutes = periodMinutes;
            return this;
        }

        public Builder setForced(boolean forced) {
            this.forced = forced;
            return this;
        }

        public Builder setIgnoreMeeting(boolean ignoreMeeting) {
            this.ignoreMeeting = ignoreMeeting;
            return this;
        }

        public Builder setIgnoreUserActivity(boolean ignoreUserActivity) {
            this.ignoreUserActivity = ignoreUserActivity;
            return this;
        }

        @NonNull
        public ScheduledUpdateConfiguration build() {
            return new ScheduledUpdateConfiguration(this);
        }
    }
}
