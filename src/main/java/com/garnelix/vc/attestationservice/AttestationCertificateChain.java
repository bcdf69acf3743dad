/*
 * Carries a certificate chain across a Parcel as one encoded byte array per certificate. The
 * parcel layout is the certificate count, then for each certificate its length followed by its
 * bytes. writeToParcel writes it and the Parcel constructor reads it back in the same order.
 */
package com.garnelix.vc.attestationservice;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;

public class AttestationCertificateChain implements Parcelable {
    private static final String TAG = AttestationCertificateChain.class.getSimpleName();
    final private byte[][] certificates;

    AttestationCertificateChain(Parcel in) {
        certificates = new byte[in.readInt()][];
        for (int i = 0; i < certificates.length; i++) {
            // The stored length sizes the array in advance, because readByteArray fills an
            // existing array whose length must match what was written.
            final int length = in.readInt();
            certificates[i] = new byte[length];
            in.readByteArray(certificates[i]);
        }
    }

    /**
     * Returns the held array itself, not a copy.
     */
    public byte[][] getCertificates() {
        return certificates;
    }

    AttestationCertificateChain(Certificate[] certs) {
        certificates = new byte[certs.length][];
        for (int i = 0; i < certificates.length; i++) {
            try {
                certificates[i] = certs[i].getEncoded();
            } catch (CertificateEncodingException e) {
                // A certificate that fails to encode leaves its slot empty.
                Log.e(TAG, "Failed to get encoded certificate", e);
                // The empty slot survives parceling as a zero-length entry, so indexes still line
                // up with the original chain.
                certificates[i] = new byte[0];
            }
        }
    }


    public static final Creator<AttestationCertificateChain> CREATOR = new Creator<AttestationCertificateChain>() {
        @Override
        public AttestationCertificateChain createFromParcel(Parcel in) {
            return new AttestationCertificateChain(in);
        }

        @Override
        public AttestationCertificateChain[] newArray(int size) {
            return new AttestationCertificateChain[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(certificates.length);
        for (byte[] certificate : certificates) {
            dest.writeInt(certificate.length);
            dest.writeByteArray(certificate);
        }
    }
}
