/*
 * Holds a scheduled update: strings sw and manifest, longs swts and ts, and a TimeWindow bounding
 * when it may run. Window ends stay as strings and become Date values only on request, in the
 * device's current default time zone. Parcel writes and reads run in one fixed order, with the
 * window flattened to its two strings and rebuilt in createFromParcel.
 */
package com.garnelix.syncdatamodel.model.device;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.Objects;
import java.util.TimeZone;

import javax.annotation.concurrent.Immutable;

@Immutable
public final class UpdateSchedule implements Parcelable {

    /**
     * Equality and hash cover both strings as text, so two windows naming the same moment in
     * different spellings are unequal.
     */
    public static class TimeWindow {

        public final String from;
        public final String to;

        public TimeWindow(String from, String to) {
            this.from = from;
            this.to = to;
        }

        public Date getFromAsDate() {
            return asDate(from);
        }

        public Date getToAsDate() {
            return asDate(to);
        }

        @Override
        public String toString() {
            return "TimeWindow{" +
                    "from=" + from +
                    ", to=" + to +
                    '}';
        }

        /**
         * Parses an ISO local date-time with no offset, so a string ending in Z or +02:00 throws
         * DateTimeParseException and a null throws NullPointerException. The zone is read on each
         * call, so the same string yields a different Date after the device zone changes.
         */
        private Date asDate(String isoInstant) {
            final ZoneId zoneId = TimeZone.getDefault().toZoneId();
            final ZonedDateTime zonedDateTime = LocalDateTime.parse(isoInstant).atZone(zoneId);
            // toEpochSecond drops the fraction of a second, so a time of 10:15:30.750 becomes a
            // Date at 10:15:30.000.
            final long timestampMillis = zonedDateTime.toEpochSecond() * 1000L;
            return new Date(timestampMillis);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            TimeWindow that = (TimeWindow) o;
            return Objects.equals(from, that.from) &&
                    Objects.equals(to, that.to);
        }

        @Override
        public int hashCode() {
            return Objects.hash(from, to);
        }
    }

    public final String sw;
    public final long swts;
    public final String manifest;
    public final long ts;
    public final TimeWindow when;

    public UpdateSchedule(String sw, long swts, String manifest, long ts, TimeWindow when) {
        this.sw = sw;
        this.swts = swts;
        this.manifest = manifest;
        this.ts = ts;
        this.when = when;
    }

    @Override
    public String toString() {
        return "UpdateSchedule{" +
                "sw='" + sw + '\'' +
                ", swts='" + swts + '\'' +
                ", manifest='" + manifest + '\'' +
                ", ts=" + ts +
                ", when=" + when +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // when must be non-null here, since its two fields are read directly.
        dest.writeString(sw);
        dest.writeLong(swts);
        dest.writeString(manifest);
        dest.writeLong(ts);
        dest.writeString(when.from);
        dest.writeString(when.to);
    }

    @NonNull
    public static final Parcelable.Creator<UpdateSchedule> CREATOR
            = new Parcelable.Creator<UpdateSchedule>() {
        @Override
        public UpdateSchedule createFromParcel(Parcel in) {
            final String sw = in.readString();
            final long swts = in.readLong();
            final String manifest = in.readString();
            final long ts = in.readLong();
            final String from = in.readString();
            final String to = in.readString();
            // The window is rebuilt from the two strings read in the order they were written, from
            // before to.
            final TimeWindow timeWindow = new TimeWindow(from, to);
            return new UpdateSchedule(sw, swts, manifest, ts, timeWindow);
        }

        @Override
        public UpdateSchedule[] newArray(int size) {
            return new UpdateSchedule[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        UpdateSchedule that = (UpdateSchedule) o;
        // Compares the two longs first, then the strings and window with null-safe Objects.equals.
        return swts == that.swts &&
                ts == that.ts &&
                Objects.equals(sw, that.sw) &&
                Objects.equals(manifest, that.manifest) &&
                Objects.equals(when, that.when);
    }

    @Override
    public int hashCode() {
        return Objects.hash(sw, swts, manifest, ts, when);
    }

}
