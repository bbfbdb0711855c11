/*
 * Holds everything needed to start one OAuth 2 authorization and carries it between components.
 * Values are set on the Builder, and build() copies them into final fields while folding the two
 * token flags into a new OAuth2Config. The Parcel constructor and writeToParcel use the same field
 * order. build() accepts missing values, so callers run checkForValidity as a separate step before
 * use. equals and hashCode cover every field, so two params that differ only in their current
 * token are not equal.
 */
package com.solnenix.jalvazo.client.oauth2;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Objects;

/**
 * Immutable parameters of one OAuth 2 authorization: endpoints, client credentials, scope and the
 * token request flags (kept in an {@link OAuth2Config}). Built with {@link #builder()}.
 */
public final class OAuth2Params implements Parcelable {
    /**
     * Delegates to the private Parcel constructor, so unparceling skips the Builder and its
     * defaults.
     */
    public static final Parcelable.Creator<OAuth2Params> CREATOR = new Parcelable.Creator<OAuth2Params>() {
        @Override
        public OAuth2Params createFromParcel(Parcel source) {
            return new OAuth2Params(source);
        }

        @Override
        public OAuth2Params[] newArray(int size) {
            return new OAuth2Params[size];
        }
    };

    private final String authorizationUrl;
    private final String accessTokenUrl;
    private final String redirectUri;
    private final String responseType;
    private final String scope;
    private final String clientId;
    private final String clientSecret;
    /**
     * Created fresh when built from the Builder, and read back as a whole when built from a
     * Parcel.
     */
    private final OAuth2Config config;
    /**
     * May be null. Unlike the other fields, it holds a token already obtained rather than a
     * setting.
     */
    private final OAuth2Token currentToken;

    private OAuth2Params(Builder builder) {
        authorizationUrl = builder.authorizationUrl;
        accessTokenUrl = builder.accessTokenUrl;
        redirectUri = builder.redirectUri;
        responseType = builder.responseType;
        scope = builder.scope;
        clientId = builder.clientId;
        clientSecret = builder.clientSecret;
        // The first two OAuth2Config arguments are always false and true; only the last two come
        // from the builder. They are passed as tokenInBody then tokenInHeader, the reverse of the
        // Builder's field order.
        config = new OAuth2Config(false, true, builder.tokenInBody, builder.tokenInHeader);
        currentToken = builder.currentToken;
    }

    /**
     * Each read consumes the next value in sequence, so a field added here must be added at the
     * same position in writeToParcel, or every later field shifts.
     */
    private OAuth2Params(Parcel in) {
        authorizationUrl = in.readString();
        accessTokenUrl = in.readString();
        redirectUri = in.readString();
        responseType = in.readString();
        scope = in.readString();
        clientId = in.readString();
        clientSecret = in.readString();
        // Both nested types are read through their own class loaders, so their classes resolve
        // when unparceled.
        config = in.readParcelable(OAuth2Config.class.getClassLoader());
        currentToken = in.readParcelable(OAuth2Token.class.getClassLoader());
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getAuthorizationUrl() {
        return authorizationUrl;
    }

    public String getAccessTokenUrl() {
        return accessTokenUrl;
    }

    public String getRedirectUri() {
        return redirectUri;
    }

    public String getResponseType() {
        return responseType;
    }

    public String getScope() {
        return scope;
    }

    public String getClientId() {
        return clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public OAuth2Config getConfig() {
        return config;
    }

    /** Whether the client credentials go into the token request's Authorization header. */
    public boolean getTokenHeader() {
        // The value is read from the config built in the constructor; there is no separate field
        // for it.
        return config.getSendAccessTokenReqAuthInHeader();
    }

    public OAuth2Token getCurrentToken() {
        return currentToken;
    }

    /**
     * Throws IllegalStateException when a value the authorization request needs is missing: the
     * authorization url, redirect uri, response type, scope and client id, and for the "code" flow
     * also the access token url.
     */
    public void checkForValidity() {
        // The checks run in this order and the first missing value throws, so the message names
        // only that one. For example, with both scope and clientId empty, the error reports scope.
        requireValue(authorizationUrl, "authorizationUrl");
        requireValue(redirectUri, "redirectUri");
        requireValue(responseType, "responseType");
        requireValue(scope, "scope");
        requireValue(clientId, "clientId");
        // Only the "code" response type needs a token url; other response types pass without one.
        if ("code".equals(responseType)) {
            requireValue(accessTokenUrl, "accessTokenUrl");
        }
    }

    private static void requireValue(String value, String name) {
        // Null and the empty string both count as missing, but a string of spaces passes.
        if (TextUtils.isEmpty(value)) {
            throw new IllegalStateException("OAuth2Params: " + name + " is not set");
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // instanceof is enough here because the class is final, so no subclass can break symmetry.
        if (!(o instanceof OAuth2Params)) return false;
        OAuth2Params that = (OAuth2Params) o;
        return Objects.equals(authorizationUrl, that.authorizationUrl)
                && Objects.equals(accessTokenUrl, that.accessTokenUrl)
                && Objects.equals(redirectUri, that.redirectUri)
                && Objects.equals(responseType, that.responseType)
                && Objects.equals(scope, that.scope)
                && Objects.equals(clientId, that.clientId)
                && Objects.equals(clientSecret, that.clientSecret)
                && Objects.equals(config, that.config)
                && Objects.equals(currentToken, that.currentToken);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, so equal params give the same hash.
        return Objects.hash(authorizationUrl, accessTokenUrl, redirectUri, responseType, scope, clientId,
                clientSecret, config, currentToken);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Same order as the Parcel constructor reads.
        dest.writeString(authorizationUrl);
        dest.writeString(accessTokenUrl);
        dest.writeString(redirectUri);
        dest.writeString(responseType);
        dest.writeString(scope);
        dest.writeString(clientId);
        dest.writeString(clientSecret);
        dest.writeParcelable(config, flags);
        dest.writeParcelable(currentToken, flags);
    }

    public static final class Builder {
        private String authorizationUrl;
        private String accessTokenUrl;
        private String redirectUri;
        private String responseType;
        private String scope;
        private String clientId;
        private String clientSecret;
        /**
         * Defaults are header off and body on; build() copies whatever the setters leave.
         */
        private boolean tokenInHeader;
        private boolean tokenInBody = true;
        private OAuth2Token currentToken;

        public Builder authorizationUrl(String authorizationUrl) {
            this.authorizationUrl = authorizationUrl;
            return this;
        }

        public Builder accessTokenUrl(String accessTokenUrl) {
            this.accessTokenUrl = accessTokenUrl;
            return this;
        }

        public Builder redirectUri(String redirectUri) {
            this.redirectUri = redirectUri;
            return this;
        }

        public Builder responseType(String responseType) {
            this.responseType = responseType;
            return this;
        }

        public Builder scope(String scope) {
            this.scope = scope;
            return this;
        }

        public Builder clientId(String clientId) {
            this.clientId = clientId;
            return this;
        }

        public Builder clientSecret(String clientSecret) {
            this.clientSecret = clientSecret;
            return this;
        }

        /** A null flag (absent from the widget schema) keeps the default. */
        public Builder tokenInHeader(Boolean tokenInHeader) {
            // Passing false is a real value and overrides the default.
            if (tokenInHeader != null) this.tokenInHeader = tokenInHeader;
            return this;
        }

        public Builder tokenInBody(Boolean tokenInBody) {
            // Same rule as tokenInHeader: null keeps the default of true, and false turns it off.
            if (tokenInBody != null) this.tokenInBody = tokenInBody;
            return this;
        }

        /** A token already obtained for these params; login screens show it as present. */
        public Builder currentToken(OAuth2Token currentToken) {
            this.currentToken = currentToken;
            return this;
        }

        /**
         * No validation happens here; call checkForValidity on the result. Setter calls made after
         * build() do not change params that were already built.
         */
        public OAuth2Params build() {
            return new OAuth2Params(this);
        }
    }
}
