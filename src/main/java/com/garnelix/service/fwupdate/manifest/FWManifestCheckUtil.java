/*
 * Per-node validation rules that FWManifest.verifyMandatoryFields applies to a parsed manifest.
 * Each method logs the first problem it finds and returns false. Hash checking is skipped entirely
 * when HashUtil.isHashMandatory is false. A subsystem node is optional, but when present it needs
 * at least one hardware entry, and each entry needs a hardware version, a parseable URL and
 * versions that parse, and then the same download metadata check that the android node uses.
 * Application nodes end with that same metadata check.
 */
package com.garnelix.service.fwupdate.manifest;

import android.text.TextUtils;
import android.util.Log;

import com.garnelix.service.fwupdate.manifest.node.ApplicationNode;
import com.garnelix.service.fwupdate.manifest.node.HWNode;
import com.garnelix.service.fwupdate.manifest.node.HashNode;
import com.garnelix.service.fwupdate.manifest.node.MetadataNode;
import com.garnelix.service.fwupdate.manifest.node.SubsystemNode;
import com.garnelix.service.fwupdate.utils.HashUtil;
import com.garnelix.service.models.update.FWUpdateSubsystem;

import java.net.URL;

/**
 * Utility methods for validating data extracted from Manifest.
 */
final class FWManifestCheckUtil {
    private static final String TAG = "Logi_FWUPDS_" + FWManifestCheckUtil.class.getSimpleName();

    /**
     * Holds only static helpers and is never instantiated.
     */
    private FWManifestCheckUtil() {
    }

    static boolean checkHash(final HashNode hash) {
        // When hashes are not mandatory, even a null hash node passes.
        if (!HashUtil.isHashMandatory()) return true;
        if (hash == null || TextUtils.isEmpty(hash.algorithm) || TextUtils.isEmpty(
                hash.base64hash)) {
            Log.e(TAG, "Hash is missing or not complete");
            return false;
        }

        // isSupportedAlgorithm uses the enum's valueOf, so the name must match a constant exactly,
        // such as "SHA_512"; this also means valueOf on the next line cannot throw.
        if (!FWHashAlgorithm.isSupportedAlgorithm(hash.algorithm)) {
            Log.e(TAG, "Hash algorithm is not supported: " + hash.algorithm);
            return false;
        }
        final FWHashAlgorithm algorithm = FWHashAlgorithm.valueOf(hash.algorithm);
        // Only the length of the encoded hash is compared, not its content. For SHA_512, 64 digest
        // bytes encode to ceil(64/3)*4 = 88 base64 characters, which matches
        // base64EncodedHashLength.
        if (hash.base64hash.length() != algorithm.base64EncodedHashLength()) {
            Log.e(TAG, "Hash is not correct");
            return false;
        }

        return true;
    }

    static boolean checkSubsystemNode(final SubsystemNode node,
            final FWUpdateSubsystem subsystem) {
        // An absent subsystem is valid; only a node that is present must be complete.
        if (node == null) return true;  // Subsystem node is optional
        // A present node with a null or empty hw array fails.
        if (node.hw == null || node.hw.length == 0) {
            Log.e(TAG, "Incorrect data in " + subsystem + " : " + node.toString());
            return false;
        }

        for (int i = 0; i < node.hw.length; i++) {
            // The label joins the subsystem's string form with the index, e.g. subsystem then
            // "-hw[0]", so the log names the failing entry.
            if (!checkHwNode(node.hw[i], (subsystem + "-hw[" + i + "]"))) {
                return false;
            }
        }

        return true;
    }

    /**
     * Metadata is required wherever this is called, and its size must be strictly positive, so a
     * size of 0 fails.
     */
    static boolean checkAbStreamingNode(final MetadataNode node, final String nodeName) {
        if (node == null) {
            Log.e(TAG, "Missing ab_streaming_metadata in " + nodeName);
            return false;
        }

        if (TextUtils.isEmpty(node.filename) || node.size <= 0) {
            Log.e(TAG, "Incorrect data in " + nodeName + ": " + node.toString());
            return false;
        }

        return true;
    }

    /**
     * Reached for a null element inside a hw array.
     */
    private static boolean checkHwNode(final HWNode node, final String nodeName) {
        if (node == null) {
            Log.e(TAG, "Bug in code");
            return false;
        }

        if (!FWManifest.isHwVersionProvided(node.hwVersion)
                && !FWManifest.isHwVersionsProvided(node.hwVersions)) {
            Log.e(TAG, "Missing 'hw_ver' and 'hw_ver_list' in " + nodeName + " : "
                    + node.toString());
            return false;
        }

        if (TextUtils.isEmpty(node.url)) {
            Log.e(TAG, "URL is null in: " + node);
            return false;
        }

        try {
            new URL(node.url);
        } catch (Exception e) {
            Log.e(TAG, "Incorrect URL in : " + node);
            return false;
        }

        // ver is required, while min_ver and min_upgradable_ver below are optional but must parse
        // when present. The ver variable is reused only for these null checks.
        FWVersion ver = FWVersion.parseVersionOrFail(node.ver);
        if (ver == null) {
            Log.e(TAG, "Incorrect version");
            return false;
        }

        if (node.min_ver != null) {
            ver = FWVersion.parseVersionOrFail(node.min_ver);
            if (ver == null) {
                Log.e(TAG, "Incorrect min version");
                return false;
            }
        }

        if (node.min_upgradable_ver != null) {
            ver = FWVersion.parseVersionOrFail(node.min_upgradable_ver);
            if (ver == null) {
                Log.e(TAG, "Incorrect min upgradable version");
                return false;
            }
        }

        // The metadata check comes last, so a node passes only if every field above is valid.
        return checkAbStreamingNode(node.metadata, nodeName);
    }

    static boolean checkApplicationNode(final ApplicationNode node, final String nodeName) {
        if (node == null) {
            Log.e(TAG, "Bug in code");
            return false;
        }

        // Unlike hardware nodes, an application's ver only has to be non-empty; it is not parsed
        // as a version.
        if (TextUtils.isEmpty(node.ver) || TextUtils.isEmpty(node.package_name)) {
            Log.e(TAG, "Incorrect data in " + nodeName + ": " + node.toString());
            return false;
        }

        if (TextUtils.isEmpty(node.url)) {
            Log.e(TAG, "URL is null in: " + node);
            return false;
        }

        try {
            new URL(node.url);
        } catch (Exception e) {
            Log.e(TAG, "Incorrect URL in : " + node);
            return false;
        }

        // Applications share the same download metadata rule as android and hardware nodes.
        return checkAbStreamingNode(node.metadata, nodeName);
    }
}
