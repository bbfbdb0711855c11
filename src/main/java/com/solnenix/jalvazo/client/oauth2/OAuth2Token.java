/*
 * Holds an OAuth2 token: an access token, a refresh token, a type and an expiry number. It can be
 * filled from JSON through the Gson field names, from the query of a URI, from explicit arguments
 * or from a Parcel. The expiry field stores whatever number it is given. The URI and JSON paths
 * keep the raw expires_in count, and the web view's token task later turns it into absolute
 * seconds through setExpiresInAsUnixEpoch.
 */
package com.solnenix.jalvazo.client.oauth2;

import util.Logger;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.solnenix.jalvazo.utils.gson.GsonSerializable;

public class OAuth2Token implements Parcelable, GsonSerializable {

    private static final String TAG = "OAuth2Token";

    @SerializedName("access_token")
    private String mAccessToken;

    @SerializedName("refresh_token")
    private String mRefreshToken;

    @SerializedName("token_type")
    private String mType;

    /**
     * Boxed so that an absent expiry stays null through Gson, the Parcel and equals.
     */
    @SerializedName("expires_in")
    private Long mExpiresInAsUnixEpoch;

    public static final Parcelable.Creator<OAuth2Token> CREATOR = new Parcelable.Creator<OAuth2Token>() {
        @Override
        public OAuth2Token createFromParcel(Parcel source) {
            return new OAuth2Token(source);
        }

        @Override
        public OAuth2Token[] newArray(int size) {
            return new OAuth2Token[size];
        }
    };

    /**
     * Query parameters that are absent leave their fields null. An empty or missing expires_in
     * falls back to expires. A value that is not a long is logged and left null: expires_in=3600
     * stores 3600, while expires_in=soon stores nothing.
     */
    protected OAuth2Token(Uri uri) {
        mAccessToken = uri.getQueryParameter("access_token");
        mRefreshToken = uri.getQueryParameter("refresh_token");
        mType = uri.getQueryParameter("token_type");
        String expiresIn = uri.getQueryParameter("expires_in");
        if (TextUtils.isEmpty(expiresIn)) {
            expiresIn = uri.getQueryParameter("expires");
        }
        if (!TextUtils.isEmpty(expiresIn)) {
            try {
                mExpiresInAsUnixEpoch = Long.parseLong(expiresIn);
            } catch (NumberFormatException e) {
                Logger.error(TAG, "OAuth2Token() failed to parse expiresIn: ", e);
            }
        }
    }

    public OAuth2Token() {
    }

    public OAuth2Token(String accessToken) {
        this(accessToken, null /* refreshToken */);
    }

    public OAuth2Token(String accessToken, String refreshToken) {
        this(accessToken, refreshToken, null /* type */);
    }

    public OAuth2Token(String accessToken, String refreshToken, String type) {
        this(accessToken, refreshToken, type, null /* expiresInAsUnixEpoch */);
    }

    public OAuth2Token(String accessToken, String refreshToken, String type, Long expiresInAsUnixEpoch) {
        mAccessToken = accessToken;
        mRefreshToken = refreshToken;
        mType = type;
        mExpiresInAsUnixEpoch = expiresInAsUnixEpoch;
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them: access token, refresh token,
     * expiry as a Serializable that may be null, then type. Changing one side without the other
     * shifts every later field.
     */
    protected OAuth2Token(Parcel source) {
        mAccessToken = source.readString();
        mRefreshToken = source.readString();
        mExpiresInAsUnixEpoch = (Long) source.readSerializable();
        mType = source.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mAccessToken);
        dest.writeString(mRefreshToken);
        dest.writeSerializable(mExpiresInAsUnixEpoch);
        dest.writeString(mType);
    }

    /**
     * Only checks for a non-null access token, so an empty string still counts as valid.
     */
    public Boolean isValid() {
        return mAccessToken != null;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public void setRefreshToken(String refreshToken) {
        mRefreshToken = refreshToken;
    }

    public String getRefreshToken() {
        return mRefreshToken;
    }

    public Long getExpiresInAsUnixEpoch() {
        return mExpiresInAsUnixEpoch;
    }

    public void setExpiresInAsUnixEpoch(Long expiresInAsUnixEpoch) {
        mExpiresInAsUnixEpoch = expiresInAsUnixEpoch;
    }

    public String getType() {
        return mType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass() means a subclass instance never equals a plain OAuth2Token. Only
        // the access token, refresh token and expiry are compared; the token type is left out.
        if (o == null || getClass() != o.getClass()) return false;

        OAuth2Token that = (OAuth2Token) o;

        if (mAccessToken != null ? !mAccessToken.equals(that.mAccessToken) : that.mAccessToken != null)
            return false;
        if (mRefreshToken != null ? !mRefreshToken.equals(that.mRefreshToken) : that.mRefreshToken != null)
            return false;
        if (mExpiresInAsUnixEpoch != null ? !mExpiresInAsUnixEpoch.equals(that.mExpiresInAsUnixEpoch) : that.mExpiresInAsUnixEpoch != null)
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, using 0 for each null, so equal
        // tokens hash alike.
        int result = mAccessToken != null ? mAccessToken.hashCode() : 0;
        result = 31 * result + (mRefreshToken != null ? mRefreshToken.hashCode() : 0);
        result = 31 * result + (mExpiresInAsUnixEpoch != null ? mExpiresInAsUnixEpoch.hashCode() : 0);
        return result;
    }
}
