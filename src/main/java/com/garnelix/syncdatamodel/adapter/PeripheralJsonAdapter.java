package com.garnelix.syncdatamodel.adapter;

import androidx.annotation.NonNull;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;
import com.garnelix.syncdatamodel.model.device.Component;
import com.garnelix.syncdatamodel.model.device.Peripheral;

import java.lang.reflect.Type;
import java.util.List;

import javax.annotation.concurrent.ThreadSafe;

/**
 * Adapter to serialize/deserialize a {@link Peripheral}.
 */
@ThreadSafe
public final class PeripheralJsonAdapter implements JsonSerializer<Peripheral>,
        JsonDeserializer<Peripheral> {

    /**
     * Key to store the expected # of Components in JSON.
     */
    @NonNull
    private static final String KEY_EXPECTED_COUNT = "expected";
    /**
     * Key to store the actual # of Components in JSON.
     */
    @NonNull
    private static final String KEY_ACTUAL_COUNT = "actual";
    /**
     * Key to store the # expected and # actual counts of Components in JSON.
     */
    @NonNull
    private static final String KEY_COUNT = "count";
    /**
     * Key to store the actual list of Components in JSON.
     */
    @NonNull
    private static final String KEY_DATA = "data";

    /**
     * Writes the counts nested under "count" and the subcomponents under "data", the same shape
     * deserialize reads.
     */
    @NonNull
    @Override
    public JsonElement serialize(@NonNull Peripheral src, @NonNull Type typeOfSrc,
                                 @NonNull JsonSerializationContext context) {
        final JsonObject root = new JsonObject();
        final JsonObject jsonCount = new JsonObject();
        jsonCount.addProperty(KEY_EXPECTED_COUNT, src.getExpectedCount());
        jsonCount.addProperty(KEY_ACTUAL_COUNT, src.getActualCount());
        root.add(KEY_COUNT, jsonCount);
        // Subcomponents go through the context, so whichever Component serializer is registered
        // with Gson is used.
        root.add(KEY_DATA, context.serialize(src.getSubcomponents()));
        return root;
    }

    /**
     * Parses JSON in the format of:
     * <p><tt>
     * <pre>
     * {
     *     "count": {
     *         "actual": 1,
     *         "expected": 2
     *     },
     *     "data": [
     *         // a list of elements describing each subcomponent
     *     ]
     * }
     * </pre>
     * </tt></p>
     *
     * @param json   The {@link JsonElement} representing a {@link Peripheral}.
     * @param typeOfT The type of the {@link Peripheral} to be returned as an object.
     * @param context The context under which the {@link Peripheral} is being parsed.
     * @return A {@link Peripheral} created from the provided JSON fields.
     * @throws JsonParseException If the JSON data is malformed.
     */
    @NonNull
    @Override
    public Peripheral deserialize(@NonNull JsonElement json, @NonNull Type typeOfT,
                                  @NonNull JsonDeserializationContext context)
            throws JsonParseException {
        final Peripheral.Builder builder = new Peripheral.Builder();
        final JsonObject root = json.getAsJsonObject();
        // Each key is optional. A missing "count", "expected", "actual" or "data" leaves the
        // builder's value untouched.
        if (root.has(KEY_COUNT)) {
            // A "count" that is not an object throws ClassCastException rather than
            // JsonParseException.
            final JsonObject count = root.getAsJsonObject(KEY_COUNT);
            if (count.has(KEY_EXPECTED_COUNT)) {
                // getAsInt also accepts a numeric string such as "2". Other text throws
                // NumberFormatException.
                builder.setExpectedCount(count.get(KEY_EXPECTED_COUNT).getAsInt());
            }
            if (count.has(KEY_ACTUAL_COUNT)) {
                builder.setActualCount(count.get(KEY_ACTUAL_COUNT).getAsInt());
            }
        }
        if (root.has(KEY_DATA)) {
            // Elements of "data" are parsed through the context as Component, so the registered
            // Component deserializer applies to each one.
            final List<Component> subcomponents = context.deserialize(root.get(KEY_DATA),
                    new TypeToken<List<Component>>() {
                    }.getType());
            builder.setSubcomponents(subcomponents);
        }
        return builder.build();
    }
}
