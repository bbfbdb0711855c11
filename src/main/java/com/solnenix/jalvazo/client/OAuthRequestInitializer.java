/*
 * Adds an OAuth Authorization header to each request created by a factory that uses this
 * initializer. initialize attaches a SignerInterceptor, which builds the header when the request
 * executes, so the header covers the final method and URL. The Builder fixes the credentials and
 * the signature method and rejects a missing method, consumer key or consumer secret, while the
 * token and token secret may stay null. When HMAC-SHA1 signing throws and fallback is enabled, a
 * PLAINTEXT header is built instead.
 */
package com.solnenix.jalvazo.client;

import util.Logger;

import android.net.Uri;
import android.text.TextUtils;

import com.google.api.client.http.HttpUnsuccessfulResponseHandler;
import com.solnenix.jalvazo.client.oauth.OAuthSigner;

import java.security.GeneralSecurityException;

public class OAuthRequestInitializer implements com.google.api.client.http.HttpRequestInitializer {
    private final String signatureMethod;
    private final String consumerKey;
    private final String consumerSecret;
    /**
     * False unless the Builder sets it, and read only when signatureMethod is "HMAC-SHA1".
     */
    private final boolean plaintextFallback;
    private final String token;
    private final String tokenSecret;

    @Override public void initialize(com.google.api.client.http.HttpRequest request) {
        // Each request gets a new interceptor; it keeps no state beyond the outer instance's
        // credentials.
        request.setInterceptor(new SignerInterceptor());
    }

    private OAuthRequestInitializer(String signatureMethod, String consumerKey, String consumerSecret,
                                    String accessToken, String tokenSecret, boolean plaintextFallback) {
        this.signatureMethod = signatureMethod;
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
        this.token = accessToken;
        this.tokenSecret = tokenSecret;
        this.plaintextFallback = plaintextFallback;
    }

    /**
     * Also implements the unsuccessful-response handler interface, but initialize registers it
     * only as the execute interceptor.
     */
    private final class SignerInterceptor implements com.google.api.client.http.HttpExecuteInterceptor, HttpUnsuccessfulResponseHandler {
        @Override
        public void intercept(com.google.api.client.http.HttpRequest request) {
            // The URL string serves twice: it is parsed into the Uri that gets signed, and it is
            // the input to the nonce.
            String url = request.getUrl().toString();
            try {
                request.getHeaders().setAuthorization(OAuthSigner.buildAuthorizationHeader(
                        signatureMethod,
                        request.getRequestMethod(),
                        Uri.parse(url),
                        consumerKey,
                        consumerSecret,
                        token,
                        tokenSecret,
                        OAuthSigner.generateNonce(url),
                        true));
            } catch (GeneralSecurityException ex) {
                // With any other signature method, or with fallback turned off, the exception
                // stops here and the request executes without this interceptor setting the header.
                if (plaintextFallback && "HMAC-SHA1" .equals(signatureMethod)) {
                    Logger.warn("OAuthHttpRequestInitializer", "Failed to sign request with HMAC-SHA1. Falling back to PLAINTEXT", ex);
                    try {
                        // The nonce is generated again instead of reusing the one from the failed
                        // attempt; if PLAINTEXT signing also throws, the error is swallowed and
                        // the request still executes without this header.
                        request.getHeaders().setAuthorization(OAuthSigner.buildAuthorizationHeader(
                                "PLAINTEXT",
                                request.getRequestMethod(),
                                Uri.parse(url),
                                consumerKey,
                                consumerSecret,
                                token,
                                tokenSecret,
                                OAuthSigner.generateNonce(url),
                                true
                        ));
                    } catch (GeneralSecurityException ignored) {
                    }
                }
            }
        }

        @Override
        public boolean handleResponse(com.google.api.client.http.HttpRequest request, com.google.api.client.http.HttpResponse response, boolean supportsRetry) {
            // Returning false reports the response as not handled, so this method never triggers a
            // retry.
            return false;
        }
    }

    public static final class Builder {
        private String signatureMethod;
        private String consumerKey;
        private String consumerSecret;
        private boolean plaintextFallback;
        private String token;
        private String tokenSecret;

        /**
         * The checks run in this order, so the first unset value among method, key and secret is
         * the one reported; an empty string counts as unset.
         */
        public OAuthRequestInitializer build() {
            if (TextUtils.isEmpty(signatureMethod)) {
                throw new IllegalStateException("Call setSignatureMethod() first");
            }
            if (TextUtils.isEmpty(consumerKey)) {
                throw new IllegalStateException("Call setConsumerKey() first");
            }
            if (TextUtils.isEmpty(consumerSecret)) {
                throw new IllegalStateException("Call setConsumerSecret() first");
            }
            return new OAuthRequestInitializer(signatureMethod, consumerKey, consumerSecret, token, tokenSecret, plaintextFallback);
        }

        public Builder setConsumerKey(String consumerKey) {
            this.consumerKey = consumerKey;
            return this;
        }

        public Builder setConsumerSecret(String consumerSecret) {
            this.consumerSecret = consumerSecret;
            return this;
        }

        public Builder setPlaintextFallback(boolean plaintextFallback) {
            this.plaintextFallback = plaintextFallback;
            return this;
        }

        /**
         * Optional; a null token is passed on to OAuthSigner unchanged.
         */
        public Builder setToken(String accessToken) {
            this.token = accessToken;
            return this;
        }

        public Builder setTokenSecret(String accessTokenSecret) {
            this.tokenSecret = accessTokenSecret;
            return this;
        }

        public Builder setSignatureMethod(String signatureMethod) {
            this.signatureMethod = signatureMethod;
            return this;
        }
    }
}
