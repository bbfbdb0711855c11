/*
 * Builds TLS contexts that present a client certificate and RSA key read from app assets, and
 * hands out their socket factories. getSocketFactory2 checks its per-mode cache, then
 * getSslContext checks its own; on a miss createSslContext loads the assets into an in-memory
 * keystore and buildSslContext pairs a key manager with ModeTrustManager. Both caches are keyed by
 * the integer trust mode and guarded by the class monitor, so each mode is built once and later
 * asset managers are ignored.
 */
package com.solnenix.jalvazo.client;

import util.Logger;

import android.content.res.AssetManager;
import android.util.SparseArray;

import com.google.api.client.util.Objects;

import streams.ResourceCloser;
import io.StreamUtils;

import java.io.IOException;
import java.security.KeyFactory;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public abstract class SslContextFactory {
    /**
     * Read once at class load; the same characters store the key entry and unlock it in
     * KeyManagerFactory.init, so the two uses must match or key recovery fails.
     */
    private static final char[] keyPassword = Secrets.getSecret();
    private static final SparseArray<SSLContext> contextCache = new SparseArray<>(2);
    /**
     * Keyed by trust mode like contextCache; holds the socket factory of that mode's cached
     * context, so repeated calls return the same instance.
     */
    private static final SparseArray<SSLSocketFactory> socketFactoryCache = new SparseArray<>(2);

    /*
     * Mode 0 delegates to the default trust manager, mode 2 accepts only the
     * given certificate as server certificate, other modes skip the server check.
     */
    static class ModeTrustManager implements X509TrustManager {
        /**
         * Modes other than 0, 1 and 2 act like 1, except that getAcceptedIssuers returns null only
         * for 1.
         */
        final int clientTrustMode;
        /**
         * Built from the in-memory client keystore, not the system trust store.
         */
        final X509TrustManager defaultTrustManager;
        final X509Certificate trustedCertificate;

        ModeTrustManager(int clientTrustMode, X509Certificate trustedCertificate, X509TrustManager defaultTrustManager) {
            this.clientTrustMode = clientTrustMode;
            this.trustedCertificate = trustedCertificate;
            this.defaultTrustManager = defaultTrustManager;
        }

        @Override
        public void checkClientTrusted(X509Certificate[] x509CertificateArr, String str) throws CertificateException {
            if (this.clientTrustMode == 0) {
                this.defaultTrustManager.checkClientTrusted(x509CertificateArr, str);
            }
        }

        @Override
        public void checkServerTrusted(X509Certificate[] x509CertificateArr, String str) throws CertificateException {
            int i = this.clientTrustMode;
            if (i == 2) {
                boolean trusted = false;
                if (x509CertificateArr != null) {
                    // Throws CertificateExpiredException or CertificateNotYetValidException when
                    // the stored certificate is outside its validity dates, before the chain is
                    // scanned.
                    this.trustedCertificate.checkValidity();
                    // Any chain position may match, not only the leaf; the first match stops the
                    // scan.
                    for (X509Certificate certificate : x509CertificateArr) {
                        if (SslContextFactory.isSameCertificate(this.trustedCertificate, certificate)) {
                            trusted = true;
                            break;
                        }
                    }
                }
                // A null chain or one without a match ends here.
                if (!trusted) {
                    throw new CertificateException(new CertificateTrustException());
                }
            } else if (i == 0) {
                this.defaultTrustManager.checkServerTrusted(x509CertificateArr, str);
            }
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            if (this.clientTrustMode == 1) {
                return null;
            }
            X509Certificate[] acceptedIssuers = this.defaultTrustManager.getAcceptedIssuers();
            // Example: three default issuers give a four-element copy with the stored certificate
            // at index 3.
            acceptedIssuers = Arrays.copyOf(acceptedIssuers, acceptedIssuers.length + 1);
            acceptedIssuers[acceptedIssuers.length - 1] = this.trustedCertificate;
            return acceptedIssuers;
        }
    }

    /**
     * Identical references are equal and a single null is unequal; otherwise basic constraints,
     * issuer DN, issuer unique ID, issuer principal, key usage, signature algorithm name and OID,
     * and subject unique ID are compared in that order. The first mismatch is logged and returns
     * false.
     */
    private static boolean certificatesEqual(X509Certificate x509Certificate, X509Certificate x509Certificate2) {
        String str = "x509CertificateEqual() not equal ";
        String str2 = "SSLSocketFactory";
        if (x509Certificate == x509Certificate2) {
            return true;
        }
        if (x509Certificate == null || x509Certificate2 == null) {
            Logger.logMessage(str2, "x509CertificateEqual() not equal: one of certificates is null");
            return false;
        } else if (x509Certificate.getBasicConstraints() != x509Certificate2.getBasicConstraints()) {
            Logger.logMessage(str2, "x509CertificateEqual() not equal getBasicConstraints()");
            return false;
        } else if (!Objects.equal(x509Certificate.getIssuerDN(), x509Certificate2.getIssuerDN())) {
            Logger.logMessage(str2, "x509CertificateEqual() not equal getIssuerDN()");
            return false;
        } else if (!Objects.equal(x509Certificate.getIssuerUniqueID(), x509Certificate2.getIssuerUniqueID())) {
            Logger.logMessage(str2, "x509CertificateEqual() not equal getIssuerUniqueID()");
            return false;
        } else if (!Objects.equal(x509Certificate.getIssuerX500Principal(), x509Certificate2.getIssuerX500Principal())) {
            Logger.logMessage(str2, "x509CertificateEqual() not equal getIssuerX500Principal()");
            return false;
        } else if (!Objects.equal(x509Certificate.getKeyUsage(), x509Certificate2.getKeyUsage())) {
            Logger.logMessage(str2, "x509CertificateEqual() not equal getKeyUsage()");
            return false;
        } else if (!Objects.equal(x509Certificate.getSigAlgName(), x509Certificate2.getSigAlgName())) {
            Logger.logMessage(str2, "x509CertificateEqual() not equal getSigAlgName()");
            return false;
        } else if (!Objects.equal(x509Certificate.getSigAlgOID(), x509Certificate2.getSigAlgOID())) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(str);
            stringBuilder.append("getSigAlgOID()");
            Logger.logMessage(str2, stringBuilder.toString());
            return false;
        } else if (Objects.equal(x509Certificate.getSubjectUniqueID(), x509Certificate2.getSubjectUniqueID())) {
            return true;
        } else {
            StringBuilder stringBuilder2 = new StringBuilder();
            stringBuilder2.append(str);
            stringBuilder2.append("getSubjectUniqueID()");
            Logger.logMessage(str2, stringBuilder2.toString());
            return false;
        }
    }

    /**
     * Stores the asset certificate and its PKCS#8 RSA key under one alias in an empty keystore of
     * the default type, then hands it to buildSslContext. Key, keystore and IO failures become
     * RuntimeException; CertificateException from parsing propagates.
     */
    private static SSLContext createSslContext(AssetManager assetManager, int clientTrustMode) throws CertificateException {
        ResourceCloser closer = ResourceCloser.create();
        SSLContext sslContext;
        try {
            try {
                Certificate certificate = CertificateFactory.getInstance("X.509")
                        .generateCertificate(assetManager.open("client_der.crt"));
                KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                // load(null, null) initializes an empty store; setting entries on an unloaded
                // KeyStore throws KeyStoreException.
                keyStore.load(null, null);
                keyStore.setCertificateEntry("jalvazo.com", certificate);
                byte[] keyBytes = StreamUtils.readBytes(assetManager.open("client_der.key"));
                PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(keyBytes);
                // The one-certificate chain ties the private key to the client certificate for the
                // key manager.
                keyStore.setKeyEntry("jalvazo.com", KeyFactory.getInstance("RSA").generatePrivate(keySpec), keyPassword,
                        new Certificate[]{certificate});
                sslContext = buildSslContext(keyStore, (X509Certificate) certificate, clientTrustMode);
            } catch (IOException | InvalidKeySpecException | NoSuchAlgorithmException | KeyStoreException | UnrecoverableKeyException | KeyManagementException e) {
                throw new RuntimeException(e);
            }
        } catch (Throwable e) {
            try {
                // close() may throw IOException without declaring it
                if (false) {
                    throw (IOException) null;
                }
                closer.close();
            } catch (IOException closeException) {
                Logger.logError("SSLSocketFactory", "Closer threw", closeException);
            }
            throw e;
        }
        // On success the context is returned even if closing throws.
        try {
            // close() may throw IOException without declaring it
            if (false) {
                throw (IOException) null;
            }
            closer.close();
            return sslContext;
        } catch (IOException e) {
            Logger.logError("SSLSocketFactory", "Closer threw", e);
            return sslContext;
        }
    }

    /**
     * Wraps the keystore's first trust manager in ModeTrustManager and combines it with a key
     * manager over the same keystore into a TLS context.
     */
    private static SSLContext buildSslContext(KeyStore keyStore, final X509Certificate trustedCertificate, final int clientTrustMode) throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
        TrustManagerFactory instance = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        instance.init(keyStore);
        TrustManager[] trustManagers = instance.getTrustManagers();
        // An empty result is reported as a declared NoSuchAlgorithmException.
        if (trustManagers.length == 0) {
            throw new NoSuchAlgorithmException("no trust manager found");
        }
        // The cast assumes an X509 trust manager; any other type throws ClassCastException.
        final X509TrustManager x509TrustManager = (X509TrustManager) trustManagers[0];
        X509TrustManager trustManager = new ModeTrustManager(clientTrustMode, trustedCertificate, x509TrustManager);
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagerFactory.init(keyStore, keyPassword);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // A null SecureRandom makes the context use its default randomness source.
        sslContext.init(keyManagerFactory.getKeyManagers(), new TrustManager[]{trustManager}, null);
        return sslContext;
    }

    private static SSLSocketFactory createSocketFactory(AssetManager assetManager, int clientTrustMode) throws CertificateException {
        return getSslContext(assetManager, clientTrustMode).getSocketFactory();
    }

    /**
     * The asset manager is used only on the first call for a mode. The synchronized block locks
     * the same class object as the static synchronized method, so it re-enters the held lock.
     */
    private static synchronized SSLContext getSslContext(AssetManager assetManager, int apiTrustMode) throws CertificateException {
        SSLContext sSLContext;
        synchronized (SslContextFactory.class) {
            sSLContext = contextCache.get(apiTrustMode);
            // Nothing is cached when creation throws, so the next call retries.
            if (sSLContext == null) {
                sSLContext = createSslContext(assetManager, apiTrustMode);
                contextCache.put(apiTrustMode, sSLContext);
            }
        }
        return sSLContext;
    }

    static boolean isSameCertificate(X509Certificate x509Certificate, X509Certificate x509Certificate2) {
        return certificatesEqual(x509Certificate, x509Certificate2);
    }

    /**
     * Public entry point; the first call for a mode fills both caches under one class lock.
     */
    public static synchronized SSLSocketFactory getSocketFactory2(AssetManager assetManager, int apiTrustMode) throws CertificateException {
        SSLSocketFactory sSLSocketFactory;
        synchronized (SslContextFactory.class) {
            sSLSocketFactory = socketFactoryCache.get(apiTrustMode);
            if (sSLSocketFactory == null) {
                sSLSocketFactory = createSocketFactory(assetManager, apiTrustMode);
                socketFactoryCache.put(apiTrustMode, sSLSocketFactory);
            }
        }
        return sSLSocketFactory;
    }
}
