package com.garnelix.service.fwupdate.utils;

import android.util.Pair;

import androidx.annotation.NonNull;

import com.garnelix.service.fwupdate.FWUpdateServiceManager;
import com.garnelix.service.fwupdate.FWUpdateServiceVersionsProperties;
import com.garnelix.service.fwupdate.engine.LogiUpdateEngineDecorator;
import com.garnelix.service.models.update.FWUpdateSubsystem;
import com.garnelix.service.utils.ServiceUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

/**
 * This class provides helper methods related to FW versions of subsystems. For example, responsible
 * to dump the versions into system properties, etc.
 */
public final class FWVersionsUtil {
    private FWVersionsUtil() {}

    /**
     * Dumps versions into service configuration (temporary properties) on a background thread.
     *
     * @param updateEngines update engines of subsystems to query versions from.
     * @param versionsConsumer receives the (HW version, version) pairs of all subsystems once dumped.
     */
    public static void dumpVersionsIntoSystemProperties(
            @NonNull Map<FWUpdateSubsystem, LogiUpdateEngineDecorator> updateEngines,
            @NonNull Consumer<Map<FWUpdateSubsystem, Pair<String, String>>> versionsConsumer) {
        // Engine version queries run off the caller's thread. The consumer is then called on this
        // new thread, not on the caller's.
        new Thread(() -> {
            // The map is keyed by subsystem, so if two engines report the same subsystem only the
            // last one's pair is kept.
            final Map<FWUpdateSubsystem, Pair<String, String>> subsystemVersions = new HashMap<>();
            updateEngines.values().forEach(engine -> {
                dumpHwVersionIntoSystemProperty(engine.getSubsystem(), engine.getHwVersion());
                dumpVersionIntoSystemProperty(engine.getSubsystem(), engine.getVersion());
                // Each pair holds the HW version first and the version second.
                subsystemVersions.put(engine.getSubsystem(),
                        new Pair<>(engine.getHwVersion(), engine.getVersion()));
            });
            // This is called even when no engines were given, with an empty map. Subsystems that
            // have no property name are still included.
            versionsConsumer.accept(subsystemVersions);
        }).start();
    }

    /**
     * Dumps HW version of a particular subsystem into system property.
     *
     * @param subsystem Subsystem of interest.
     * @param hwVer HW version of the subsystem to be dumped.
     */
    public static void dumpHwVersionIntoSystemProperty(@NonNull FWUpdateSubsystem subsystem, @NonNull String hwVer) {
        final String hwVerPropName = FWUpdateServiceVersionsProperties.getVersionPropertyName(subsystem, true);
        // Subsystems with no property name for their HW version are skipped without error.
        if (!ServiceUtils.isStringEmpty(hwVerPropName)) {
            // Store the system property dump as a temporary property.
            FWUpdateServiceManager.FW_SERVICE_CONFIG.setPropertyStringTemp(hwVerPropName, hwVer);
        }
    }

    /**
     * Dumps (non-HW, typically it is FW) version of a particular subsystem into system property.
     *
     * @param subsystem Subsystem of interest.
     * @param ver Version of the subsystem to be dumped.
     */
    public static void dumpVersionIntoSystemProperty(@NonNull FWUpdateSubsystem subsystem, @NonNull String ver) {
        final String verPropName = FWUpdateServiceVersionsProperties.getVersionPropertyName(subsystem, false);
        if (!ServiceUtils.isStringEmpty(verPropName)) {
            // Store the system property dump as a temporary property.
            FWUpdateServiceManager.FW_SERVICE_CONFIG.setPropertyStringTemp(verPropName, ver);
        }
    }

}
