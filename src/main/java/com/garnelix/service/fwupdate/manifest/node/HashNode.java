/*
 * Digest of a file: algorithm name and Base64 hash, keyed by field names.
 */
package com.garnelix.service.fwupdate.manifest.node;

import com.google.gson.annotations.Expose;

public class HashNode {

    @Expose
    public String algorithm;

    @Expose
    public String base64hash;
}
