/*
 * Gson model of one Android entry in an update manifest: the hardware version or list of versions
 * it fits, target version, download URL, authorization, install options and file metadata;
 * toString renders it back to JSON.
 */
package com.garnelix.service.fwupdate.manifest.node;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AndroidNode {

    @Expose
    @SerializedName("hw_ver")
    public String hwVersion;

    @Expose
    @SerializedName("hw_ver_list")
    public String[] hwVersions;

    @Expose
    @SerializedName("ver")
    public String ver;

    @Expose
    @SerializedName("url")
    public String url;

    @Expose
    @SerializedName("authorization")
    public String authorization;

    @Expose
    @SerializedName("ab_install_type")
    public String ab_install_type = "NON_STREAMING";

    @Expose
    @SerializedName("metadata")
    public MetadataNode metadata;

    @Expose
    @SerializedName("force_switch_slot")
    public boolean force_switch_slot;

    @Expose
    @SerializedName("force_reboot")
    public boolean force_reboot;


    @NonNull
    @Override
    public String toString() {
        Gson converter = new Gson();
        return converter.toJson(this);
    }
}
