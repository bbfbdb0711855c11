/*
 * Talks to Google's OAuth2 endpoints through the given HttpRequestFactory. It can check an access
 * token against the token-info endpoint, revoke a token, or trade a refresh token for a new access
 * token. Validation and refresh go through RequestRunner and return failures as values, while
 * revocation builds its own GET request and throws IOException on failure. A refreshed token is
 * changed in place so that it keeps the refresh token that produced it and carries an absolute
 * expiry time.
 */
package com.solnenix.jalvazo.client.oauth2;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import androidx.collection.ArrayMap;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpResponseException;
import com.solnenix.jalvazo.client.NoContentException;
import com.solnenix.jalvazo.client.RequestResult;
import com.solnenix.jalvazo.client.RequestRunner;
import util.Checks;

import java.io.IOException;
import java.util.Map;

final class GoogleOAuth2TokenApi implements OAuth2TokenApi {

    /**
     * Each endpoint host comes from a system property when it is set, otherwise from the public
     * default; the property is read once, when the class loads.
     */
    private static final String TOKEN_INFO_URL = System.getProperty("jalvazo.googleapis.url", "https://www.googleapis.com") + "/oauth2/v3/tokeninfo";
    private static final String TOKEN_URL = System.getProperty("jalvazo.googleapis.url", "https://www.googleapis.com") + "/oauth2/v4/token";
    private static final String REVOKE_URL = System.getProperty("jalvazo.google.accounts.url", "https://accounts.google.com") + "/o/oauth2/revoke";

    @Nullable
    @Override
    public Exception validateAccessToken(final Context context, final HttpRequestFactory requestFactory, final OAuth2Token token) {
        final Uri uri = Uri.parse(TOKEN_INFO_URL).buildUpon().appendQueryParameter("access_token", token.getAccessToken()).build();
        final RequestResult<String> result = RequestRunner.newBuilder(context)
                .setRequestFactory(requestFactory).setMethod("GET")
                .setUrl(uri).build()
                .execute();
        if (result != null) {
            final Exception exception = result.exception;
            if (exception != null && exception instanceof HttpResponseException) {
                // Only a 400 response means the token is invalid and must be refreshed. Any other
                // error is ignored.
                final int returnCode = ((HttpResponseException)exception).getStatusCode();
                return returnCode == 400 ? exception : null;
            }
        }

        // Null covers both a token judged valid and an outcome that could not be decided, such as
        // a non-HTTP failure or a missing result.
        return null;
    }

    @Override
    public void revokeToken(final HttpRequestFactory requestFactory, final String clientId, final String clientSecret, final OAuth2Token token) throws IOException {
        // clientId and clientSecret are not used; the access token is passed as a url param.
        HttpResponse response = null;
        try {
            final Uri uri = Uri.parse(REVOKE_URL).buildUpon().appendQueryParameter("token", token.getAccessToken()).build();
            final HttpRequest request = requestFactory.buildGetRequest(new GenericUrl(uri.toString()));
            // The token is sent twice, once in the query string and once as a Bearer Authorization
            // header.
            request.getHeaders().setAuthorization("Bearer ".concat(token.getAccessToken()));
            response = request.execute();
            // A non-2xx status becomes an HttpResponseException, which is an IOException, so
            // callers see a failed revocation through the throws clause.
            if (!response.isSuccessStatusCode()) {
                throw new HttpResponseException(response);
            }
        } finally {
            // Disconnect runs after success and after a thrown error; response stays null if
            // building or executing the request threw first.
            if (response != null) {
                response.disconnect();
            }
        }
    }

    @NonNull
    @Override
    public RequestResult<OAuth2Token> refreshAccessToken(final Context context, final HttpRequestFactory requestFactory, final String clientId, final String clientSecret, final String refreshToken) {
        final Map<String, Object> formParams = new ArrayMap<>(4);
        formParams.put("client_id", clientId);
        formParams.put("client_secret", clientSecret);
        formParams.put("refresh_token", refreshToken);
        formParams.put("grant_type", "refresh_token");

        final RequestResult<OAuth2Token> result = Checks.requireNonNull(RequestRunner.newBuilder(context)
                .setRequestFactory(requestFactory)
                .setMethod("POST")
                .setUrl(TOKEN_URL)
                .setResultType(OAuth2Token.class)
                .setFormBody(formParams)
                .build()
                .execute());
        // Transport or HTTP failures come back as a result that holds only the exception.
        if (result.exception != null) {
            return new RequestResult<>(result.exception);
        }

        final OAuth2Token token = result.result;
        // A response without an access token counts as no content rather than success.
        if (token == null || TextUtils.isEmpty(token.getAccessToken())) {
            return new RequestResult<>(new NoContentException());
        }

        // The returned token is given the refresh token that was sent, so a later refresh can
        // reuse it.
        token.setRefreshToken(refreshToken);
        // The field arrives as seconds remaining and is rewritten as an absolute epoch second:
        // with the clock at 1,000,000,000,000 ms and 3600 in the response, it becomes
        // 1,000,003,600.
        Long expiresIn = token.getExpiresInAsUnixEpoch();
        if (expiresIn != null)
            token.setExpiresInAsUnixEpoch(System.currentTimeMillis() / 1000L + expiresIn);

        // The original result is returned; its token was changed in place above.
        return result;
    }
}
