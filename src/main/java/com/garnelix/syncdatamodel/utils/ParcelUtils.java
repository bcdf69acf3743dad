/*
 * Static helpers write and read Parcel fields in matching pairs, so each read method must be
 * called in the same order as its write counterpart. Lists and single Parcelables carry a marker
 * int and the element's class name, and that class's loader is used on read. Enums go as their
 * ordinal, and maps as a size followed by key and value pairs. A null or empty value is written as
 * the -1 marker alone.
 */
package com.garnelix.syncdatamodel.utils;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;

public final class ParcelUtils {

    /**
     * Markers written before a list or item; an enum ordinal is never negative, so -1 also marks a
     * null enum.
     */
    private static final int NOT_EMPTY = +1;
    private static final int EMPTY_OR_NULL = -1;

    private ParcelUtils() throws IllegalAccessException {
        throw new IllegalAccessException("Forbidden to instantiate ParcelUtils class");
    }

    @SuppressWarnings("unchecked")
    public static <T> void writeList(@NonNull Parcel dest, @Nullable List<T> inList) {

        // Null and empty lists share one marker, so both read back as an empty list, never null.
        if (inList == null || inList.isEmpty()) {
            dest.writeInt(EMPTY_OR_NULL);

        } else {
            dest.writeInt(NOT_EMPTY);

            // the class of the first element is used to resolve the class loader when reading
            T aT = inList.get(0);
            // Only the first element's class name is recorded, and readList loads the whole list
            // with that class's loader.
            String key = aT.getClass().getName();

            dest.writeString(key);
            dest.writeList(inList);
        }
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public static <T> List<T> readList(@NonNull Parcel in) {
        // Any value other than -1 counts as non-empty, matching the +1 that writeList writes.
        boolean isEmpty = (in.readInt() == EMPTY_OR_NULL);

        List<T> outList = new ArrayList<>();
        if (!isEmpty) {
            String key = in.readString();
            if (!TextUtils.isEmpty(key)) {
                try {
                    // Class.forName resolves the recorded name with this class's own loader, and
                    // the loaded class supplies the loader used to rebuild each element.
                    in.readList(outList, Class.forName(key).getClassLoader());
                } catch (ClassNotFoundException e) {
                    // The list payload cannot be read past without its class, so reading stops here.
                    throw new BadParcelableException(e);
                }
            }
        }
        return outList;
    }

    public static <T extends Parcelable> void writeGenericItem(@NonNull Parcel dest, @Nullable T item, int flag) {

        if (item == null) {
            dest.writeInt(EMPTY_OR_NULL);

        } else {
            dest.writeInt(NOT_EMPTY);

            String key = item.getClass().getName();

            dest.writeString(key);
            dest.writeParcelable(item, flag);
        }
    }

    @Nullable
    public static <T extends Parcelable> T readGenericItem(@NonNull Parcel in) {
        boolean isEmpty = (in.readInt() == EMPTY_OR_NULL);

        T item = null;
        if (!isEmpty) {
            String key = in.readString();
            if (!TextUtils.isEmpty(key)) {
                try {
                    // If the class cannot be found, the error is only printed and null is
                    // returned, the same result as for a null item.
                    item = in.readParcelable(Class.forName(key).getClassLoader());
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
        return item;
    }

    public static <T extends Enum> void writeEnum(@NonNull Parcel dest, @Nullable T item) {

        if (item == null) {
            dest.writeInt(EMPTY_OR_NULL);

        } else {
            dest.writeInt(item.ordinal());
        }
    }

    @Nullable
    public static <T extends Enum> T readEnum(@NonNull Parcel in, T[] t) {
        T item = null;
        int ordinal = in.readInt();
        if (ordinal != EMPTY_OR_NULL) {
            // An ordinal past the end of the given values array yields null; for example, ordinal
            // 3 with a three-constant array gives null.
            if (t.length > ordinal) {
                item = t[ordinal];
            }
        }
        return item;
    }

    public static <V extends Parcelable> void writeParcelableMap(@NonNull Parcel dest, @NonNull Map<String, V> map) {
        writeMap(
                dest,
                map,
                (k, v) -> {
                    dest.writeString(k);
                    // Values are written with flags 0, unlike writeGenericItem, which takes the
                    // caller's flags.
                    dest.writeParcelable(v, 0);
                }
        );
    }

    public static <V extends Parcelable> Map<String, V> readParcelableMap(@NonNull Parcel in, @NonNull final Class<V> klass) {
        return readMap(
                in,
                k -> in.readString(),
                v -> in.readParcelable(klass.getClassLoader())
                );
    }

    public static void writeStringMap(@NonNull Parcel dest, @NonNull Map<String, String> map) {
        writeMap(dest, map, (k, v) -> {
            dest.writeString(k);
            dest.writeString(v);
        });
    }

    @NonNull
    public static Map<String, String> readStringMap(@NonNull Parcel in) {
        return readMap(in, k -> in.readString(), v -> in.readString());
    }

    /**
     * Writes the map to the parcel using the provided lambda method to
     * write keys and values to the {@link Parcel}
     */
    private static <K, V> void writeMap(@NonNull final Parcel dest, @NonNull Map<K, V> map, @NonNull BiConsumer<K, V> lambda) {
        // The size comes first so readMap knows how many key-value pairs follow; the lambda then
        // writes each pair in the map's own iteration order.
        dest.writeInt(map.size());
        map.forEach(lambda);
    }

    /**
     * Reads the map from the parcel, using the provided lambda to read the keys and values from the {@link Parcel}
     */
    private static <K, V> Map<K, V> readMap(@NonNull Parcel in, @NonNull Function<Parcel, K> keyLambda, @NonNull Function<Parcel, V> valLambda) {
        Map<K, V> map = new HashMap<>();
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            // Java evaluates arguments left to right, so the key is read before its value,
            // matching the write order; a repeated key keeps the last value.
            map.put(
                    keyLambda.apply(in),
                    valLambda.apply(in)
            );
        }
        return map;
    }
}
