/*
 * Gson model of one application entry in an update manifest: version, package name, download URL,
 * authorization and file metadata; toString serializes it with a default Gson, so the JSON uses
 * the names given in SerializedName.
 */
package com.garnelix.service.fwupdate.manifest.node;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ApplicationNode {

    @Expose
    @SerializedName("ver")
    public String ver;

    @Expose
    @SerializedName("package_name")
    public String package_name;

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
