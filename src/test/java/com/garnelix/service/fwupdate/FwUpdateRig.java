package com.garnelix.service.fwupdate;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.SystemProperties;

import com.garnelix.host.Host;
import com.garnelix.service.models.update.FWUpdateFlow;
import com.garnelix.service.models.update.FWUpdateGlobalState;
import com.garnelix.service.models.update.FWUpdateSubsystem;
import com.garnelix.stubs.ota.OtaServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HttpsURLConnection;

/**
 * Test setup for the firmware update tests: the OTA server stand-in on loopback with the device
 * pointed at it, the booted program, its FWUpdateServiceManager client, a listener that records
 * the states, manifests/zips made and signed here, and the removal afterwards of whatever the
 * program wrote under its device folder (/data/vendor/fw_update, a fixed path in FWImagesStorage).
 */
final class FwUpdateRig {
    static final String API_KEY = "test-api-key";
    static final String DEVICE_FOLDER = "/data/vendor/fw_update";
    static final String IMAGES = DEVICE_FOLDER + "/images";

    final Path mRoot;
    final OtaServer mServer;
    final FWUpdateServiceManager mManager = new FWUpdateServiceManager();
    final List<FWUpdateGlobalState> mStates = new CopyOnWriteArrayList<>();
    String mHw;
    private final Set<Path> mExisting;

    FwUpdateRig() throws IOException {
        mExisting = listDeviceFolder();
        mRoot = Files.createTempDirectory("fwupdate-ota");
        mServer = new OtaServer(mRoot.toFile(), API_KEY);
        mServer.start();
        HttpsURLConnection.setDefaultSSLSocketFactory(mServer.getClientSslContext().getSocketFactory());
        SystemProperties.set("persist.logi.fwupd.ota-server-url", mServer.getHost());
        SystemProperties.set("persist.logi.fwupd.ota.api-key", API_KEY);
    }

    /**
     * Boots the program with the network up, lets its first check (to the still empty server)
     * end, binds the client and registers the state listener.
     */
    FwUpdateRig boot() {
        setNetwork(true);
        if (!Host.boot(Duration.ofSeconds(90)) || !mManager.bind()
                || !Host.runUntil(mManager::isReady, Duration.ofSeconds(10))) {
            throw new AssertionError("Program did not start:\n" + Host.problems());
        }
        mManager.registerListener(new FWUpdateListenerStub() {
            @Override
            public void onStateUpdate(FWUpdateFlow updateFlow, FWUpdateGlobalState state) {
                mStates.add(state);
            }
        });
        Host.runUntil(() -> Host.logged("Received initial manifest")
                && mManager.getCurrentUpdateState() == FWUpdateGlobalState.Idle, Duration.ofSeconds(10));
        mHw = mManager.getSubsystemHwVersion(FWUpdateSubsystem.Android);
        return this;
    }

    void setNetwork(boolean up) {
        final ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        final NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        if (up) {
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        }
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** Runs the program until the listener has reported the state (after those seen so far). */
    boolean await(FWUpdateGlobalState state) {
        return Host.runUntil(() -> mStates.contains(state), Duration.ofSeconds(30));
    }

    /** What the service logged (for failure messages). */
    static String log() {
        final StringBuilder out = new StringBuilder();
        org.robolectric.shadows.ShadowLog.getLogs().stream()
                .filter(item -> item.tag != null && item.tag.startsWith("Logi_FWUPDS") && !item.msg.startsWith("Called: "))
                .forEach(item -> out.append(item.tag).append(": ").append(item.msg)
                        .append(item.throwable != null ? " " + item.throwable : "").append('\n'));
        return out.toString();
    }

    static void installApp(String packageName, String versionName) {
        final PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = versionName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** Writes a file under the server folder and returns its URL. */
    String serve(String relativePath, byte[] content) throws IOException {
        final Path file = mRoot.resolve(relativePath);
        Files.createDirectories(file.getParent());
        Files.write(file, content);
        return mServer.getUrl(relativePath);
    }

    /** A manifest for this device's hardware; Android stays at 0.0.0 (never newer than the device). */
    JSONObject manifest(String ver, String androidUrl, byte[] androidImage) throws Exception {
        return new JSONObject()
                .put("ver", ver).put("collabOS", "1.0.0").put("name", "Release " + ver)
                .put("description", "Fixes " + ver).put("release_notes_url", "https://notes.invalid/" + ver)
                .put("android", new JSONObject().put("hw_ver", mHw).put("ver", "0.0.0").put("url", androidUrl)
                        .put("ab_install_type", "NON_STREAMING").put("metadata", metadata("android.zip", androidImage)));
    }

    static JSONObject withApp(JSONObject manifest, String packageName, String ver, String url, String fileName, byte[] apk)
            throws Exception {
        return manifest.put("applications", new JSONArray().put(new JSONObject().put("package_name", packageName)
                .put("ver", ver).put("url", url).put("metadata", metadata(fileName, apk))));
    }

    /** An image in the STM stand-in's format: the header line "STMFW <version>", then the payload. */
    static byte[] stmImage(String ver) {
        return ("STMFW " + ver + "\nfirmware " + ver).getBytes(StandardCharsets.US_ASCII);
    }

    /** Adds the subsystem's node (e.g. "stm-pt") for this device's hardware, with one image. */
    JSONObject withSubsystem(JSONObject manifest, FWUpdateSubsystem subsystem, String ver, String url, byte[] image)
            throws Exception {
        return manifest.put(subsystem.name().toLowerCase().replace('_', '-'), new JSONObject().put("hw", new JSONArray()
                .put(new JSONObject().put("hw_ver", mManager.getSubsystemHwVersion(subsystem)).put("ver", ver)
                        .put("url", url).put("metadata", metadata(subsystem + ".bin", image)))));
    }

    static JSONObject metadata(String fileName, byte[] content) throws Exception {
        return new JSONObject().put("filename", fileName).put("size", content.length).put("hash",
                new JSONObject().put("algorithm", "SHA_512").put("base64hash", sha512(content)));
    }

    static String sha512(byte[] content) throws Exception {
        return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-512").digest(content));
    }

    /** The ".sig" text of the ZIP/USB updates, signed with the project's dev test key. */
    static String sign(byte[] data) throws Exception {
        final String pem = new String(FwUpdateRig.class.getResourceAsStream("/fwupdate/ota-test-key-dev.pem")
                .readAllBytes(), StandardCharsets.US_ASCII).replaceAll("-----[A-Z ]+-----|\\s", "");
        final PrivateKey key = KeyFactory.getInstance("RSA")
                .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)));
        final Signature signature = Signature.getInstance("SHA512withRSA/PSS");
        signature.initSign(key);
        signature.update(data);
        return "algorithm=rsa_pkcs1-pss_sha512,signature=" + Base64.getEncoder().encodeToString(signature.sign());
    }

    /** A zip of the given entries (name, content pairs), in the server folder (any temp folder would do). */
    File zip(Object... entries) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry((String) entries[i]));
                zip.write((byte[]) entries[i + 1]);
                zip.closeEntry();
            }
        }
        final File file = Files.createTempFile(mRoot, "update", ".zip").toFile();
        Files.write(file.toPath(), bytes.toByteArray());
        return file;
    }

    /** An update zip: the manifest, its ".sig" (signed over {@code signed}) and the images (name, content pairs). */
    File signedZip(JSONObject manifest, byte[] signed, Object... images) throws Exception {
        final byte[] json = manifest.toString().getBytes(StandardCharsets.UTF_8);
        final Object[] entries = new Object[images.length + 4];
        entries[0] = "manifest.json";
        entries[1] = json;
        entries[2] = "manifest.sig";
        entries[3] = sign(signed != null ? signed : json).getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(images, 0, entries, 4, images.length);
        return zip(entries);
    }

    /** Stops the server; removes the temp folder and what the program wrote under /data in this test. */
    void close() throws IOException {
        mServer.close();
        deleteTree(mRoot, Set.of());
        deleteTree(Path.of(DEVICE_FOLDER), mExisting);
        for (Path parent : List.of(Path.of("/data/vendor"), Path.of("/data"))) {
            if (!mExisting.contains(parent) && Files.isDirectory(parent)) {
                try (Stream<Path> children = Files.list(parent)) {
                    if (children.findAny().isEmpty()) {
                        Files.delete(parent);
                    }
                }
            }
        }
    }

    private static Set<Path> listDeviceFolder() throws IOException {
        final Set<Path> paths = new HashSet<>();
        for (Path parent : List.of(Path.of("/data/vendor"), Path.of("/data"))) {
            if (Files.exists(parent)) {
                paths.add(parent);
            }
        }
        if (Files.exists(Path.of(DEVICE_FOLDER))) {
            try (Stream<Path> walk = Files.walk(Path.of(DEVICE_FOLDER))) {
                walk.forEach(paths::add);
            }
        }
        return paths;
    }

    private static void deleteTree(Path root, Set<Path> keep) throws IOException {
        if (!Files.exists(root)) {
            return;
        }
        final List<Path> paths;
        try (Stream<Path> walk = Files.walk(root)) {
            paths = walk.filter(path -> !keep.contains(path)).sorted(Comparator.reverseOrder())
                    .collect(Collectors.toCollection(ArrayList::new));
        }
        for (Path path : paths) {
            Files.deleteIfExists(path);
        }
    }
}
