/*
 * An immutable token and secret pair that can travel between components in a Parcel. The creator
 * reads the two strings back in the order writeToParcel writes them.
 */
package com.solnenix.jalvazo.client.oauth;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * OAuth 1.0a access token: the token and its secret, as returned by the access token exchange.
 */
public class OAuthToken implements Parcelable {

    public static final Parcelable.Creator<OAuthToken> CREATOR = new Parcelable.Creator<OAuthToken>() {
        @Override
        public OAuthToken createFromParcel(Parcel source) {
            // Java evaluates arguments left to right, so the first readString fills the token and
            // the second the secret, matching writeToParcel.
            return new OAuthToken(source.readString(), source.readString());
        }

        @Override
        public OAuthToken[] newArray(int size) {
            return new OAuthToken[size];
        }
    };

    private final String token;
    private final String tokenSecret;

    public OAuthToken(String token, String tokenSecret) {
        this.token = token;
        this.tokenSecret = tokenSecret;
    }

    public String getToken() {
        return token;
    }

    public String getTokenSecret() {
        return tokenSecret;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(token);
        dest.writeString(tokenSecret);
    }
}
