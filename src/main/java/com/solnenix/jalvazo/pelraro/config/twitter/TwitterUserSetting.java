/*
 * Stores a Twitter user's name, screen name and id for Gson serialization, with the key constants
 * as JSON names. Equality and hashing use only the user id. Two settings with the same id but
 * different names or screen names are therefore equal and hash alike, and two settings that both
 * have a null id are equal. The public no-argument constructor leaves every field null until the
 * setters or deserialization fill them.
 */
package com.solnenix.jalvazo.pelraro.config.twitter;

import com.google.gson.annotations.SerializedName;
import com.solnenix.jalvazo.utils.gson.GsonSerializable;

public final class TwitterUserSetting implements GsonSerializable
{
    static final String NAME = "name";

    static final String SCREEN_NAME = "screen_name";

    static final String USER_ID = "user_id";

    @SerializedName(NAME)
    private String mName;

    @SerializedName(SCREEN_NAME)
    private String mScreenName;

    @SerializedName(USER_ID)
    private String mUserId;

    public TwitterUserSetting()
    {
        // Empty for GsonSerializable
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) { return true; }
        if (o == null || getClass() != o.getClass()) { return false; }

        TwitterUserSetting that = (TwitterUserSetting)o;

        // Only the id is compared; name and screen name do not affect equality.
        if (mUserId != null ? !mUserId.equals(that.mUserId) : that.mUserId != null)
        {
            return false;
        }

        return true;
    }

    public String getName()
    {
        return mName;
    }

    public String getScreenName()
    {
        return mScreenName;
    }

    public String getUserId()
    {
        return mUserId;
    }

    @Override
    public int hashCode()
    {
        // Hashing uses the id alone, matching equals; a null id hashes to 0.
        return mUserId != null ? mUserId.hashCode() : 0;
    }

    public void setName(String name)
    {
        mName = name;
    }

    public void setScreenName(String screenName)
    {
        mScreenName = screenName;
    }

    public void setUserId(String userId)
    {
        mUserId = userId;
    }

    @Override
    public String toString()
    {
        return "TwitterUserSetting{" +
                "mUserId=" + mUserId +
                ", mName='" + mName + '\'' +
                ", mScreenName='" + mScreenName + '\'' +
                '}';
    }
}
