/*
 * A checked exception with a fixed message, carried as a cause so callers can tell an untrusted
 * certificate apart from other failures.
 */
package com.solnenix.jalvazo.client;

/**
 * Cause of the CertificateException thrown when a server presents a certificate other than the
 * trusted one.
 */
public class CertificateTrustException extends Exception {

    public CertificateTrustException() {
        super("Server certificate is not trusted");
    }
}
