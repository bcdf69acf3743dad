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
import com.garnelix.syncdatamodel.model.device.UpdateStatus;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.concurrent.ThreadSafe;

/**
 * Adapter to serialize/deserialize {@link Component} instances.
 */
@ThreadSafe
public final class ComponentJsonAdapter implements JsonSerializer<Component>,
        JsonDeserializer<Component> {

    @NonNull
    private static final String UID_KEY = "uid";
    @NonNull
    private static final String NAME_KEY = "name";
    @NonNull
    private static final String FW_VERSION_KEY = "sw";
    @NonNull
    private static final String STATUS_KEY = "status";
    @NonNull
    private static final String UPDATE_STATUS_KEY = "updateStatus";
    @NonNull
    private static final String FUNCTIONS_KEY = "functions";

    /**
     * Writes the five fixed keys, then every property as a string member. The pid, vid and
     * functions fields are not written from their fields, so they appear only if they are also
     * present as properties.
     */
    @Override
    @NonNull
    public JsonElement serialize(@NonNull final Component src, @NonNull final Type typeOfSrc,
                                 @NonNull final JsonSerializationContext context){

        JsonObject root = new JsonObject();

        root.addProperty(UID_KEY, src.getUid());
        root.addProperty(NAME_KEY, src.getName());
        root.addProperty(FW_VERSION_KEY, src.getFirmwareVersion());
        // Status goes out as its numeric code, e.g. ONLINE as 1. Deserialize maps it back through
        // the constant's @SerializedName "1".
        root.addProperty(STATUS_KEY, src.getStatus().value);
        root.addProperty(UPDATE_STATUS_KEY, src.getUpdateStatus().value);

        // Properties are added after the fixed keys, so a property named like one of them (e.g.
        // "name") replaces that value in the output.
        for (Map.Entry<String, String> property : src.getProperties().entrySet()) {
            root.addProperty(property.getKey(), property.getValue());
        }

        return root;
    }

    /**
     * Parses JSON in the form:
     * <p><tt>
     * <pre>
     * {
     *     "eos-endpoint-id": "LOGI-eos-1",
     *     "capabilities": [],
     *     "name": "Logi Tap",
     *     "pid": "TAP",
     *     "softwareRevision": "1.1.0-74eb472",
     *     "functions": [],
     *     "family": "TAP",
     *     "status": 1,
     *     "vid": "0x046d",
     *     "uid": "0123456789abcdef",
     *     "id": ""
     * }
     * </pre>
     * </tt></p>
     * to an instance of {@link Component} with a {@link Component.Builder}.
     * Any other primitive values are kept as properties of the {@link Component}.
     * @param json The {@link JsonElement} representing a {@link Component}.
     * @param typeOfT The type of the {@link Component} to be returned as an object.
     * @param context The context under which the {@link Component} is being parsed.
     * @return A {@link Component} created from the provided JSON fields.
     * @throws JsonParseException If the JSON data is malformed.
     */
    @Override
    @NonNull
    public Component deserialize(@NonNull final JsonElement json, @NonNull final Type typeOfT,
                                 @NonNull final JsonDeserializationContext context)
            throws JsonParseException {
        // A non-object element throws IllegalStateException here rather than JsonParseException.
        JsonObject root = json.getAsJsonObject();
        final Map<String, String> properties = new HashMap<>();

        final Component.Builder componentBuilder = new Component.Builder();
        for (final Map.Entry<String, JsonElement> entry : root.entrySet()) {
            final String key = entry.getKey();
            final JsonElement value = entry.getValue();
            // Recognised keys fill the builder and are not kept as properties. pid and vid are not
            // recognised, so they end up only in the properties map.
            switch (key) {
                case FW_VERSION_KEY: {
                     componentBuilder.setFirmwareVersion(value.getAsString());
                     break;
                }
                case NAME_KEY: {
                    componentBuilder.setName(value.getAsString());
                    break;
                }
                case UID_KEY: {
                    componentBuilder.setUid(value.getAsString());
                    break;
                }
                case STATUS_KEY: {
                    componentBuilder.setStatus(context.deserialize(value, Component.Status.class));
                    break;
                }
                case UPDATE_STATUS_KEY: {
                    componentBuilder.setUpdateStatus(context.deserialize(value,
                            UpdateStatus.class));
                    break;
                }
                case FUNCTIONS_KEY: {
                    final List<String> functions = context.deserialize(
                            value, new TypeToken<List<String>>(){}.getType());
                    componentBuilder.addFunctions(functions);
                    // Falls through so a primitive value is also kept as a property.
                }
                // Numbers and booleans are stored in string form, so 1 becomes "1". Objects,
                // arrays and JSON null are dropped, so "capabilities" is lost.
                default: if (value.isJsonPrimitive()) {
                    // This is safe because we've already checked that value.isJsonPrimitive().
                    properties.put(key, value.getAsString());
                }
            }
        }

        // Keys absent from the JSON keep the builder defaults: empty uid, name and firmware
        // version, and UNKNOWN for both statuses.
        return componentBuilder.addProperties(properties).build();
    }
}
