package com.garnelix.host;

import android.app.DownloadManager;
import android.util.Pair;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Host part (Robolectric): DownloadManager really downloads each enqueued request (GET with its
 * headers, to its destination file) on its own thread, and query() reports pending, running,
 * successful or failed with the bytes so far, as the platform's download provider does.
 * Robolectric's own shadow only records the request.
 */
@Implements(DownloadManager.class)
public class HostDownloadManager extends ShadowDownloadManager {

    @Implementation
    @Override
    protected long enqueue(DownloadManager.Request request) {
        long id = super.enqueue(request);
        if (id == 0) {
            // The platform's ids are row ids, from 1 (callers take 0 for "not queued"); the shadow's start at 0.
            super.remove(0);
            id = super.enqueue(request);
        }
        final ShadowRequest download = Shadow.extract(request);
        download.setStatus(DownloadManager.STATUS_PENDING);
        new Thread(() -> download(download), "DownloadManager-" + id).start();
        return id;
    }

    private static void download(ShadowRequest download) {
        try {
            final HttpURLConnection connection = (HttpURLConnection) new URL(download.getUri().toString()).openConnection();
            for (Pair<String, String> header : download.getRequestHeaders()) {
                connection.addRequestProperty(header.first, header.second);
            }
            if (connection.getResponseCode() / 100 != 2) {
                download.setStatus(DownloadManager.STATUS_FAILED);
                return;
            }
            download.setTotalSize(connection.getContentLengthLong());
            download.setStatus(DownloadManager.STATUS_RUNNING);
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(download.getDestination().getPath())) {
                final byte[] buffer = new byte[64 * 1024];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    download.setBytesSoFar(download.getBytesSoFar() + n);
                }
            }
            download.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        } catch (IOException e) {
            download.setStatus(DownloadManager.STATUS_FAILED);
        }
    }
}
