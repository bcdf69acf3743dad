/*
 * Describes a downloadable file by its name, its size and the hash of its contents, and prints
 * itself as JSON; the hash key is the field name itself.
 */
package com.garnelix.service.fwupdate.manifest.node;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class MetadataNode {

    @Expose
    @SerializedName("filename")
    public String filename;

    @Expose
    @SerializedName("size")
    public long size;

    @Expose
    public HashNode hash;

    @NonNull
    @Override
    public String toString() {
        Gson converter = new Gson();
        return converter.toJson(this);
    }
}
