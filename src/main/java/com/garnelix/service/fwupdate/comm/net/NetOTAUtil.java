package com.garnelix.service.fwupdate.comm.net;

import android.os.Build;

import androidx.annotation.NonNull;

import com.garnelix.service.configuration.ServiceConfiguration;
import com.garnelix.service.fwupdate.FWUpdateServiceProperties;
import com.garnelix.service.utils.ServiceUtils;

/**
 * OTA settings read from the service properties.
 */
public final class NetOTAUtil {

    private NetOTAUtil() {
    }

    @NonNull
    public static String getConfiguredApiKey(@NonNull ServiceConfiguration serviceConfiguration) {
        return serviceConfiguration.getPropertyString(FWUpdateServiceProperties.PROP_OTA_API_KEY, "");
    }

    /**
     * The "ota.build-type" property overrides the type of the running build.
     */
    @NonNull
    public static String getBuildType(@NonNull ServiceConfiguration serviceConfiguration) {
        final String buildType = serviceConfiguration.getPropertyString(FWUpdateServiceProperties.PROP_OTA_BUILD_TYPE, "");
        return ServiceUtils.isStringEmpty(buildType) ? Build.TYPE : buildType;
    }

    @NonNull
    public static String getConfiguredOtaChannel(@NonNull ServiceConfiguration serviceConfiguration) {
        return serviceConfiguration.getPropertyString(FWUpdateServiceProperties.PROP_OTA_CHANNEL, "");
    }

    /**
     * The keys the build is signed with, e.g. "release-keys" (ro.build.tags).
     */
    @NonNull
    public static String getSigningKey() {
        return ServiceConfiguration.getBuildKeys();
    }
}
