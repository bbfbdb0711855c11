/*
 * Turns an account into HTTP basic credentials. addAuthorization feeds the user name from
 * buildUserName and the api key into the request's basic authentication header, sending null
 * fields as empty strings.
 */
package com.solnenix.jalvazo.client;

import android.text.TextUtils;

import com.google.api.client.http.HttpRequest;
import com.solnenix.jalvazo.model.local.AccountVO;

/**
 * Builds the credentials an account sends: HTTP basic authentication with a user name taken from
 * the account and the account's api key as password.
 */
public final class AuthorizationHeaders {

    private AuthorizationHeaders() {
    }

    /**
     * The account's remote id when useRemoteId is set and the id is known, else its login. Never
     * null: an account without either gives "".
     */
    public static String buildUserName(final AccountVO account, final boolean useRemoteId) {
        // When useRemoteId is false, or the remote id is null or empty, the login is used. For
        // example, remoteId "" and login "user1" give "user1".
        if (useRemoteId && !TextUtils.isEmpty(account.remoteId)) {
            return account.remoteId;
        }
        return account.login != null ? account.login : "";
    }

    /**
     * Sets the Authorization header of the request to basic credentials of the account.
     */
    public static void addAuthorization(final HttpRequest request, final AccountVO account) {
        // Always prefers the remote id and falls back to the login. A null api key becomes an
        // empty password instead of throwing.
        request.getHeaders().setBasicAuthentication(buildUserName(account, true),
                account.apiKey != null ? account.apiKey : "");
    }
}
