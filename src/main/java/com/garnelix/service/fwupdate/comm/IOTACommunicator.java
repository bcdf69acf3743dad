/*
 * Declares the contract for fetching firmware manifests and image files, where every request
 * reports back asynchronously through a ResultListener carrying a ResultCode and a typed result
 * such as manifest text or download progress.
 */
package com.garnelix.service.fwupdate.comm;

import com.garnelix.service.fwupdate.manager.FWDownloadTask;

public interface IOTACommunicator {

    enum ResultCode {
        Success,
        InProgress,
        TimeOut,
        Disconnected,
        Failed,
        NotAuthorized
    }

    void init();

    void getNextManifest(ProductType productType, String fwName, String version,
            ResultListener<String> listener);

    void getManifest(ProductType productType, String fwName, String relativeUrl,
            ResultListener<String> listener);

    void getImages(FWDownloadTask downloadTask, ResultListener<Float> listener);

    boolean isConnectionAvailable();

    void cancel();

    interface ResultListener<T> {
        void onResult(ResultCode resultCode, T result);
    }
}
