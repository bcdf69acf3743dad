/*
 * Gson model of one hardware entry inside a subsystem: the hardware version or version list it
 * fits, its firmware version bounds, download URL, authorization and file metadata; toString turns
 * it back into JSON.
 */
package com.garnelix.service.fwupdate.manifest.node;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class HWNode {

    @Expose
    @SerializedName("hw_ver")
    public String hwVersion;

    @Expose
    @SerializedName("hw_ver_list")
    public String[] hwVersions;

    @Expose
    @SerializedName("ver")
    public String ver = "-1";

    @Expose
    @SerializedName("min_ver")
    public String min_ver;

    @Expose
    @SerializedName("min_upgradable_ver")
    public String min_upgradable_ver;

    @Expose
    @SerializedName("url")
    public String url;

    @Expose
    @SerializedName("authorization")
    public String authorization;

    @Expose
    @SerializedName("metadata")
    public MetadataNode metadata;

    @NonNull
    @Override
    public String toString() {
        Gson converter = new Gson();
        return converter.toJson(this);
    }

}
