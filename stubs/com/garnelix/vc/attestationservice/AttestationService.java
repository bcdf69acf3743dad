/*
 * Stand-in for the binder of the attestation app's service (component
 * com.garnelix.vc.attestationservice/.AttestationService), another program on the device that keeps
 * hardware-backed attestation keys. Here the keys are software EC P-256 keys: prepare makes one per
 * package with a certificate valid for the given TTL that carries the server's challenge (extension
 * CHALLENGE_OID), issued by a device key made when the stand-in is created; sign and
 * getCertificateChain answer from that package's key and certificates.
 */
package com.garnelix.vc.attestationservice;

import android.util.Log;

import com.android.internal.org.bouncycastle.asn1.ASN1EncodableVector;
import com.android.internal.org.bouncycastle.asn1.ASN1Encoding;
import com.android.internal.org.bouncycastle.asn1.ASN1Integer;
import com.android.internal.org.bouncycastle.asn1.ASN1ObjectIdentifier;
import com.android.internal.org.bouncycastle.asn1.DERBitString;
import com.android.internal.org.bouncycastle.asn1.DEROctetString;
import com.android.internal.org.bouncycastle.asn1.DERSequence;
import com.android.internal.org.bouncycastle.asn1.x500.X500Name;
import com.android.internal.org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import com.android.internal.org.bouncycastle.asn1.x509.ExtensionsGenerator;
import com.android.internal.org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import com.android.internal.org.bouncycastle.asn1.x509.TBSCertificate;
import com.android.internal.org.bouncycastle.asn1.x509.Time;
import com.android.internal.org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class AttestationService extends IAttestationService.Stub {
    private static final String TAG = "AttestationService";

    /** Extension holding the challenge (an OID of the UUID arc 2.25, minted for this stand-in). */
    public static final String CHALLENGE_OID = "2.25.325530174537363418277879287891400070137";
    private static final String SIGNATURE_ALGORITHM = "SHA256withECDSA";
    private static final String SIGNATURE_ALGORITHM_OID = "1.2.840.10045.4.3.2";
    private static final X500Name DEVICE_NAME = new X500Name("CN=Device attestation key (stand-in)");

    private static final class PackageKey {
        final KeyPair keyPair;
        final X509Certificate certificate;

        PackageKey(KeyPair keyPair, X509Certificate certificate) {
            this.keyPair = keyPair;
            this.certificate = certificate;
        }
    }

    private final SecureRandom mRandom = new SecureRandom();
    private final KeyPair mDeviceKey;
    private final X509Certificate mDeviceCertificate;
    private final Map<String, PackageKey> mKeys = new HashMap<>();

    public AttestationService() {
        try {
            mDeviceKey = newKeyPair();
            final long now = System.currentTimeMillis();
            mDeviceCertificate = certificate(DEVICE_NAME, mDeviceKey.getPublic(), now,
                    now + TimeUnit.DAYS.toMillis(3650), null);
        } catch (GeneralSecurityException | IOException e) {
            throw new IllegalStateException("cannot make the device key", e);
        }
    }

    /**
     * Makes a new key for the package when forced, when it has none, or when its certificate has
     * run out; otherwise the package keeps its key.
     */
    @Override
    public synchronized boolean prepare(byte[] challenge, String packageName, int ttlMs, boolean forceRefresh) {
        if (challenge == null || challenge.length == 0 || packageName == null || ttlMs <= 0) {
            return false;
        }
        final long now = System.currentTimeMillis();
        final PackageKey current = mKeys.get(packageName);
        if (!forceRefresh && current != null && current.certificate.getNotAfter().getTime() > now) {
            return true;
        }
        try {
            final KeyPair keyPair = newKeyPair();
            final X509Certificate certificate = certificate(new X500Name("CN=" + packageName),
                    keyPair.getPublic(), now, now + ttlMs, challenge);
            mKeys.put(packageName, new PackageKey(keyPair, certificate));
            return true;
        } catch (GeneralSecurityException | IOException e) {
            Log.e(TAG, "prepare failed for " + packageName, e);
            return false;
        }
    }

    /** An empty signature when the package has no prepared key. */
    @Override
    public synchronized byte[] sign(String packageName, byte[] data) {
        final PackageKey key = mKeys.get(packageName);
        if (key == null || data == null) {
            return new byte[0];
        }
        try {
            return sign(key.keyPair.getPrivate(), data);
        } catch (GeneralSecurityException e) {
            Log.e(TAG, "sign failed for " + packageName, e);
            return new byte[0];
        }
    }

    /** The package's certificate, then the device certificate; empty without a prepared key. */
    @Override
    public synchronized AttestationCertificateChain getCertificateChain(String packageName) {
        final PackageKey key = mKeys.get(packageName);
        if (key == null) {
            return new AttestationCertificateChain(new Certificate[0]);
        }
        return new AttestationCertificateChain(new Certificate[] {key.certificate, mDeviceCertificate});
    }

    private KeyPair newKeyPair() throws GeneralSecurityException {
        final KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"), mRandom);
        return generator.generateKeyPair();
    }

    private static byte[] sign(PrivateKey key, byte[] data) throws GeneralSecurityException {
        final Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
        signature.initSign(key);
        signature.update(data);
        return signature.sign();
    }

    /** A certificate issued by the device key, with the challenge extension when one is given. */
    private X509Certificate certificate(X500Name subject, PublicKey publicKey, long notBefore, long notAfter,
            byte[] challenge) throws GeneralSecurityException, IOException {
        final AlgorithmIdentifier signatureAlgorithm =
                new AlgorithmIdentifier(new ASN1ObjectIdentifier(SIGNATURE_ALGORITHM_OID));
        final V3TBSCertificateGenerator generator = new V3TBSCertificateGenerator();
        generator.setSerialNumber(new ASN1Integer(new BigInteger(64, mRandom)));
        generator.setSignature(signatureAlgorithm);
        generator.setIssuer(DEVICE_NAME);
        generator.setSubject(subject);
        generator.setStartDate(new Time(new Date(notBefore)));
        generator.setEndDate(new Time(new Date(notAfter)));
        generator.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(publicKey.getEncoded()));
        if (challenge != null) {
            final ExtensionsGenerator extensions = new ExtensionsGenerator();
            extensions.addExtension(new ASN1ObjectIdentifier(CHALLENGE_OID), false, new DEROctetString(challenge));
            generator.setExtensions(extensions.generate());
        }
        final TBSCertificate tbs = generator.generateTBSCertificate();
        final ASN1EncodableVector certificate = new ASN1EncodableVector();
        certificate.add(tbs);
        certificate.add(signatureAlgorithm);
        certificate.add(new DERBitString(sign(mDeviceKey.getPrivate(), tbs.getEncoded(ASN1Encoding.DER))));
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                new ByteArrayInputStream(new DERSequence(certificate).getEncoded(ASN1Encoding.DER)));
    }
}
