/*
 * Holds the four strings of a stored login (OAuth token, token secret, user email, user id) so
 * they can be mapped to and from a JSON settings map through the Gson field names, and passed
 * between Android components as a Parcelable. The login fragment fills one through the setters
 * when it builds a credential setting, and rebuilds one from the widget's settings map to restore
 * a saved login. The parcel is written and read in one fixed field order, which must stay the same
 * on both sides.
 */
package com.solnenix.jalvazo.pelraro.config.appfigures;

import android.os.Parcel;
import android.os.Parcelable;

import com.solnenix.jalvazo.utils.gson.GsonSerializable;

import com.google.gson.annotations.SerializedName;

final class AppFiguresAuthSetting implements Parcelable, GsonSerializable {
    public static final String OAUTH_TOKEN = "oauth_token";
    public static final String OAUTH_TOKEN_SECRET = "oauth_token_secret";
    public static final String USER_EMAIL = "user_email";
    public static final String USER_ID = "user_id";

    @SerializedName(OAUTH_TOKEN)
    private String mOAuthToken;
    @SerializedName(OAUTH_TOKEN_SECRET)
    private String mOAuthTokenSecret;
    @SerializedName(USER_EMAIL)
    private String mUserEmail;
    @SerializedName(USER_ID)
    private String mUserId;


    /**
     * Field-less constructor used when the login fragment fills an instance through the setters.
     */
    protected AppFiguresAuthSetting() {

    }

    public String getOAuthToken() {
        return mOAuthToken;
    }


    public String getOAuthTokenSecret() {
        return mOAuthTokenSecret;
    }


    public String getUserEmail() {
        return mUserEmail;
    }


    public String getUserId() {
        return mUserId;
    }


    public void setOAuthToken(final String token) {
        mOAuthToken = token;
    }


    public void setOAuthTokenSecret(final String secret) {
        mOAuthTokenSecret = secret;
    }


    public void setUserEmail(final String email) {
        mUserEmail = email;
    }


    public void setUserId(final String id) {
        mUserId = id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // Write order is id, email, token, secret; the Parcel constructor reads in this same
        // order.
        dest.writeString(mUserId);
        dest.writeString(mUserEmail);
        dest.writeString(mOAuthToken);
        dest.writeString(mOAuthTokenSecret);
    }


    /**
     * Reads in the order writeToParcel wrote; since all four are strings, swapping one side would
     * silently swap values rather than fail.
     */
    protected AppFiguresAuthSetting(final Parcel in) {
        mUserId = in.readString();
        mUserEmail = in.readString();
        mOAuthToken = in.readString();
        mOAuthTokenSecret = in.readString();
    }


    /**
     * Android uses this CREATOR to rebuild instances and arrays from a Parcel.
     */
    public static final Creator<AppFiguresAuthSetting> CREATOR
            = new Creator<AppFiguresAuthSetting>() {
        @Override
        public AppFiguresAuthSetting createFromParcel(final Parcel source) {
            return new AppFiguresAuthSetting(source);
        }


        @Override
        public AppFiguresAuthSetting[] newArray(final int size) {
            return new AppFiguresAuthSetting[size];
        }
    };
}
