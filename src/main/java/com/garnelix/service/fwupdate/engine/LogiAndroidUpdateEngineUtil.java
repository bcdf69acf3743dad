/*
 * Static helpers that LogiAndroidUpdateEngine.applyPayload uses to read an OTA zip and query its
 * metadata. The input/output helpers open a named zip entry, wrap it in a reader and collect its
 * trimmed lines. parseMetadataProperties turns those lines into a key/value map, which
 * getPayloadOffsetAndSize and getBuildKeys then query. Each query returns null when its property
 * is missing or malformed, and applyPayload then returns false.
 */
package com.garnelix.service.fwupdate.engine;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garnelix.service.utils.ServiceUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class LogiAndroidUpdateEngineUtil {

    private static final String TAG = "Logi_FWUPDS_" + LogiAndroidUpdateEngineUtil.class.getSimpleName();

    private static final String METADATA_PROPERTY_STREAMING_FILES = "ota-streaming-property-files";
    private static final String METADATA_STEAMING_FILE_PAYLOAD_BIN = "payload.bin";
    private static final String METADATA_PROPERTY_POST_BUILD = "post-build";
    private static final String METADATA_POST_BUILD_KEYS_SUFFIX = "-keys";

    private LogiAndroidUpdateEngineUtil() { }

//region Input Output

    @NonNull
    static InputStream getInputStream(@NonNull ZipFile otaZipFile, @NonNull String fileEntry) throws IOException {
        // getEntry returns null for a missing entry, and getInputStream then throws instead of
        // returning a stream.
        ZipEntry zipEntry = otaZipFile.getEntry(fileEntry);
        return otaZipFile.getInputStream(zipEntry);
    }

    @NonNull
    static BufferedReader getBufferedReader(@NonNull InputStream inputStream) {
        // Decodes with the default charset.
        return new BufferedReader(new InputStreamReader(inputStream));
    }

    @NonNull
    static List<String> readAllLines(@NonNull BufferedReader bufferedReader) throws Exception {
        List<String> result = new ArrayList<>();
        String line;
        while ((line = bufferedReader.readLine()) != null) {
            // Trimming keeps leading and trailing whitespace out of the parsed metadata keys and
            // values, and out of the header pairs handed to the update engine.
            result.add(line.trim());
        }
        return result;
    }

//endregion

//region Metadata parsers

    @NonNull
    static Map<String, String> parseMetadataProperties(@NonNull List<String> metadatLines) {
        // Each line is split at the first '=' into key and value; lines without '=' are skipped.
        // For duplicate keys, the last line wins.
        Map<String, String> result = new HashMap<>();
        for (String line : metadatLines) {
            // The limit of 2 keeps any later '=' inside the value, so "a=b=c" gives key "a" and
            // value "b=c".
            String[] propertyAndValue = line.split("=", 2);
            if (propertyAndValue.length < 2) {
                continue;
            }
            result.put(propertyAndValue[0], propertyAndValue[1]);
        }
        return result;
    }

    @Nullable
    static int[] getPayloadOffsetAndSize(@NonNull Map<String, String> metadata) {
        String streamingFiles = metadata.get(METADATA_PROPERTY_STREAMING_FILES);
        if (ServiceUtils.isStringEmpty(streamingFiles)) {
            Log.e(TAG, "Could not find a value for metadata property: " + METADATA_PROPERTY_STREAMING_FILES);
            return null;
        }

        String[] streamingFileInfo = null;
        // Entries are comma-separated "name:offset:size" triples. For example,
        // "payload.bin:679:2048,payload_properties.txt:2800:150" matches the first entry, which
        // splits into three fields, so the offset is 679 and the size is 2048.
        for (String steamingFile : streamingFiles.split(",")) {
            // This matches by prefix, so the first entry beginning with "payload.bin" is used.
            if (steamingFile.startsWith(METADATA_STEAMING_FILE_PAYLOAD_BIN)) {
                streamingFileInfo = steamingFile.split(":");
                break;
            }
        }

        // Exactly three fields are required: name, offset and size.
        if (streamingFileInfo == null || streamingFileInfo.length != 3) {
            Log.e(TAG, "Could not find payload.bin info");
            return null;
        }

        // Values above 2147483647 fail int parsing and return null.
        try {
            // Index 0 holds the entry name, so the offset and size come from fields 1 and 2.
            int offset = Integer.parseInt(streamingFileInfo[1]);
            int size = Integer.parseInt(streamingFileInfo[2]);
            return new int[]{offset, size};
        } catch (NumberFormatException nfe) {
            Log.e(TAG, "Could not parse payload.bin info");
            return null;
        }
    }

    @Nullable
    static String getBuildKeys(@NonNull Map<String, String> metadata) {
        String postBuild = metadata.get(METADATA_PROPERTY_POST_BUILD);
        if (ServiceUtils.isStringEmpty(postBuild)) {
            Log.e(TAG, "Could not find a value for metadata property: " + METADATA_PROPERTY_POST_BUILD);
            return null;
        }

        // The post-build value is split on '/', and the first item ending in "-keys" is returned.
        // For example, "brand/product/device:11/ID/123:user/release-keys" returns "release-keys".
        // If no item ends in "-keys", the loop finishes and null is returned.
        for (String buildItem : postBuild.split("/")) {
            if (buildItem.endsWith(METADATA_POST_BUILD_KEYS_SUFFIX)) {
                return buildItem;
            }
        }
        return null;
    }

//endregion
}
