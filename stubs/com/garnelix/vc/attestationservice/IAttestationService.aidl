// Stand-in interface of the attestation app's service
// (com.garnelix.vc.attestationservice/.AttestationService), another program on the device; only the
// members com.garnelix.vc.deviceattestation calls.
package com.garnelix.vc.attestationservice;

import com.garnelix.vc.attestationservice.AttestationCertificateChain;

interface IAttestationService {
    boolean prepare(in byte[] challenge, String packageName, int ttlMs, boolean forceRefresh);
    byte[] sign(String packageName, in byte[] data);
    AttestationCertificateChain getCertificateChain(String packageName);
}
