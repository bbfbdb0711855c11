/*
 * Contract for provider-specific token operations; OAuth2HandlerFactory chooses the implementation
 * and OAuth2TokenValidator drives it.
 */
package com.solnenix.jalvazo.client.oauth2;

import android.content.Context;

import com.google.api.client.http.HttpRequestFactory;
import com.solnenix.jalvazo.client.RequestResult;

import java.io.IOException;

public interface OAuth2TokenApi {

    /**
     * A non-null return marks the token invalid and makes the validator try a refresh.
     */
    Exception validateAccessToken(final Context context, final HttpRequestFactory requestFactory, final OAuth2Token token);

    void revokeToken(final HttpRequestFactory requestFactory, final String clientId, final String clientSecret, final OAuth2Token token) throws IOException;

    RequestResult<OAuth2Token> refreshAccessToken(final Context context, final HttpRequestFactory requestFactory, final String clientId, final String clientSecret, final String refreshToken);

}
