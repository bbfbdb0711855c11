/*
 * Holds an OAuth2 token response: access token, refresh token, token type and expiry. Gson maps it
 * through the standard field names, and it can be passed through a Parcel. Equality and hashing
 * cover all four fields with null-safe comparisons, so two settings with identical tokens and
 * expiry compare equal.
 */
package com.solnenix.jalvazo.pelraro.config.auth;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import com.solnenix.jalvazo.utils.gson.GsonSerializable;

public class OAuth2Setting implements Parcelable, GsonSerializable {

    /**
     * The constants serve both as the JSON names in the SerializedName annotations and as keys for
     * other code.
     */
    public static final String ACCESS_TOKEN = "access_token";
    public static final String REFRESH_TOKEN = "refresh_token";
    public static final String EXPIRES_IN = "expires_in";
    public static final String TOKEN_TYPE = "token_type";

    @SerializedName(ACCESS_TOKEN)
    private String mAccessToken;
    @SerializedName(REFRESH_TOKEN)
    private String mRefreshToken;
    @SerializedName(TOKEN_TYPE)
    private String mTokenType;
    /**
     * Boxed Long so an absent expires_in stays null rather than becoming 0.
     */
    @SerializedName(EXPIRES_IN)
    private Long mExpiresIn;

    /**
     * No-argument constructor so the object can be built empty and filled through the setters.
     */
    public OAuth2Setting() {
    }

    public void setAccessToken(String accessToken) {
        mAccessToken = accessToken;
    }

    public void setRefreshToken(String refreshToken) {
        mRefreshToken = refreshToken;
    }

    public void setTokenType(String tokenType) {
        mTokenType = tokenType;
    }

    public void setExpiresIn(Long expiresIn) {
        mExpiresIn = expiresIn;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public String getRefreshToken() {
        return mRefreshToken;
    }

    public String getTokenType() {
        return mTokenType;
    }

    public Long getExpiresIn() {
        return mExpiresIn;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses getClass rather than instanceof, so a subclass instance is never equal to a plain
        // OAuth2Setting.
        if (o == null || getClass() != o.getClass()) return false;

        OAuth2Setting setting = (OAuth2Setting) o;

        if (mAccessToken != null ? !mAccessToken.equals(setting.mAccessToken) : setting.mAccessToken != null)
            return false;
        if (mRefreshToken != null ? !mRefreshToken.equals(setting.mRefreshToken) : setting.mRefreshToken != null)
            return false;
        if (mTokenType != null ? !mTokenType.equals(setting.mTokenType) : setting.mTokenType != null)
            return false;
        return mExpiresIn != null ? mExpiresIn.equals(setting.mExpiresIn) : setting.mExpiresIn == null;

    }

    @Override
    public int hashCode() {
        // Example: with only mExpiresIn = 3600L set, the three string terms stay 0 and the result
        // is 31*0 + Long.hashCode(3600) = 3600.
        int result = mAccessToken != null ? mAccessToken.hashCode() : 0;
        result = 31 * result + (mRefreshToken != null ? mRefreshToken.hashCode() : 0);
        result = 31 * result + (mTokenType != null ? mTokenType.hashCode() : 0);
        result = 31 * result + (mExpiresIn != null ? mExpiresIn.hashCode() : 0);
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in OAuth2Setting(Parcel); reordering either
        // side shifts every field.
        dest.writeString(this.mAccessToken);
        dest.writeString(this.mRefreshToken);
        dest.writeString(this.mTokenType);
        // writeSerializable is used so a null expiry survives the round trip, which writeLong
        // could not represent.
        dest.writeSerializable(this.mExpiresIn);
    }

    protected OAuth2Setting(Parcel in) {
        this.mAccessToken = in.readString();
        this.mRefreshToken = in.readString();
        this.mTokenType = in.readString();
        this.mExpiresIn = (Long) in.readSerializable();
    }

    /**
     * Required by Parcelable to rebuild instances through the protected Parcel constructor.
     */
    public static final Parcelable.Creator<OAuth2Setting> CREATOR = new Parcelable.Creator<OAuth2Setting>() {
        @Override
        public OAuth2Setting createFromParcel(Parcel source) {
            return new OAuth2Setting(source);
        }

        @Override
        public OAuth2Setting[] newArray(int size) {
            return new OAuth2Setting[size];
        }
    };
}
