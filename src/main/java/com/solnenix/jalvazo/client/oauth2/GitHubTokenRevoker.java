/*
 * Revokes a GitHub OAuth app's access token. It sends a DELETE to the app's token endpoint,
 * authenticated with the client ID and secret as HTTP Basic credentials, and throws on a
 * non-success status. Token validation returns null without sending any request, and refresh
 * throws UnsupportedOperationException.
 */
package com.solnenix.jalvazo.client.oauth2;

import android.content.Context;
import android.net.Uri;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpResponseException;
import com.solnenix.jalvazo.client.RequestResult;

import java.io.IOException;

/**
 * Implements the GitHub API to revoke tokens for OAuth2 Apps.
 */
final class GitHubTokenRevoker implements OAuth2TokenApi {

    @Override
    public Exception validateAccessToken(Context context, HttpRequestFactory requestFactory,
                                         OAuth2Token token) {
        return null;
    }

    @Override
    public void revokeToken(HttpRequestFactory requestFactory,
                            String clientId, String clientSecret,
                            OAuth2Token token) throws IOException {
        HttpResponse response = null;

        try {
            // The base URL comes from the system property jalvazo.github.api.url and falls back to
            // the public API host. appendPath encodes each segment, so client ID abc and token t1
            // give <base>/applications/abc/tokens/t1.
            Uri uri = Uri.parse(System.getProperty("jalvazo.github.api.url", "https://api.github.com") + "/applications")
                    .buildUpon()
                    .appendPath(clientId)
                    .appendPath("tokens")
                    .appendPath(token.getAccessToken()).build();

            GenericUrl url = new GenericUrl(uri.toString());
            HttpRequest request = requestFactory.buildDeleteRequest(url);
            request.getHeaders().setBasicAuthentication(clientId, clientSecret);

            response = request.execute();
            // Throws HttpResponseException, carrying the response, when isSuccessStatusCode() reports false.
            if (!response.isSuccessStatusCode()) {
                throw new HttpResponseException(response);
            }

        } finally {
            // If execute() itself throws, response is still null and there is nothing to release.
            // Otherwise the connection is disconnected both on success and when the
            // HttpResponseException above is thrown.
            if (response != null) {
                response.disconnect();
            }
        }
    }

    @Override
    public RequestResult<OAuth2Token> refreshAccessToken(
            Context context, HttpRequestFactory requestFactory,
            String authUrl,
            String clientId, String refreshToken) {
        throw new UnsupportedOperationException();
    }
}
