/*
 * Checked exception thrown when attestation is used before a valid prepare() call.
 */
package com.garnelix.vc.deviceattestation;

public class DeviceAttestationException extends Exception {

    public DeviceAttestationException(String message) {
        super(message);
    }
}
