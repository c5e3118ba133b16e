/*
 * CertificateException that carries a fingerprint string beside its message, readable through
 * getFingerprint by whoever catches it.
 */
package com.ralravia.automate.utils.general;

import java.security.cert.CertificateException;

public class CertificateFingerprintException extends CertificateException {

    private final String fingerprint;

    public CertificateFingerprintException(String message, String fingerprint) {
        super(message);
        this.fingerprint = fingerprint;
    }

    public String getFingerprint() {
        return fingerprint;
    }
}
