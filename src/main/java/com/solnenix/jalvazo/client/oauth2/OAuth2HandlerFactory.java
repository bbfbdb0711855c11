/*
 * Maps an authorization URI to the token API that serves it, by matching its authority and path
 * against fixed Google and GitHub URIs.
 */
package com.solnenix.jalvazo.client.oauth2;

import android.content.UriMatcher;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import oauth.GithubOAuth;
import oauth.GoogleOAuth;

public abstract class OAuth2HandlerFactory {

    @Nullable
    public static OAuth2TokenApi getHandler(final Uri uri) {
        // Match the given URI against the known OAuth authorization URIs.
        final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        final Uri GOOGLE_AUTH_URI = GoogleOAuth.AUTH_URI;
        // Paths are registered without their leading slash; codes 1 and 2 both select the Google
        // implementation.
        matcher.addURI(GOOGLE_AUTH_URI.getAuthority(), trimLeadingSlash(GOOGLE_AUTH_URI.getPath()), 1);
        final Uri GOOGLE_AUTH_V2_URI = GoogleOAuth.AUTH_V2_URI;
        matcher.addURI(GOOGLE_AUTH_V2_URI.getAuthority(), trimLeadingSlash(GOOGLE_AUTH_V2_URI.getPath()), 2);
        final Uri GITHUB_AUTH_URI = GithubOAuth.AUTH_URI;
        matcher.addURI(GITHUB_AUTH_URI.getAuthority(), trimLeadingSlash(GITHUB_AUTH_URI.getPath()), 3);

        switch (matcher.match(uri)) {
        case 1:
        case 2:
            return new GoogleOAuth2TokenApi();
        case 3:
            return new GitHubTokenRevoker();
        }
        // An unmatched URI gives null, which the validator treats as nothing to check.
        return null;
    }

    private static String trimLeadingSlash(@Nullable final String string) {
        // Null or empty input gives null; "/a/b" becomes "a/b", and "a/b" is returned unchanged.
        return TextUtils.isEmpty(string) ? null : string.charAt(0) == '/'
                ? string.substring(1) : string;
    }

}
