/*
 * Holds the Twitter access token, token secret, user id and user name that make up a stored login,
 * with Gson names given by the key constants. TwitterLoginPreferenceFragment fills one after login
 * and reads one back from the widget settings map. TwitterAuthPreference reads USER_NAME directly
 * from the same raw map. Equality and hashing use all four fields.
 */
package com.solnenix.jalvazo.pelraro.config.twitter;

import com.google.gson.annotations.SerializedName;
import com.solnenix.jalvazo.utils.gson.GsonSerializable;

final class TwitterAuthSetting implements GsonSerializable
{
    /**
     * These values are both the JSON names and the keys of the raw settings map. Changing one
     * stops already stored logins from being read back.
     */
    public static final String ACCESS_SECRET = "auth_token_secret";

    public static final String ACCESS_TOKEN = "auth_token";

    public static final String USER_ID = "user_id";

    public static final String USER_NAME = "user_name";

    @SerializedName(ACCESS_SECRET)
    private String mAccessSecret;

    @SerializedName(ACCESS_TOKEN)
    private String mAccessToken;

    @SerializedName(USER_ID)
    private String mUserId;

    @SerializedName(USER_NAME)
    private String mUserName;

    public TwitterAuthSetting()
    {
    }

    /**
     * Two settings are equal only if all four fields match, with null matching only null.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o) { return true; }
        if (o == null || getClass() != o.getClass()) { return false; }

        TwitterAuthSetting that = (TwitterAuthSetting) o;

        if (mAccessSecret != null ? !mAccessSecret.equals(that.mAccessSecret) : that.mAccessSecret != null)
        {
            return false;
        }
        if (mAccessToken != null ? !mAccessToken.equals(that.mAccessToken) : that.mAccessToken != null)
        {
            return false;
        }
        if (mUserId != null ? !mUserId.equals(that.mUserId) : that.mUserId != null) { return false; }
        if (mUserName != null ? !mUserName.equals(that.mUserName) : that.mUserName != null) { return false; }

        return true;
    }

    public String getAccessSecret()
    {
        return mAccessSecret;
    }

    public String getAccessToken()
    {
        return mAccessToken;
    }

    public String getUserId()
    {
        return mUserId;
    }

    public String getUserName()
    {
        return mUserName;
    }

    @Override
    public int hashCode()
    {
        // The hash uses the same four fields as equals, only in a different order, so equal
        // objects still hash alike. Null fields add 0, so a setting with every field null hashes
        // to 0.
        int result = mAccessSecret != null ? mAccessSecret.hashCode() : 0;
        result = 31 * result + (mAccessToken != null ? mAccessToken.hashCode() : 0);
        result = 31 * result + (mUserName != null ? mUserName.hashCode() : 0);
        result = 31 * result + (mUserId != null ? mUserId.hashCode() : 0);
        return result;
    }

    public void setAccessSecret(String accessSecret)
    {
        mAccessSecret = accessSecret;
    }

    public void setAccessToken(String accessToken)
    {
        mAccessToken = accessToken;
    }

    public void setUserId(String userId)
    {
        mUserId = userId;
    }

    public void setUserName(String userName)
    {
        mUserName = userName;
    }

    @Override
    public String toString()
    {
        return "TwitterAuthSetting{" +
                "mAccessSecret='" + mAccessSecret + '\'' +
                ", mAccessToken='" + mAccessToken + '\'' +
                ", mUserName='" + mUserName + '\'' +
                ", mUserId=" + mUserId +
                '}';
    }
}
