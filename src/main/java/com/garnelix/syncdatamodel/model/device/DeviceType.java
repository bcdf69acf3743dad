package com.garnelix.syncdatamodel.model.device;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

/**
 * Device type enumeration
 */
public enum DeviceType {

    /**
     * Sync connected Kong device
     */
    @SerializedName("Kong") KONG("Kong"),

    /**
     * Hosted model accessed through REST API - for web users
     */
    @SerializedName("HostedKong") HOSTED_KONG("HostedKong"),

    /**
     * Sync connected Diddy device
     */
    @SerializedName("Diddy") DIDDY("Diddy"),

    /**
     * Hosted model accessed through REST API - for web users
     */
    @SerializedName("HostedDiddy") HOSTED_DIDDY("HostedDiddy");

    @NonNull
    private final String apiValue;

    DeviceType(@NonNull String apiValue) {
        this.apiValue = apiValue;
    }

    @NonNull
    public String getApiValue() {
        return apiValue;
    }

    /**
     * The match is exact and case-sensitive. A null or unknown value returns null rather than
     * throwing.
     */
    @Nullable
    public static DeviceType fromApiString(String value) {
        for (DeviceType enumItem : DeviceType.values()) {
            if (enumItem.apiValue.equals(value)) {
                return enumItem;
            }
        }
        return null;
    }
}
