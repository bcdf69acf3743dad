/*
 * Converts a Device to and from JSON through Gson, handing nested Component and Peripheral values
 * to the context. Serializing produces a JSON array: first a host object holding "type" plus every
 * field of the serialized self descriptor, then one element per peripheral. Deserializing instead
 * reads a single JSON object. It pulls out "type" and "peripherals" and sends every other field to
 * the context as the host Component.
 */
package com.garnelix.syncdatamodel.adapter;

import android.annotation.SuppressLint;

import androidx.annotation.NonNull;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;
import com.garnelix.syncdatamodel.model.device.Component;
import com.garnelix.syncdatamodel.model.device.Device;
import com.garnelix.syncdatamodel.model.device.DeviceAICVMode;
import com.garnelix.syncdatamodel.model.device.DeviceAICVStatus;
import com.garnelix.syncdatamodel.model.device.DeviceType;
import com.garnelix.syncdatamodel.model.device.Peripheral;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.concurrent.ThreadSafe;

/**
 * Adapter to serialize/deserialize from a {@link Device}.
 *
 * @deprecated
 */
@ThreadSafe
@Deprecated
@SuppressLint("NewApi")
public final class DeviceJsonAdapter implements JsonSerializer<Device>, JsonDeserializer<Device> {

    @NonNull
    private static final String PERIPHERALS_KEY = "peripherals";
    @NonNull
    private static final String TYPE_KEY = "type";

    @Override
    @NonNull
    public JsonElement serialize(@NonNull final Device src, @NonNull final Type typeOfSrc,
                                 @NonNull final JsonSerializationContext context) {

        JsonArray array = new JsonArray();

        // host element
        JsonObject host = new JsonObject();
        // "type" is added first, so a "type" member in the serialized descriptor would replace it
        // when copied below.
        host.addProperty(TYPE_KEY, src.getType().getApiValue());
        // The descriptor must serialize to a JSON object, or getAsJsonObject throws
        // IllegalStateException.
        JsonElement element = context.serialize(src.getSelfDescriptor());
        element.getAsJsonObject().entrySet().forEach(entry ->
                host.add(entry.getKey(), entry.getValue()));

        array.add(host);

        Map<String, Peripheral> peripherals = src.getPeripherals();
        if (!peripherals.isEmpty()) {
            // peripheral elements

            JsonElement peripheralObject = context.serialize(peripherals).getAsJsonObject();
            // Only the map values are appended, so the peripheral keys do not appear in the output
            // array.
            peripheralObject.getAsJsonObject().entrySet().forEach(entry -> array.add(
                    entry.getValue()));
        }

        return array;
    }

    @Override
    public Device deserialize(@NonNull final JsonElement json, @NonNull final Type typeOfT,
                              @NonNull final JsonDeserializationContext context)
            throws JsonParseException {

        JsonObject host = new JsonObject();
        // Stays empty when the input has no "peripherals" key.
        Map<String, Peripheral> peripherals = new HashMap<>();
        // Used when the input has no "type" key.
        DeviceType deviceType = DeviceType.KONG;

        JsonObject root = json.getAsJsonObject();
        for (Map.Entry<String, JsonElement> entry : root.entrySet()) {
            switch (entry.getKey()) {
                case TYPE_KEY: {
                    String typeString = entry.getValue().getAsString();
                    deviceType = DeviceType.fromApiString(typeString);
                    break;
                }
                case PERIPHERALS_KEY: {
                    JsonObject peripheralsJson = entry.getValue().getAsJsonObject();
                    peripherals = context.deserialize(peripheralsJson,
                            new TypeToken<Map<String, Peripheral>>() {
                            }.getType());
                    break;
                }
                default: {
                    // Fields such as uid, name and sw land here and are parsed together as the
                    // host Component below.
                    host.add(entry.getKey(), entry.getValue());
                    break;
                }
            }
        }

        Component selfComponent = context.deserialize(host, Component.class);
        try {
            // The lists, the map and the AICV status (UNKNOWN, -1) are not carried by this JSON
            // shape, so fixed defaults fill them.
            return new Device(deviceType,
                    selfComponent,
                    peripherals,
                    Collections.emptyList(),
                    Collections.emptyList(),
                    Collections.emptyMap(),
                    new DeviceAICVStatus(DeviceAICVMode.UNKNOWN, -1L));
        } catch (IllegalArgumentException e) {
            // Wrapping the exception means callers only need to handle Gson's JsonParseException
            // when the Device constructor rejects its arguments.
            throw new JsonParseException(e);
        }
    }
}
