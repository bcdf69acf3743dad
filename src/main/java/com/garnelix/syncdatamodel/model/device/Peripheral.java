/*
 * Holds an immutable snapshot of a peripheral's expected and actual counts plus its list of
 * Component subcomponents, built directly, through the mutable Builder, or from a Parcel. Every
 * path ends in the public constructor, which rejects negative counts and copies the list into an
 * unmodifiable one, so an instance never shares the builder's or caller's list. writeToParcel and
 * the Parcel constructor must keep one order: expected count, actual count, then the list.
 */
package com.garnelix.syncdatamodel.model.device;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.garnelix.syncdatamodel.utils.ParcelUtils;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import javax.annotation.concurrent.Immutable;
import javax.annotation.concurrent.NotThreadSafe;

@Immutable
public final class Peripheral implements Parcelable {

    @NonNull
    public static final Creator<Peripheral> CREATOR = new Creator<Peripheral>() {
        @NonNull
        @Override
        public Peripheral createFromParcel(Parcel in) {
            return new Peripheral(in);
        }

        @NonNull
        @Override
        public Peripheral[] newArray(int size) {
            return new Peripheral[size];
        }
    };

    /**
     * Collects values before build and can be reused, since build copies the list and leaves the
     * builder's state in place.
     */
    @NotThreadSafe
    public static final class Builder {

        @NonNull private final List<Component> subcomponents = new LinkedList<>();
        private int expectedCount = 0;
        private int actualCount = 0;

        @NonNull
        public Builder setExpectedCount(int expectedCount) {
            this.expectedCount = expectedCount;
            return this;
        }

        @NonNull
        public Builder setActualCount(int actualCount) {
            this.actualCount = actualCount;
            return this;
        }

        /**
         * Appends rather than replaces, so calling it twice with two lists of two elements leaves
         * four subcomponents.
         */
        @NonNull
        public Builder setSubcomponents(@NonNull List<Component> subcomponents) {
            this.subcomponents.addAll(subcomponents);
            return this;
        }

        @NonNull
        public Builder addSubcomponent(@NonNull Component subcomponent) {
            this.subcomponents.add(subcomponent);
            return this;
        }

        /**
         * Lets the caller fill a fresh Component.Builder in place; that component is built and
         * appended as soon as the consumer returns.
         */
        @NonNull
        public Builder addSubcomponent(@NonNull Consumer<Component.Builder> subcomponentConsumer) {
            final Component.Builder subcomponentBuilder = new Component.Builder();
            subcomponentConsumer.accept(subcomponentBuilder);
            subcomponents.add(subcomponentBuilder.build());
            return this;
        }

        @NonNull
        public Peripheral build() {
            return new Peripheral(this);
        }

    }

    @NonNull private final List<Component> subcomponents;
    private final int expectedCount;
    private final int actualCount;

    private Peripheral(@NonNull Builder builder) {
        this(builder.expectedCount, builder.actualCount, builder.subcomponents);
    }

    /**
     * Each count is only checked against zero, so -1 throws IllegalArgumentException while any
     * non-negative pair is accepted; a null list throws NullPointerException from requireNonNull.
     */
    public Peripheral(int expectedCount, int actualCount, @NonNull List<Component> subcomponents) {
        if (expectedCount < 0) {
            throw new IllegalArgumentException("Expected count cannot be less than 0.");
        } else if (actualCount < 0) {
            throw new IllegalArgumentException("Actual count cannot be less than 0.");
        }
        this.expectedCount = expectedCount;
        this.actualCount = actualCount;
        // The copy keeps later changes to the caller's list out of this instance, and the wrapper
        // makes the list returned by getSubcomponents throw on modification.
        this.subcomponents = Collections.unmodifiableList(new LinkedList<>(Objects.requireNonNull(subcomponents)));
    }

    protected Peripheral(@NonNull Parcel in) {
        // Java evaluates arguments left to right, so the two ints are read in the order
        // writeToParcel wrote them.
        this(in.readInt(), in.readInt(), ParcelUtils.readList(in));
    }

    @NonNull
    public List<Component> getSubcomponents() {
        return subcomponents;
    }

    public int getExpectedCount() {
        return expectedCount;
    }

    public int getActualCount() {
        return actualCount;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(expectedCount);
        dest.writeInt(actualCount);
        ParcelUtils.writeList(dest, subcomponents);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Peripheral that = (Peripheral) o;
        // Lists compare element by element in order, so the same components in another order make
        // two peripherals unequal.
        return expectedCount == that.expectedCount &&
                actualCount == that.actualCount &&
                subcomponents.equals(that.subcomponents);
    }

    @Override
    public int hashCode() {
        return Objects.hash(subcomponents, expectedCount, actualCount);
    }

    @Override
    public String toString() {
        return "Peripheral{" +
                "subcomponents=" + subcomponents +
                ", expectedCount=" + expectedCount +
                ", actualCount=" + actualCount +
                '}';
    }

}
