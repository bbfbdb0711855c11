/*
 * Checks a stored OAuth2 token on a worker thread and, when the provider rejects it, trades its
 * refresh token for a new one. The URI picks the provider API, and the default request factory
 * carries the calls. The outcome comes back as a ValidationResult that holds the token, any error,
 * and whether a refresh happened.
 */
package com.solnenix.jalvazo.client.oauth2;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import com.google.api.client.http.HttpRequestFactory;
import com.solnenix.jalvazo.client.ApiClientFactory;
import com.solnenix.jalvazo.client.NoContentException;
import com.solnenix.jalvazo.client.RequestResult;

import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

public abstract class OAuth2TokenValidator {

    @WorkerThread
    public static ValidationResult validateAndRefresh(
            final Context context, final Uri uri,
            final String clientId, final String clientSecret,
            @NonNull final OAuth2Token token) {
        // The result starts out holding the original token, so that token is what comes back when
        // validation passes, when no handler matches, or when an error stops the flow.
        final ValidationResult result = new ValidationResult();
        result.setToken(token);

        // If ApiClientFactory throws an exception, we will not continue.
        final HttpRequestFactory requestFactory;
        try {
            requestFactory = ApiClientFactory.getInstance(context).getDefaultRequestFactory();
        } catch (CertificateException e) {
            result.setError(e);
            return result;
        }

        // A URI with no known provider skips validation, and the token is returned unchecked.
        final OAuth2TokenApi handler = OAuth2HandlerFactory.getHandler(uri);
        if (handler != null) {
            final Exception error = handler.validateAccessToken(context, requestFactory, token);
            if (error != null) {
                final String refreshToken = token.getRefreshToken();
                // Without a refresh token, the validation error is reported as it is.
                if (TextUtils.isEmpty(refreshToken)) {
                    result.setError(error);
                    return result;
                }

                final RequestResult<OAuth2Token> refreshResult = handler.refreshAccessToken(
                        context, requestFactory, clientId, clientSecret, refreshToken);
                if (refreshResult.exception != null) {
                    result.setError(refreshResult.exception);
                    return result;
                }

                final OAuth2Token refreshedToken = refreshResult.result;
                // A result that has neither an exception nor a token is treated as an empty
                // response.
                if (refreshedToken == null) {
                    result.setError(new NoContentException());
                    return result;
                }

                // This is the only path that replaces the token and sets the refreshed flag.
                result.setToken(refreshedToken);
                result.setRefreshed(true);
            }
        }

        return result;
    }

    public static String reverseDomainName(final String name) {
        // Splitting on the quoted dot avoids the regex meaning of '.', so "a.b.c" yields "c.b.a".
        final List<String> segments = Arrays.asList(name.split(Pattern.quote(".")));
        Collections.reverse(segments);
        return TextUtils.join(".", segments);
    }

    /**
     * Mutable holder that validateAndRefresh fills in; the token is typed Object, so callers must
     * cast it.
     */
    public static final class ValidationResult {

        private Exception error;
        private Object token;
        private boolean refreshed;

        public Exception getError() {
            return error;
        }

        public Object getToken() {
            return token;
        }

        public boolean isRefreshed() {
            return refreshed;
        }

        public void setError(final Exception error) {
            this.error = error;
        }

        public void setToken(final Object token) {
            this.token = token;
        }

        public void setRefreshed(final boolean refreshed) {
            this.refreshed = refreshed;
        }

    }

}
