package com.garnelix.service.config.datasource;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

/**
 * The PreferencesDataSource interface allows storing String key/value pairs.
 */
public interface IPreferencesDataSource {

    /**
     * Each constant's key string is the name its value is saved under, so changing a string leaves
     * values saved under the old name unreachable.
     */
    enum Key {
        PID("PID"),
        DEVICE_ID("DEVICE_ID"),
        FIRMWARE_VERSION("FIRMWARE_VERSION"),
        COMPONENT_STATUS("COMPONENT_STATUS"),
        UPDATE_STATUS("UPDATE_STATUS"),
        DEVICE_PROPERTIES("DEVICE_PROPERTIES");

        /**
         * Used directly as the preference key, so two constants must never share a string or they
         * would overwrite each other's value.
         */
        @NonNull
        public final String key;

        Key(@NonNull String key) {
            this.key = key;
        }
    }

    /**
     * Stores a String value.
     * <br/>
     * If <code>value</code> is null, the entry will be deleted.
     *
     * @param key   A Key
     * @param value A String
     */
    void put(@NonNull Key key, @Nullable String value);

    /**
     * Retrieves the String representation of the value stored into preferences. <br/>
     *
     * @param key The name of the preference to retrieve.
     * @param defaultString Value to return if this preference does not exist.
     * @return The value, or the defaultString if it was not found.
     */
    @NonNull String getString(@NonNull Key key, @NonNull String defaultString);

    /**
     * Retrieves the String representation of the value stored into preferences. <br/>
     *
     * @param key The name of the preference to retrieve.
     * @return The value
     */
    @Nullable String getString(@NonNull Key key);

    /**
     * Retrieves the String Map representation of the value stored into preferences. <br/>
     *
     * @param key The name of the preference to retrieve.
     * @return The value
     */
    @NonNull
    Map<String, String> getStringMap(Key key);

    /**
     * Stores a String Map value.
     *
     * @param key   A Key
     * @param value A String Map
     */
    void put(@NonNull Key key, @Nullable Map<String, String> value);

}
