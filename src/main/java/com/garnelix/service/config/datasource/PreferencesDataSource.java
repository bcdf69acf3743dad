/*
 * Keeps the preference keys in one private SharedPreferences file, storing plain strings as they
 * are and string maps as a JSON string under the same key. Writes use apply(), so the in-memory
 * value changes at once and the disk write happens in the background.
 */
package com.garnelix.service.config.datasource;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garnelix.service.config.util.JsonUtil;

import java.util.HashMap;
import java.util.Map;

public class PreferencesDataSource implements IPreferencesDataSource {

    private static final String PREFERENCES_NAME = PreferencesDataSource.class.getName();

    @NonNull
    private final SharedPreferences mSharedPreference;

    public PreferencesDataSource(@NonNull Context context) {
        // The file name is this class's fully qualified name, so instances built from any Context
        // of the app read and write the same file.
        mSharedPreference = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    @Override
    public void put(@NonNull Key key, @Nullable String value) {
        // SharedPreferences treats a null string as removing the key, which is how a null value
        // deletes the entry.
        mSharedPreference.edit().putString(key.key, value).apply();
    }

    @Override
    @NonNull
    public String getString(@NonNull Key key, @NonNull String defaultString) {
        final String value = mSharedPreference.getString(key.key, defaultString);
        // Keeps the non-null promise of the return type; a stored value or the given default
        // passes through unchanged.
        return value == null ? "" : value;
    }

    @Override
    @Nullable
    public String getString(@NonNull Key key) {
        return mSharedPreference.getString(key.key, null);
    }

    @NonNull
    @Override
    public Map<String, String> getStringMap(Key key) {
        final String mapJson = mSharedPreference.getString(key.key, null);
        if (mapJson != null) {
            final Map<String, String> result = JsonUtil.jsonStringToMap(mapJson);
            if (result != null) {
                return result;
            }
        }
        // A missing key, or a null result from JsonUtil, yields a new empty mutable map instead of
        // null.
        return new HashMap<>();
    }

    @Override
    public void put(@NonNull Key key, @Nullable Map<String, String> value) {
        mSharedPreference.edit().putString(key.key, JsonUtil.mapToJson(value)).apply();
    }
}
