/*
 * Describes one update job: current and target version strings, a modification string, an optional
 * result and a progress percentage. Instances never change, so a progress update produces a new
 * copy through copyWithNewProgress, which carries every other field over unchanged. The Parcel
 * constructor reads fields in the exact order writeToParcel writes them.
 */
package com.garnelix.syncdatamodel.model.device;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.FloatRange;
import androidx.annotation.IntRange;
import androidx.annotation.NonNull;

import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

@Immutable
public class UpdateJobDescription implements Parcelable {

    @Nullable
    private final String curVer;
    @Nullable
    private final String toVer;
    @Nullable
    private final String modification;
    @Nullable
    private final UpdateResultCode result;
    private final int progress;

    /**
     * The 0 to 100 range on progress is a lint annotation only; the constructor stores any int as
     * given.
     */
    public UpdateJobDescription(@Nullable String curVer,
                                @Nullable String toVer,
                                @Nullable String modification,
                                @Nullable UpdateResultCode result,
                                @IntRange(from = 0, to = 100) int progress) {
        this.curVer = curVer;
        this.toVer = toVer;
        this.modification = modification;
        this.result = result;
        this.progress = progress;
    }

    public UpdateJobDescription(Parcel in) {
        curVer = in.readString();
        toVer = in.readString();
        modification = in.readString();
        // result may be null; writeParcelable records a null marker and readParcelable returns
        // null for it.
        result = in.readParcelable(UpdateResultCode.class.getClassLoader());
        progress = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(curVer);
        out.writeString(toVer);
        out.writeString(modification);
        out.writeParcelable(result, 0);
        out.writeInt(progress);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Nullable
    public String getCurVer() {
        return curVer;
    }

    @Nullable
    public String getToVer() {
        return toVer;
    }

    @Nullable
    public String getModification() {
        return modification;
    }

    @Nullable
    public UpdateResultCode getResult() {
        return result;
    }

    @IntRange(from = 0, to = 100)
    public int getProgress() {
        return progress;
    }

    /**
     * Overloads are chosen by argument type: an int such as 50 picks this one, while 0.5f picks
     * the fraction version, which also gives 50.
     */
    @NonNull
    public UpdateJobDescription copyWithNewProgress(@IntRange(from = 0, to = 100) int progress) {
        return new UpdateJobDescription(curVer, toVer, modification, result, progress);
    }

    /**
     * Scales a 0 to 1 fraction to a percentage and rounds to the nearest int, so 0.456f becomes
     * 45.6 and then 46, and 1f becomes 100.
     */
    @NonNull
    public UpdateJobDescription copyWithNewProgress(@FloatRange(from = 0f, to = 1f) float progress) {
        final int normalizedProgress = Math.round(progress * 100f);
        return new UpdateJobDescription(curVer, toVer, modification, result, normalizedProgress);
    }

    public static final Parcelable.Creator<UpdateJobDescription> CREATOR
            = new Parcelable.Creator<UpdateJobDescription>() {

        @Override
        public UpdateJobDescription createFromParcel(Parcel in) {
            return new UpdateJobDescription(in);
        }

        @Override
        public UpdateJobDescription[] newArray(int size) {
            return new UpdateJobDescription[size];
        }
    };

}
