package com.garnelix.vc.deviceattestation;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

import com.garnelix.vc.attestationservice.AttestationCertificateChain;
import com.garnelix.vc.attestationservice.IAttestationService;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Device Attestation implementation to be used by applications and SDK running on top of the device's android OS.
 * It allows to prepare the device with new certificates if needed, sign data and obtain certificates.
 */
public class DeviceAttestation {
    private static final String TAG = "LogiDeviceAttestation";
    /**
     * One shared instance. The first caller's URL, binder and context are kept, and later
     * arguments are ignored.
     */
    private static DeviceAttestation INSTANCE;

    public static synchronized DeviceAttestation getInstance(String challengeUrl, Context context) {
        if (INSTANCE == null) {
            INSTANCE = new DeviceAttestation(context, new AttestationServiceBinder(context), new AttestationChallengeRequester(challengeUrl));
        }
        return INSTANCE;
    }

    /**
     * Variant that takes a caller-supplied binder. It has no effect once an instance exists.
     */
    public static synchronized DeviceAttestation getInstance(AttestationServiceBinder attestationServiceBinder, String challengeUrl, Context context) {
        if (INSTANCE == null) {
            INSTANCE = new DeviceAttestation(context, attestationServiceBinder, new AttestationChallengeRequester(challengeUrl));
        }
        return INSTANCE;
    }

    private final AttestationServiceBinder attestationServiceBinder;
    private final AttestationChallengeRequester attestationChallengeRequester;
    /**
     * Cached challenge, reused until it is missing, forced out, or the certificate nears expiry.
     */
    private AttestationChallengeRequester.AttestationChallengeInfo attestationInfo;
    /**
     * Local estimate of the certificate's end. It is set only after the service reports a
     * successful prepare.
     */
    private Date validityEnd;
    private Context context;

    DeviceAttestation(Context context, AttestationServiceBinder attestationServiceBinder, AttestationChallengeRequester attestationChallengeRequester) {
        this.attestationServiceBinder = attestationServiceBinder;
        this.attestationChallengeRequester = attestationChallengeRequester;
        this.context = context;
    }

    /**
     * This method should be called before the attestation methods are used.
     * It fetches the remote attestation information, forwards it to the attestation service
     * and prepares the attestation key that will be used to sign.
     *
     * If the attestation service is not bound yet, binding waits up to 30 seconds for the connection.
     */
    public synchronized boolean prepare() {
        return prepare(false);
    }

    /**
     * This method should be called before the attestation methods are used.
     * It fetches the remote attestation information, forwards it to the attestation service
     * and prepares the attestation key that will be used to sign.
     *
     * If the attestation service is not bound yet, binding waits up to 30 seconds for the connection.
     */
    public synchronized boolean prepare(boolean force) {
        // May block for up to 30 seconds while binding.
        checkAndRebind();
        IAttestationService attestationService = attestationServiceBinder.getServiceAtomicReference();
        if (attestationService == null) {
            return false;
        }
        // Tells the service whether the challenge was freshly fetched in this call.
        boolean shouldForceRefresh = false;
        // Fetches again when nothing is cached, when forced, or when fewer than five minutes of
        // validity remain.
        if (attestationInfo == null || force || !isCertificateValid()) {
            attestationInfo = attestationChallengeRequester.getAttestationChallengeInfo();
            shouldForceRefresh = true;
        }
        // A failed fetch leaves attestationInfo null, so the next call fetches again.
        if (attestationInfo == null) {
            return false;
        }
        try {
            // The end time is computed before the remote call, so it errs early rather than late.
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.MILLISECOND, attestationInfo.certificateTTLms);
            boolean success = attestationService.prepare(attestationInfo.attestationChallenge, context.getPackageName(), attestationInfo.certificateTTLms, shouldForceRefresh);
            // A failed prepare keeps the previous validity window.
            if (success) {
                this.validityEnd = calendar.getTime();
            }
            return success;
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException while trying to prepare", e);
            return false;
        }
    }

    private void checkAndRebind() {
        if (attestationServiceBinder.getServiceAtomicReference() == null) {
            attestationServiceBinder.bindToService();
        }
    }
    /**
     * Throws when no prepare has succeeded or when five minutes or less remain.
     */
    private void checkIfValidAndThrow() throws DeviceAttestationException {
        if (!isCertificateValid()) {
            throw new DeviceAttestationException("Certificate is not valid, call prepare() first");
        }
    }

    /**
     * Ask the {@link com.garnelix.vc.attestationservice} to sign the received {@code byte[]} data
     * with the same package's prepared attestation key.
     * @param data data to be signed
     * @return The hex-encoded signature or an empty string if no valid signature could be generated
     * @throws DeviceAttestationException If the certificate is not valid; call prepare() first
     */
    public synchronized String signData(byte[] data) throws DeviceAttestationException {
        // Validity is checked before binding, so an expired certificate throws even when the
        // service is reachable.
        checkIfValidAndThrow();
        checkAndRebind();
        IAttestationService attestationService = attestationServiceBinder.getServiceAtomicReference();
        if (attestationService == null) {
            return "";
        }
        try {
            byte[] signed = attestationService.sign(context.getPackageName(), data);
            return bytesToHex(signed);
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException while trying to prepare", e);
            return "";
        }
    }

    /**
     * Ask the {@link com.garnelix.vc.attestationservice} for the certificate chain associated with
     * the specified package name's prepared attestation key.
     * @return The certificate chain or an empty array if no valid chain could be generated
     * @throws DeviceAttestationException If the certificate is not valid; call prepare() first
     */
    public synchronized String[] getBase64DerEncodedCertificates() throws DeviceAttestationException {
        checkIfValidAndThrow();
        checkAndRebind();
        IAttestationService attestationService = attestationServiceBinder.getServiceAtomicReference();
        if (attestationService == null) {
            return new String[0];
        }
        try {
            AttestationCertificateChain attestationCertificateChain = attestationService.getCertificateChain(context.getPackageName());
            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
            X509Certificate[] certs = new X509Certificate[attestationCertificateChain.getCertificates().length];
            // Each entry is parsed as DER X.509. One bad entry turns the whole result into an
            // empty array.
            for (int i = 0; i<attestationCertificateChain.getCertificates().length;i++) {
                InputStream in = new ByteArrayInputStream(attestationCertificateChain.getCertificates()[i]);
                X509Certificate cert = (X509Certificate) certFactory.generateCertificate(in);
                certs[i] = cert;
            }
            return base64Encode(certs);
        } catch (RemoteException | CertificateException e) {
            Log.e(TAG, "RemoteException while trying to prepare", e);
            return new String[0];
        }
    }

    /**
     * Needs more than five minutes left. An end 600000 ms away is valid; one 300000 ms away is
     * not.
     */
    private boolean isCertificateValid() {
        return validityEnd != null && validityEnd.getTime() > Calendar.getInstance().getTimeInMillis() + TimeUnit.MINUTES.toMillis(5);
    }

    final private static char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();
    /**
     * Two uppercase digits per byte, high nibble first. For example, 0x0A gives "0A" and 0xFF
     * gives "FF".
     */
    private static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_ARRAY[v >>> 4];
            hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * A certificate that fails to encode leaves null at its index. The output length always equals
     * the input length.
     */
    private String[] base64Encode(Certificate[] certificates) {
        String[] base64DerEncodedCertificates = new String[certificates.length];
        for (int i = 0; i< certificates.length; i++) {
            try {
                base64DerEncodedCertificates[i] = Base64.getEncoder().encodeToString(certificates[i].getEncoded());
            } catch (CertificateEncodingException e) {
                Log.e(TAG, "Error while encoding certificate " + certificates[i].toString(), e);
            }
        }
        return base64DerEncodedCertificates;
    }
}
