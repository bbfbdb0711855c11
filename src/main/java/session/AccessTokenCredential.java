/*
 * Wraps one access token in a Google API Credential that uses the bearer header method. No token
 * server or refresh token is configured here, so the token is used exactly as given.
 */
package session;

import com.google.api.client.auth.oauth2.BearerToken;
import com.google.api.client.auth.oauth2.Credential;

/**
 * Request initializer for the Google API clients that signs every request with a fixed OAuth 2
 * access token in the "Authorization: Bearer" header. Refreshing is done by the callers before the
 * client is built.
 */
public final class AccessTokenCredential extends Credential {

    public AccessTokenCredential(final String accessToken) {
        super(BearerToken.authorizationHeaderAccessMethod());
        setAccessToken(accessToken);
    }
}
