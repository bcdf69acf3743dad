/*
 * Reads the first entry of a zip archive whose name ends with a given suffix and returns its bytes
 * decoded as a string. It returns null when the archive cannot be opened or read, when no entry
 * matches, or when nothing could be read. The two public suffix constants name the manifest JSON
 * entry and its signature entry.
 */
package com.garnelix.service.fwupdate.comm.zip;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garnelix.service.utils.log.Logger;
import com.garnelix.service.utils.log.LoggerManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class ZipFileUtil {

    private static final String TAG = "Logi_FWUPDS_" + ZipFileUtil.class.getSimpleName();
    private static final Logger LOGGER = LoggerManager.getDefault().getLogger(TAG);

    public static final String JSON_FILE_EXTENSION = ".json";
    public static final String SIG_FILE_EXTENSION = ".sig";

    private ZipFileUtil() {
    }

    @Nullable
    public static String readTextFileFromZip(@NonNull final File file, final String fileExtension) {
        LOGGER.traceMethodCall("file", file, "fileExtension", fileExtension);

        try (ZipFile zipFile = new ZipFile(file)) {

            // Only the first matching entry in the archive's enumeration order is used, and any
            // later matches are ignored. Despite its name, this variable holds whatever entry
            // matches the suffix passed in.
            ZipEntry jsonFile = null;
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry curEntry = entries.nextElement();
                if (curEntry.getName().endsWith(fileExtension)) {
                    jsonFile = curEntry;
                    break;
                }
            }

            if (jsonFile == null) {
                Log.e(TAG, "File with " + fileExtension + " was not found in .zip");
                return null;
            }

            Log.d(TAG, "File was found: " + jsonFile.getName());

            try (InputStream inputStream = zipFile.getInputStream(jsonFile)) {

                // The buffer is sized from the entry's declared uncompressed size, and the loop
                // fills it in place until that many bytes have arrived or the stream ends.
                final long fileSize = jsonFile.getSize();
                final byte[] bytes = new byte[(int) fileSize];
                long totalTillNow = 0;
                while (totalTillNow < fileSize) {
                    final int read = inputStream.read(bytes, (int) totalTillNow, (int) (fileSize - totalTillNow));
                    // A negative count means end of stream, so an entry shorter than its declared
                    // size ends the loop instead of spinning, and only the bytes actually read are
                    // decoded below.
                    if (read < 0) {
                        break;
                    }
                    totalTillNow += read;

                }

                // An entry of size zero, or one whose stream ends at once, yields null rather than
                // an empty string.
                if (totalTillNow == 0) {
                    return null;
                }

                // Decoding uses the platform default charset. For example, with a declared size of
                // 10 and only 6 bytes read, only those first 6 bytes become the string.
                final String fileContent = new String(bytes, 0, (int) totalTillNow);
                Log.d(TAG, "File content:\n" + fileContent);
                return fileContent;
            }

        } catch (IOException e) {
            // A failure to open or read the archive is logged and returns null, which callers
            // cannot tell apart from "not found".
            Log.e(TAG, "readFileFromZip failed", e);
            return null;
        }
    }

}
