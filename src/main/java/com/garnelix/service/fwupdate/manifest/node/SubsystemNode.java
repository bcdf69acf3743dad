/*
 * Groups a subsystem's authorization with its hw array of HWNode entries; toString prints the
 * whole nested tree, down to each metadata hash, as JSON.
 */
package com.garnelix.service.fwupdate.manifest.node;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SubsystemNode {

    @Expose
    @SerializedName("authorization")
    public String authorization;

    @Expose
    @SerializedName("hw")
    public HWNode[] hw;

    @NonNull
    @Override
    public String toString() {
        Gson converter = new Gson();
        return converter.toJson(this);
    }
}
