/*
 * Gson-mapped model of the firmware update manifest JSON, with a validator that decides whether a
 * parsed manifest holds everything the updater needs. Gson fills the fields from the JSON keys
 * named in @SerializedName and checks nothing at parse time. verifyMandatoryFields is therefore
 * the gate: it checks root and android fields itself and hands per-node rules for subsystems and
 * applications to FWManifestCheckUtil. toString reserialises the whole object with Gson, and that
 * JSON is what the validation errors log.
 */
package com.garnelix.service.fwupdate.manifest;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.garnelix.service.fwupdate.manifest.node.AndroidNode;
import com.garnelix.service.fwupdate.manifest.node.ApplicationNode;
import com.garnelix.service.fwupdate.manifest.node.SubsystemNode;
import com.garnelix.service.models.update.FWUpdateSubsystem;
import com.garnelix.service.utils.ServiceUtils;

import java.net.URL;
import java.util.Arrays;

/**
 * Data structure that represents update manifest file.
 */
public class FWManifest {

    private static final String TAG = "Logi_FWUPDS_" + FWManifest.class.getSimpleName();

    @Expose
    @SerializedName("name")
    public String name;

    @Expose
    @SerializedName("description")
    public String description;

    @Expose
    @SerializedName("release_notes_url")
    public String release_notes_url;

    @Expose
    @SerializedName("ver")
    public String ver;

    @Expose
    @SerializedName("collabOS")
    public String collabOSVer;

    @Expose
    @SerializedName("authorization")
    public String authorization;

    @Expose
    @SerializedName("android")
    public AndroidNode android;

    /**
     * The explicit names are needed because JSON keys such as "stm-pt" contain a hyphen, which a
     * Java field name cannot.
     */
    @Expose
    @SerializedName("stm-pt")
    public SubsystemNode stm_pt;

    @Expose
    @SerializedName("stm-zf")
    public SubsystemNode stm_zf;

    @Expose
    @SerializedName("audio")
    public SubsystemNode audio;

    @Expose
    @SerializedName("stm-hk")
    public SubsystemNode stm_hk;

    /**
     * Optional: a missing array stays null and validation then skips applications entirely.
     */
    @Expose
    @SerializedName("applications")
    public ApplicationNode[] applications;

    @NonNull
    @Override
    public String toString() {
        // A default Gson ignores @Expose and skips static fields and null values, so TAG and
        // absent nodes do not appear in the output.
        Gson converter = new Gson();
        return converter.toJson(this);
    }

    /**
     * Compares the version of this manifest with the passed argument
     * using {@link FWVersion#isNewerVersion}.
     *
     * @param newerVer String that represents version of software
     * @return result of the version comparison
     */
    public boolean isNewerVersion(@Nullable final String newerVer) {
        // Passes this manifest's ver as the first argument and the candidate as the second, so the
        // order decides which side counts as newer.
        return FWVersion.isNewerVersion(this.ver, newerVer);
    }

    /**
     * Verifies that manifest contains all mandatory fields.
     *
     * @return {@code true} if check was successful; {@code false} otherwise
     */
    public boolean verifyMandatoryFields() {
        // Checked first because every later android check dereferences android and
        // android.metadata.
        if (this.android == null || this.android.metadata == null) {
            Log.e(TAG, "Missing android data in " + this.toString());
            return false;
        }

        // --- Mandatory fields in root ---
        if (!FWManifestCheckUtil.checkHash(this.android.metadata.hash)) {
            Log.e(TAG, "Missing or incorrect hash in " + this.toString());
            return false;
        }

        // The root ver only has to be non-empty, while collabOSVer below must also parse as a
        // version.
        if (ServiceUtils.isStringEmpty(this.ver)) {
            Log.e(TAG, "Missing version");
            return false;
        }

        // parseVersionOrFail signals a bad or missing string with null, which this branch turns
        // into a failed check.
        FWVersion collabVer = FWVersion.parseVersionOrFail(this.collabOSVer);
        if (collabVer == null) {
            Log.e(TAG, "Incorrect collabOS version");
            return false;
        }

        // --- Mandatory fields in android ---
        if (!isHwVersionProvided(this.android.hwVersion)
                && !isHwVersionsProvided(this.android.hwVersions)
                || FWVersion.parseVersionOrFail(this.android.ver) == null) {
            // && binds tighter than ||, so this fails when neither hwVersion nor hwVersions is
            // provided, or when android.ver does not parse. For example, an empty hwVersion with
            // hwVersions {"", "2"} passes the hardware part, but an unparsable ver fails
            // regardless.
            Log.e(TAG, "Missing android versions in " + this.toString());
            return false;
        }

        if (ServiceUtils.isStringEmpty(this.android.url)) {
            Log.e(TAG, "Missing URL in android");
            return false;
        }

        // The URL object is built only to see whether its constructor throws; it is then
        // discarded, and any exception counts as an invalid URL.
        try {
            new URL(this.android.url);
        } catch (Exception e) {
            Log.e(TAG, "Incorrect URL in android: " + this.android.url);
            return false;
        }

        // checkAbStreamingNode logs its own failure, so no log is needed here.
        if (!FWManifestCheckUtil.checkAbStreamingNode(android.metadata, "android")) {
            return false;
        }

        // --- Check android type, only NON_STREAMING is supported ---
        if (this.android.ab_install_type == null || !this.android.ab_install_type.equals(
                "NON_STREAMING")) {
            // Reached for a null type as well as any other value; the match with NON_STREAMING is
            // exact and case-sensitive.
            Log.e(TAG, "Not supported ab_install_type");
            return false;
        }

        // --- Subsystems: Audio and STMs ---
        if (!FWManifestCheckUtil.checkSubsystemNode(this.audio, FWUpdateSubsystem.Audio)
                || !FWManifestCheckUtil.checkSubsystemNode(this.stm_pt, FWUpdateSubsystem.STM_PT)
                || !FWManifestCheckUtil.checkSubsystemNode(this.stm_zf, FWUpdateSubsystem.STM_ZF)
                || !FWManifestCheckUtil.checkSubsystemNode(this.stm_hk, FWUpdateSubsystem.STM_HK)) {
            // Each subsystem node is optional, and only nodes that are present are checked. The ||
            // chain stops at the first bad node, so later nodes are not checked.
            Log.e(TAG, "A subsystem node is not correct");
            return false;
        }

        // Applications
        if (this.applications != null) {
            // Stops at the first bad application. The "applications[i]" label names the failing
            // entry in the log.
            for (int i = 0; i < this.applications.length; i++) {
                if (!FWManifestCheckUtil.checkApplicationNode(this.applications[i],
                        "applications[" + i + "]")) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Needs a non-empty string; this is a public static helper so node checks can share it.
     */
    public static boolean isHwVersionProvided(@Nullable final String hwVer) {
        return !ServiceUtils.isStringEmpty(hwVer);
    }

    /**
     * True only when the array is non-null and holds at least one non-empty entry, e.g. {"", ""}
     * gives false and {"", "1.0"} gives true.
     */
    public static boolean isHwVersionsProvided(@Nullable final String[] hwVersions) {
        return hwVersions != null  // This validation can be called directly and not from #verifyMandatoryFields() so check again
                && hwVersions.length > 0
                && Arrays.stream(hwVersions) // Min API with Arrays.stream(Object[]) is 24
                .filter(s -> !ServiceUtils.isStringEmpty(s))
                .toArray().length > 0;
    }
}
