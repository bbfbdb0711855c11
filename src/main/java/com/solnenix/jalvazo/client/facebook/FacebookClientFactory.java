/*
 * Builds FacebookClient instances whose Credential is used as the request initializer, so every
 * request carries the access token as a bearer Authorization header.
 */
package com.solnenix.jalvazo.client.facebook;

import com.google.api.client.auth.oauth2.BearerToken;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.http.HttpTransport;
import com.solnenix.jalvazo.client.ApiClientFactory;
import com.solnenix.jalvazo.client.oauth2.OAuth2Token;

public abstract class FacebookClientFactory {
    public static FacebookClient create(HttpTransport httpTransport, OAuth2Token token) {
        Credential credential = new Credential.Builder(BearerToken.authorizationHeaderAccessMethod()).build();
        // Both tokens are copied from the OAuth2Token; the Credential has no token server or
        // client authentication set.
        credential.setAccessToken(token.getAccessToken());
        credential.setRefreshToken(token.getRefreshToken());
        return new FacebookClient.FacebookClientBuilder(httpTransport, ApiClientFactory.jsonFactory, credential).build();
    }

    public static FacebookClient createFromAccessToken(HttpTransport httpTransport, String accessToken) {
        // Wraps a lone access token in an OAuth2Token and delegates to create.
        return create(httpTransport, new OAuth2Token(accessToken));
    }
}
