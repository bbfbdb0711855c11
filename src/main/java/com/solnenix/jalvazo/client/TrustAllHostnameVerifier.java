/*
 * Singleton hostname verifier whose verify returns true for every host and session.
 */
package com.solnenix.jalvazo.client;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/**
 * Accepts every host name; the certificate check is left to the trust manager.
 */
final class TrustAllHostnameVerifier implements HostnameVerifier {

    private static final TrustAllHostnameVerifier INSTANCE = new TrustAllHostnameVerifier();

    private TrustAllHostnameVerifier() {
    }

    /**
     * The verifier has no state, so one shared instance serves every connection.
     */
    static TrustAllHostnameVerifier getInstance() {
        return INSTANCE;
    }

    @Override
    public boolean verify(final String host, final SSLSession session) {
        return true;
    }
}
