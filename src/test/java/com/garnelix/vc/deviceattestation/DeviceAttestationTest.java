/*
 * Starts a local HTTPS server, makes default HTTPS connections use its client SSL context, and
 * points DeviceAttestation at the server's challenge endpoint. Signing before prepare must throw
 * DeviceAttestationException. prepare then runs on a pool thread while the main looper turns. A
 * signature made afterwards must verify against the public key of the first certificate in a
 * two-element chain.
 */
package com.garnelix.vc.deviceattestation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garnelix.host.Host;
import com.garnelix.stubs.ota.OtaServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;

import java.nio.file.Files;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.Base64;
import java.util.HexFormat;
import java.util.concurrent.CompletableFuture;

import javax.net.ssl.HttpsURLConnection;

/**
 * With a challenge from the server, prepare() gets a key from the attestation service; data
 * it signs verifies against the first certificate it hands out. Signing before prepare is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceAttestationTest {

    @Test
    public void preparedKeySignsVerifiably() throws Exception {
        assertTrue(Host.boot(Duration.ofSeconds(90)));
        // try-with-resources closes the server even when an assertion fails.
        try (OtaServer server = new OtaServer(Files.createTempDirectory("ota").toFile(), "key")) {
            server.start();
            // This is a static default, so every later HttpsURLConnection in this JVM uses the
            // server's client context.
            HttpsURLConnection.setDefaultSSLSocketFactory(server.getClientSslContext().getSocketFactory());
            final DeviceAttestation attestation = DeviceAttestation.getInstance(
                    "https://" + server.getHost() + "/api/attestation/challenge", RuntimeEnvironment.getApplication());
            try {
                attestation.signData(new byte[] {1});
                // Reached only if signData returns normally; assertFalse on true always fails with
                // this message.
                assertFalse("signed before prepare", true);
            } catch (DeviceAttestationException expected) {
                // no certificate yet
            }

            // prepare() waits for the service connection, which the main looper delivers.
            final CompletableFuture<Boolean> prepared = CompletableFuture.supplyAsync(attestation::prepare);
            assertTrue(Host.runUntil(prepared::isDone, Duration.ofSeconds(20)));
            // Reached only after runUntil has seen the future done, so get() returns without
            // waiting.
            assertTrue(prepared.get());

            final byte[] data = "payload".getBytes();
            final String[] chain = attestation.getBase64DerEncodedCertificates();
            // Two certificates are expected, and index 0 is taken as the one holding the signing
            // key.
            assertEquals(2, chain.length);
            final X509Certificate leaf = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(chain[0])));
            // The verifier's algorithm has to match how the attestation key signs, so an EC key
            // with SHA-256 is expected.
            final Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(leaf.getPublicKey());
            verifier.update(data);
            // signData returns hex text, which is decoded here to the raw signature bytes.
            final byte[] signature = HexFormat.of().parseHex(attestation.signData(data));
            assertTrue(verifier.verify(signature));
        }
    }
}
