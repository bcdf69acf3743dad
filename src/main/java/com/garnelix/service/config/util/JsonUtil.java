package com.garnelix.service.config.util;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Map;

/**
 * Static helpers that turn a String-to-String map into JSON text and back.
 */
public final class JsonUtil {
    private JsonUtil() throws IllegalAccessException {
        throw new IllegalAccessException("Shouldn't be instantiated");
    }

    private static final String TAG = "Logi_CfgS_" + JsonUtil.class.getSimpleName();

    private static final Type STRING_MAP_TYPE = new TypeToken<Map<String, String>>() {}.getType();

    /**
     * Returns the map the JSON object text holds, or null when the text is not a JSON object of
     * strings (or is the JSON literal null).
     */
    @Nullable
    public static Map<String, String> jsonStringToMap(@NonNull String json) {
        try {
            return new Gson().fromJson(json, STRING_MAP_TYPE);
        } catch (JsonParseException e) {
            Log.e(TAG, "Failed to parse map from json [" + json + "]", e);
            return null;
        }
    }

    /**
     * Returns the map as a JSON object text, or null for a null map.
     */
    @Nullable
    public static String mapToJson(@Nullable Map<String, String> map) {
        return map == null ? null : new Gson().toJson(map, STRING_MAP_TYPE);
    }
}
