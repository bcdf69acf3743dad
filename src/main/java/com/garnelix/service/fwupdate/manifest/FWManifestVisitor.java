/*
 * Walks a parsed FWManifest and reports each firmware or application package it should offer
 * through the onVisit callback, so callers can collect packages without reading the manifest nodes
 * themselves. visit handles the Android entry itself, then passes each of the four subsystem nodes
 * to visitSubsystem, then reports applications. HW versions read from the headset act as filters:
 * a null map or a missing subsystem key means every HW version in the manifest is reported. Hash
 * data is passed along only when isHashProvided accepts the node; otherwise both hash arguments
 * are null.
 */
package com.garnelix.service.fwupdate.manifest;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garnelix.service.fwupdate.manifest.node.ApplicationNode;
import com.garnelix.service.fwupdate.manifest.node.HWNode;
import com.garnelix.service.fwupdate.manifest.node.HashNode;
import com.garnelix.service.fwupdate.manifest.node.SubsystemNode;
import com.garnelix.service.models.update.FWUpdateSubsystem;
import com.garnelix.service.utils.ServiceUtils;
import com.garnelix.service.utils.log.Logger;
import com.garnelix.service.utils.log.LoggerManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public interface FWManifestVisitor {
    /**
     * Interface fields are implicitly public static final, so this tag and logger are shared by
     * the static helpers below.
     */
    String    TAG = "Logi_FWUPDS_" + FWManifestVisitor.class.getSimpleName();
    Logger LOGGER = LoggerManager.getDefault().getLogger(TAG);

    /**
     * For the Application subsystem the hwVersion argument carries the application's package name
     * instead of a HW version.
     */
    void onVisit(final FWUpdateSubsystem subsystem, final String hwVersion,
                 final String fwVersion,
                 final String url, final long size, final String pkgFileName,
                 @Nullable final FWHashAlgorithm hashAlgorithm, @Nullable final String base64hash);

    /**
     * Visits every HW package of a subsystem that matches the given HW version
     * (or all of them if no HW version is given), each HW version at most once.
     */
    static void visitSubsystem(@NonNull final FWUpdateSubsystem subsystemType, @Nullable final SubsystemNode node,
                               @Nullable final String subsystemHwVersion,
                               @NonNull final FWManifestVisitor visitor) {
        // A subsystem missing from the manifest reports nothing.
        if (node == null) {
            return;
        }

        //List of what we already visited, because no need in several packages for one hw ver
        final List<String> alreadyVisitedHwVersions = new ArrayList<>();

        for(HWNode hw : node.hw){
            // Hash values are resolved per HW node, so every version listed in one node shares
            // that node's hash.
            FWHashAlgorithm hashAlgorithm = null;
            String base64hash = null;
            final HashNode hashNode = hw.metadata.hash;
            if (isHashProvided(hashNode)) {
                // Enum valueOf throws IllegalArgumentException for an algorithm name with no
                // matching constant, and that exception leaves visit uncaught.
                hashAlgorithm = FWHashAlgorithm.valueOf(hashNode.algorithm);
                base64hash = hashNode.base64hash;
            }

            // A hwVersions list takes precedence; the single hwVersion field is read only when no
            // list is provided.
            if(FWManifest.isHwVersionsProvided(hw.hwVersions)) {
                for (String hwVersion : hw.hwVersions) {
                    // Example: with filter "B" and nodes listing [A, B] then [B, C], only the
                    // first node's B is reported; with no filter the result is A, B, C, one
                    // callback each.
                    boolean isRequiredHw = (!alreadyVisitedHwVersions.contains(hwVersion)) &&
                            (!ServiceUtils.isStringEmpty(hwVersion)) &&
                            ((ServiceUtils.isStringEmpty(subsystemHwVersion)) ||
                                    (hwVersion.equals(subsystemHwVersion)));

                    if (isRequiredHw) {
                        visitor.onVisit(
                                subsystemType, hwVersion, hw.ver,
                                hw.url, hw.metadata.size, hw.metadata.filename,
                                hashAlgorithm, base64hash
                        );
                        // Recording the version makes later nodes that repeat it skip it, so the
                        // first node listing a version wins.
                        alreadyVisitedHwVersions.add(hwVersion);
                    }
                }
            } else if (FWManifest.isHwVersionProvided(hw.hwVersion)) {

                // Unlike the list branch, the empty check here is left to isHwVersionProvided.
                boolean isRequiredHw = (!alreadyVisitedHwVersions.contains(hw.hwVersion)) &&
                        ((TextUtils.isEmpty(subsystemHwVersion)) ||
                                (hw.hwVersion.equals(subsystemHwVersion)));

                if (isRequiredHw) {
                    visitor.onVisit(
                            subsystemType, hw.hwVersion, hw.ver,
                            hw.url, hw.metadata.size, hw.metadata.filename,
                            hashAlgorithm, base64hash
                    );
                    alreadyVisitedHwVersions.add(hw.hwVersion);
                }
            }
        }
    }

    /**
     * Iterate over all subsystems. Running a provided block for each found subsystem.
     * @param manifest - optional. Manifest to iterate; nothing is visited if null.
     * @param hwVersions - optional. HW versions from the headset, to filter incompatible FW Packages.
     * @param visitor - a visitor (interface to use).
     */
    static void visit(@Nullable final FWManifest manifest, @Nullable final Map<FWUpdateSubsystem, String> hwVersions,
                      @NonNull final FWManifestVisitor visitor) {

        LOGGER.traceMethodCall("hwVersions", hwVersions);

        if (manifest == null) {
            return;
        }

        // Android uses one hash for all its HW versions, taken from the top-level android
        // metadata.
        FWHashAlgorithm hashAlgorithm = null;
        String base64hash = null;
        final HashNode hashNode = manifest.android.metadata.hash;
        if (isHashProvided(hashNode)) {
            hashAlgorithm = FWHashAlgorithm.valueOf(hashNode.algorithm);
            base64hash = hashNode.base64hash;
        }

        String hwVersion = null;
        if (hwVersions != null) {
            // A missing Android key yields null, which disables filtering for Android.
            hwVersion = hwVersions.get(FWUpdateSubsystem.Android);
        }

        if(FWManifest.isHwVersionsProvided(manifest.android.hwVersions)) {
            for(String hwv :  manifest.android.hwVersions) {
                //is valid ?
                if (ServiceUtils.isStringEmpty(hwv)) {
                    continue;
                }
                //is required ?
                if ((!ServiceUtils.isStringEmpty(hwVersion)) && (!hwv.equals(hwVersion))) {
                    continue;
                }
                //all valid
                visitor.onVisit(
                        FWUpdateSubsystem.Android, hwv, manifest.android.ver,
                        manifest.android.url, manifest.android.metadata.size, manifest.android.metadata.filename,
                        hashAlgorithm, base64hash
                );
            }
        }else  if(FWManifest.isHwVersionProvided(manifest.android.hwVersion)) {
            //is required ?
            if ((TextUtils.isEmpty(hwVersion)) || (manifest.android.hwVersion.equals(hwVersion))) {
                visitor.onVisit(
                        FWUpdateSubsystem.Android, manifest.android.hwVersion, manifest.android.ver,
                        manifest.android.url, manifest.android.metadata.size, manifest.android.metadata.filename,
                        hashAlgorithm, base64hash
                );
            }
        }

        // Each subsystem gets its own filter; null here means all its HW versions are reported.
        String hwv_audio = (hwVersions != null ? hwVersions.get(FWUpdateSubsystem.Audio) : null);
        String hwv_stm_pt = (hwVersions != null ? hwVersions.get(FWUpdateSubsystem.STM_PT) : null);
        String hwv_stm_zf = (hwVersions != null ? hwVersions.get(FWUpdateSubsystem.STM_ZF) : null);
        String hwv_stm_hk = (hwVersions != null ? hwVersions.get(FWUpdateSubsystem.STM_HK) : null);

        // Callbacks arrive in a fixed order: Android, Audio, STM_PT, STM_ZF, STM_HK, then
        // applications.
        visitSubsystem(FWUpdateSubsystem.Audio, manifest.audio, hwv_audio, visitor);
        visitSubsystem(FWUpdateSubsystem.STM_PT, manifest.stm_pt, hwv_stm_pt, visitor);
        visitSubsystem(FWUpdateSubsystem.STM_ZF, manifest.stm_zf, hwv_stm_zf, visitor);
        visitSubsystem(FWUpdateSubsystem.STM_HK, manifest.stm_hk, hwv_stm_hk, visitor);




        // Applications are not filtered by HW version; each entry is reported exactly once.
        if (manifest.applications != null) {
            for (ApplicationNode appMetadata : manifest.applications) {
                FWHashAlgorithm appHashAlgorithm = null;
                String appBase64hash = null;
                // Each application carries its own hash, independent of the firmware hashes above.
                final HashNode appHashNode = appMetadata.metadata.hash;
                if (isHashProvided(appHashNode)) {
                    appHashAlgorithm = FWHashAlgorithm.valueOf(appHashNode.algorithm);
                    appBase64hash = appHashNode.base64hash;
                }
                visitor.onVisit(
                    FWUpdateSubsystem.Application, appMetadata.package_name, appMetadata.ver,
                    appMetadata.url, appMetadata.metadata.size, appMetadata.metadata.filename,
                    appHashAlgorithm, appBase64hash
                );
            }
        }
    }

    /**
     * Both the algorithm name and the hash text must be non-empty; a node with only one of them is
     * treated as having no hash.
     */
    static boolean isHashProvided(@Nullable final HashNode hash) {
        return (hash != null) && (!TextUtils.isEmpty(hash.algorithm) && (!TextUtils.isEmpty(hash.base64hash)));
    }
}
