/*
 * Stores Facebook OAuth2 credentials, adding a user name and an expiry text to the base
 * OAuth2Setting, and carries them through Gson field names and Parcels. The expiry is kept as a
 * string in a fixed pattern with the US locale. The Date accessors format or parse it on each
 * call, each time with a new SimpleDateFormat.
 */
package com.solnenix.jalvazo.pelraro.config.facebook;

import util.Logger;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.solnenix.jalvazo.pelraro.config.auth.OAuth2Setting;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class FacebookOAuth2Setting extends OAuth2Setting {

	public static final String USER = "user";
	public static final String ACCESS_TOKEN_EXPIRES = "access_token_expires";
	public static final Parcelable.Creator<FacebookOAuth2Setting>
			CREATOR = new Parcelable.Creator<FacebookOAuth2Setting>() {

		@Override
		public FacebookOAuth2Setting createFromParcel(final Parcel source) {
			return new FacebookOAuth2Setting(source);
		}

		@Override
		public FacebookOAuth2Setting[] newArray(final int size) {
			return new FacebookOAuth2Setting[size];
		}
	};
	private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
	private static final String TAG = "FacebookAuthSetting";
	@com.google.gson.annotations.SerializedName(USER)
	private String mUser;
	// Written under the field name, as stored settings hold it; the declared key is read as well.
	@com.google.gson.annotations.SerializedName(value = "mAccessTokenExpires", alternate = ACCESS_TOKEN_EXPIRES)
	private String mAccessTokenExpires;

	public FacebookOAuth2Setting() {
		super();
	}

	public String getAccessTokenExpires() {
		return mAccessTokenExpires;
	}

	public Date getAccessTokenExpiresAsDate() {
		// Returns null when the text is missing or does not match DATE_FORMAT, logging the parse
		// failure.
		if (TextUtils.isEmpty(mAccessTokenExpires)) {
			return null;
		}

		// The pattern ends in a literal Z and no time zone is set, so parsing and formatting use
		// the device's default zone.
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.US);
		try {
			return sdf.parse(mAccessTokenExpires);
		} catch (ParseException e) {
			Logger.logException(TAG, e);
			return null;
		}
	}

	public String getUser() {
		return mUser;
	}

	/**
	 * True whenever no access token is stored, whatever the other fields hold.
	 */
	public boolean isEmpty() {
		return TextUtils.isEmpty(getAccessToken());
	}

	public void setAccessTokenExpires(String accessTokenExpires) {
		mAccessTokenExpires = accessTokenExpires;
	}

	public void setAccessTokenExpiresAsDate(Date date) {
		SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
		mAccessTokenExpires = format.format(date);
	}

	public void setUser(String user) {
		mUser = user;
	}

	@Override
	public String toString() {
		return "FacebookOAuth2Setting{" +
				"mUser='" + mUser + '\'' +
				'}';
	}

	/**
	 * Fields are written after the base ones, expiry then user, and the Parcel constructor must
	 * read them back in that same order.
	 */
	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(mAccessTokenExpires);
		dest.writeString(mUser);
	}

	protected FacebookOAuth2Setting(final Parcel source) {
		super(source);
		mAccessTokenExpires = source.readString();
		mUser = source.readString();
	}
}
