/*
 * Manifest request for the manifest/next endpoint, sharing the body built by the base class.
 */
package com.garnelix.service.fwupdate.comm.net.request;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garnelix.service.fwupdate.comm.ProductType;

public class NetNextManifestRequest extends NetBaseManifestRequest {
    private static final String URL_FORMAT = "https://%s/api/firmware/manifest/next";

    public NetNextManifestRequest(@NonNull final ProductType productType,
                                  @Nullable final String ver,
                                  @Nullable final String hwVer) {
        super(productType, ver, hwVer);
    }

    @Override
    public boolean isValid() {
        // Only the hardware version is required here; the version may be null or empty and is then
        // sent as null in the body.
        return !TextUtils.isEmpty(mHwVer);
    }

    @Override
    public String getUrlFormat() {
        return URL_FORMAT;
    }
}
