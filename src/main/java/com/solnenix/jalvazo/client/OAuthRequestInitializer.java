package com.solnenix.jalvazo.client;

import util.Logger;

import android.net.Uri;
import android.text.TextUtils;

import com.google.api.client.http.t_2;
import com.solnenix.jalvazo.client.oauth.OAuthSigner;

import java.security.GeneralSecurityException;

public class OAuthRequestInitializer implements com.google.api.client.http.o_2 {
    private final String signatureMethod;
    private final String consumerKey;
    private final String consumerSecret;
    private final boolean plaintextFallback;
    private final String token;
    private final String tokenSecret;

    @Override public void c(com.google.api.client.http.m_2 request) {
        request.u(new SignerInterceptor());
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

    private final class SignerInterceptor implements com.google.api.client.http.j_2, t_2 {
        @Override
        public void a(com.google.api.client.http.m_2 request) {
            String url = request.m().toString();
            try {
                request.e().O(OAuthSigner.buildAuthorizationHeader(
                        signatureMethod,
                        request.h(),
                        Uri.parse(url),
                        consumerKey,
                        consumerSecret,
                        token,
                        tokenSecret,
                        OAuthSigner.parseQueryParameters(url),
                        true));
            } catch (GeneralSecurityException ex) {
                if (plaintextFallback && "HMAC-SHA1" .equals(signatureMethod)) {
                    Logger.warn("OAuthHttpRequestInitializer", "Failed to sign request with HMAC-SHA1. Falling back to PLAINTEXT", ex);
                    try {
                        request.e().O(OAuthSigner.buildAuthorizationHeader(
                                "PLAINTEXT",
                                request.h(),
                                Uri.parse(url),
                                consumerKey,
                                consumerSecret,
                                token,
                                tokenSecret,
                                OAuthSigner.parseQueryParameters(url),
                                true
                        ));
                    } catch (GeneralSecurityException ignored) {
                    }
                }
            }
        }

        @Override
        public boolean b(com.google.api.client.http.m_2 request, com.google.api.client.http.p_2 response, boolean supportsRetry) {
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

        public Builder setConsumerKey2(String consumerKey) {
            this.consumerKey = consumerKey;
            return this;
        }

        public Builder setConsumerSecret2(String consumerSecret) {
            this.consumerSecret = consumerSecret;
            return this;
        }

        public Builder setPlaintextFallback(boolean plaintextFallback) {
            this.plaintextFallback = plaintextFallback;
            return this;
        }

        public Builder setToken(String accessToken) {
            this.token = accessToken;
            return this;
        }

        public Builder setTokenSecret(String accessTokenSecret) {
            this.tokenSecret = accessTokenSecret;
            return this;
        }

        public Builder setSignatureMethod2(String signatureMethod) {
            this.signatureMethod = signatureMethod;
            return this;
        }
    }
}
