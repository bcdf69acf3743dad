/*
 * Stand-in for the OTA server of the firmware update service (fwupdate's NetOTACommunicator and
 * NetImagesTransport), which this machine cannot reach. It listens on loopback only, over HTTPS
 * with a certificate made for this run, and answers from a folder that a test or the start fills:
 *   <root>/*.json                    manifests offered when the request names no channel
 *   <root>/channels/<channel>/*.json manifests offered on that channel
 *   <root>/<any path>                files (images) fetched by GET /<any path>
 * Endpoints: POST /api/firmware/manifest/next, POST /api/firmware/manifest (JSON bodies as the
 * device sends them), GET /api/attestation/challenge, GET of files. All but the challenge need the
 * X-API-KEY header to equal the key the server was created with.
 * Point the device at it with persist.logi.fwupd.ota-server-url = getHost(); the client side must
 * trust getClientSslContext() (e.g. HttpsURLConnection.setDefaultSSLSocketFactory).
 */
package com.garnelix.stubs.ota;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.util.Base64;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class OtaServer implements Closeable {

    private static final String NEXT_MANIFEST_PATH = "/api/firmware/manifest/next";
    private static final String MANIFEST_PATH = "/api/firmware/manifest";
    private static final String CHALLENGE_PATH = "/api/attestation/challenge";
    private static final String CHANNELS_DIR = "channels";
    private static final String HEADER_API_KEY = "X-API-KEY";
    private static final int CHALLENGE_TTL_SECONDS = 3600;

    private final Path mRoot;
    private final String mApiKey;
    private final SecureRandom mRandom = new SecureRandom();

    private HttpsServer mServer;
    private ExecutorService mExecutor;
    private SSLContext mClientSslContext;

    /**
     * @param root   folder holding the manifests and files (see the layout above)
     * @param apiKey the only X-API-KEY value accepted
     */
    public OtaServer(File root, String apiKey) {
        mRoot = root.toPath().toAbsolutePath().normalize();
        mApiKey = apiKey;
    }

    public synchronized void start() throws IOException {
        if (mServer != null) {
            return;
        }
        final SSLContext serverSslContext = createTls();
        mServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.setHttpsConfigurator(new HttpsConfigurator(serverSslContext));
        mServer.createContext("/", this::handle);
        mExecutor = Executors.newCachedThreadPool();
        mServer.setExecutor(mExecutor);
        mServer.start();
    }

    /**
     * The value for persist.logi.fwupd.ota-server-url: "127.0.0.1:PORT".
     */
    public String getHost() {
        return mServer.getAddress().getAddress().getHostAddress() + ":" + mServer.getAddress().getPort();
    }

    /**
     * URL of a file under the root, for the "url" fields of the manifests.
     */
    public String getUrl(String relativePath) {
        return "https://" + getHost() + "/" + relativePath.replace(File.separatorChar, '/');
    }

    /**
     * An SSL context that trusts this server's certificate (and nothing else).
     */
    public SSLContext getClientSslContext() {
        return mClientSslContext;
    }

    @Override
    public synchronized void close() {
        if (mServer == null) {
            return;
        }
        mServer.stop(0);
        mExecutor.shutdownNow();
        try {
            mExecutor.awaitTermination(1, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
        mServer = null;
    }

    // ------------------------------------------------------------------------------------------

    private void handle(HttpExchange exchange) throws IOException {
        try {
            final String path = exchange.getRequestURI().getPath();
            final String method = exchange.getRequestMethod();
            if (CHALLENGE_PATH.equals(path) && "GET".equals(method)) {
                final byte[] challenge = new byte[32];
                mRandom.nextBytes(challenge);
                final JSONObject reply = new JSONObject();
                reply.put("challenge", Base64.getEncoder().encodeToString(challenge));
                reply.put("ttl", CHALLENGE_TTL_SECONDS);
                send(exchange, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (!mApiKey.equals(exchange.getRequestHeaders().getFirst(HEADER_API_KEY))) {
                sendText(exchange, 401, "Invalid API key");
                return;
            }
            if (NEXT_MANIFEST_PATH.equals(path) || MANIFEST_PATH.equals(path)) {
                if (!"POST".equals(method)) {
                    sendText(exchange, 405, "POST expected");
                    return;
                }
                final JSONObject body;
                try (InputStream in = exchange.getRequestBody()) {
                    body = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
                final String hw = body.isNull("hw") ? null : body.optString("hw", null);
                final String version = body.isNull("version") ? null : body.optString("version", null);
                final String channel = body.isNull("channel") ? null : body.optString("channel", null);
                if (hw == null || hw.isEmpty()) {
                    sendText(exchange, 400, "hw is required");
                    return;
                }
                if (NEXT_MANIFEST_PATH.equals(path)) {
                    final File next = findManifest(channel, hw, version, true);
                    send(exchange, 200, "application/json; charset=utf-8",
                            next != null ? Files.readAllBytes(next.toPath()) : new byte[0]);
                } else {
                    if (version == null || version.isEmpty()) {
                        sendText(exchange, 400, "version is required");
                        return;
                    }
                    final File manifest = findManifest(channel, hw, version, false);
                    if (manifest == null) {
                        sendText(exchange, 404, "No manifest " + version + " for " + hw);
                    } else {
                        send(exchange, 200, "application/json; charset=utf-8", Files.readAllBytes(manifest.toPath()));
                    }
                }
                return;
            }
            if ("GET".equals(method)) {
                final Path file = mRoot.resolve(path.substring(1)).normalize();
                if (!file.startsWith(mRoot) || !Files.isRegularFile(file)) {
                    sendText(exchange, 404, "Not found: " + path);
                    return;
                }
                sendFile(exchange, file.toFile());
                return;
            }
            sendText(exchange, 404, "Not found: " + path);
        } catch (Exception e) {
            sendText(exchange, 500, String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    /**
     * With next set: among the channel's manifests for the hw, the one with the lowest version
     * newer than the given one (any version when it is null), i.e. the next hop. Otherwise the
     * manifest of exactly that version.
     */
    private File findManifest(String channel, String hw, String version, boolean next) throws IOException {
        final int[] requested = version == null || version.isEmpty() ? null : parseVersion(version);
        if (version != null && !version.isEmpty() && requested == null) {
            return null;
        }
        final File dir = channel == null || channel.isEmpty()
                ? mRoot.toFile() : mRoot.resolve(CHANNELS_DIR).resolve(channel).normalize().toFile();
        final File[] files = dir.toPath().startsWith(mRoot) ? dir.listFiles((d, name) -> name.endsWith(".json")) : null;
        if (files == null) {
            return null;
        }
        File best = null;
        int[] bestVersion = null;
        for (File file : files) {
            final JSONObject manifest;
            try {
                manifest = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            } catch (Exception e) {
                continue;
            }
            final int[] ver = parseVersion(manifest.optString("ver", ""));
            if (ver == null || !isForHw(manifest.optJSONObject("android"), hw)) {
                continue;
            }
            if (!next) {
                if (compare(ver, requested) == 0) {
                    return file;
                }
            } else if ((requested == null || compare(ver, requested) > 0)
                    && (bestVersion == null || compare(ver, bestVersion) < 0)) {
                best = file;
                bestVersion = ver;
            }
        }
        return best;
    }

    private static boolean isForHw(JSONObject android, String hw) {
        if (android == null) {
            return false;
        }
        final JSONArray hwList = android.optJSONArray("hw_ver_list");
        if (hwList != null) {
            for (int i = 0; i < hwList.length(); i++) {
                if (hw.equals(hwList.optString(i))) {
                    return true;
                }
            }
        }
        return hw.equals(android.optString("hw_ver", null));
    }

    private static int[] parseVersion(String version) {
        final String[] parts = version.split("\\.");
        final int[] numbers = new int[parts.length];
        try {
            for (int i = 0; i < parts.length; i++) {
                numbers[i] = Integer.parseInt(parts[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return numbers;
    }

    private static int compare(int[] a, int[] b) {
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            final int x = i < a.length ? a[i] : 0;
            final int y = i < b.length ? b[i] : 0;
            if (x != y) {
                return Integer.compare(x, y);
            }
        }
        return 0;
    }

    private static void sendText(HttpExchange exchange, int status, String text) throws IOException {
        send(exchange, status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        // -1 tells the server there is no body at all.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static void sendFile(HttpExchange exchange, File file) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, file.length() == 0 ? -1 : file.length());
        if (file.length() > 0) {
            try (InputStream in = new FileInputStream(file); OutputStream out = exchange.getResponseBody()) {
                in.transferTo(out);
            }
        }
    }

    /**
     * Makes a key pair and a self-signed certificate for 127.0.0.1/localhost with the JDK's
     * keytool, and builds the server and client SSL contexts from them.
     */
    private SSLContext createTls() throws IOException {
        final Path dir = Files.createTempDirectory("ota-server-tls");
        final File keyStoreFile = dir.resolve("server.p12").toFile();
        final char[] password = Long.toHexString(mRandom.nextLong()).toCharArray();
        final String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        final Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "ota", "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "2", "-dname", "CN=localhost",
                "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-storetype", "PKCS12",
                "-keystore", keyStoreFile.getAbsolutePath(), "-storepass", new String(password),
                "-keypass", new String(password))
                .redirectErrorStream(true).start();
        try {
            final String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (process.waitFor() != 0) {
                throw new IOException("keytool failed: " + output);
            }
            final KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keyStoreFile)) {
                keyStore.load(in, password);
            }
            final KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, password);
            final SSLContext serverContext = SSLContext.getInstance("TLS");
            serverContext.init(kmf.getKeyManagers(), null, null);

            final Certificate certificate = keyStore.getCertificate("ota");
            final KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            trustStore.load(null, null);
            trustStore.setCertificateEntry("ota", certificate);
            final TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trustStore);
            mClientSslContext = SSLContext.getInstance("TLS");
            mClientSslContext.init(null, tmf.getTrustManagers(), null);
            return serverContext;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Cannot set up TLS", e);
        } finally {
            keyStoreFile.delete();
            dir.toFile().delete();
        }
    }
}
