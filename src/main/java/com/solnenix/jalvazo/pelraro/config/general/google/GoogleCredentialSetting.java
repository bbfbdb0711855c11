/*
 * Holds stored Google credentials with the JSON keys given by the SerializedName annotations, so a
 * settings map read through GsonSerializableUtils fills the fields by those keys. Email, access
 * token and refresh token are written by the credentials fragment; token type and expiry are only
 * carried through. Equality and hash code cover all five fields, and any field may be null.
 */
package com.solnenix.jalvazo.pelraro.config.general.google;

import com.solnenix.jalvazo.utils.gson.GsonSerializable;

import com.google.gson.annotations.SerializedName;

public class GoogleCredentialSetting implements GsonSerializable
{
	/**
	 * Public key names, so other code can address the same JSON fields that this class serializes.
	 */
	public static final String EMAIL = "email";
	public static final String ACCESS_TOKEN = "access_token";
	public static final String REFRESH_TOKEN = "refresh_token";

	/**
	 * These two keys are used only by the annotations below.
	 */
	private static final String TOKEN_TYPE = "token_type";
	private static final String EXPIRES_IN = "expires_in";

	@SerializedName(EMAIL)
	private String mEmail;

	@SerializedName(ACCESS_TOKEN)
	private String mAccessToken;

	@SerializedName(REFRESH_TOKEN)
	private String mRefreshToken;

	@SerializedName(TOKEN_TYPE)
	private String mTokenType;

	/**
	 * Boxed Long, so a missing expires_in stays null rather than becoming zero.
	 */
	@SerializedName(EXPIRES_IN)
	private Long mExpiresIn;

	public String getAccessToken()
	{
		return mAccessToken;
	}

	public String getEmail()
	{
		return mEmail;
	}

	public Long getExpiresIn()
	{
		return mExpiresIn;
	}

	public String getRefreshToken()
	{
		return mRefreshToken;
	}

	public String getTokenType()
	{
		return mTokenType;
	}

	public void setAccessToken(final String accessToken)
	{
		mAccessToken = accessToken;
	}

	public void setEmail(final String email)
	{
		mEmail = email;
	}

	public void setExpiresIn(final Long expiresIn)
	{
		mExpiresIn = expiresIn;
	}

	public void setRefreshToken(final String refreshToken)
	{
		mRefreshToken = refreshToken;
	}

	public void setTokenType(final String tokenType)
	{
		mTokenType = tokenType;
	}

	/**
	 * Compares all five fields, treating two nulls as equal. Only instances of exactly the same
	 * class can be equal, so a subclass instance never equals a GoogleCredentialSetting.
	 */
	@Override
	public boolean equals(final Object o)
	{
		if (this == o)
		{
			return true;
		}
		if (o == null || getClass() != o.getClass())
		{
			return false;
		}

		final GoogleCredentialSetting that = (GoogleCredentialSetting) o;

		if (mEmail != null ? !mEmail.equals(that.mEmail) : that.mEmail != null)
		{
			return false;
		}
		if (mAccessToken != null ? !mAccessToken.equals(that.mAccessToken) : that.mAccessToken != null)
		{
			return false;
		}
		if (mRefreshToken != null ? !mRefreshToken.equals(that.mRefreshToken) : that.mRefreshToken != null)
		{
			return false;
		}
		if (mTokenType != null ? !mTokenType.equals(that.mTokenType) : that.mTokenType != null)
		{
			return false;
		}
		return mExpiresIn != null ? mExpiresIn.equals(that.mExpiresIn) : that.mExpiresIn == null;

	}

	@Override
	public int hashCode()
	{
		// Combines the same five fields with the usual multiplier of 31, with null counting as 0.
		// For example, all fields null gives 0. Objects that are equal therefore always get equal
		// hashes.
		int result = mEmail != null ? mEmail.hashCode() : 0;
		result = 31 * result + (mAccessToken != null ? mAccessToken.hashCode() : 0);
		result = 31 * result + (mRefreshToken != null ? mRefreshToken.hashCode() : 0);
		result = 31 * result + (mTokenType != null ? mTokenType.hashCode() : 0);
		result = 31 * result + (mExpiresIn != null ? mExpiresIn.hashCode() : 0);
		return result;
	}

	@Override
	public String toString()
	{
		// Prints every field, including both tokens, as it stands.
		return "GoogleCredentialSetting{" +
				"mEmail='" + mEmail + '\'' +
				", mAccessToken='" + mAccessToken + '\'' +
				", mRefreshToken='" + mRefreshToken + '\'' +
				", mTokenType='" + mTokenType + '\'' +
				", mExpiresIn='" + mExpiresIn + '\'' +
				'}';
	}
}
