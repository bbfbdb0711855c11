/*
 * Carries the server's login answer. Gson fills it through the SerializedName keys, and it passes
 * between components as a Parcelable. There are no setters, so the fields come only from Gson or
 * from the Parcel constructor, which must read in the same order writeToParcel writes.
 */
package com.solnenix.jalvazo.model.web;

import com.google.gson.annotations.SerializedName;
import com.solnenix.jalvazo.utils.gson.GsonSerializable;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Answer to login and registration: a status ("OK" on success), a message, and the api key, user
 * id, user name and email confirmation state of the account.
 */
public final class LoginResponse implements Parcelable, GsonSerializable {
	public static final Creator<LoginResponse> CREATOR = new Creator<LoginResponse>() {
		@Override
		public LoginResponse createFromParcel(final Parcel in) {
			return new LoginResponse(in);
		}

		@Override
		public LoginResponse[] newArray(final int size) {
			return new LoginResponse[size];
		}
	};

	private static final String KEY_STATUS = "status";
	private static final String KEY_MESSAGE = "message";
	private static final String KEY_API_KEY = "api_key";
	private static final String KEY_USER_ID = "user_id";
	private static final String KEY_USER_NAME = "name";
	private static final String KEY_EMAIL_CONFIRMATION = "email_confirmation";

	@SerializedName(KEY_STATUS)
	private String status;

	@SerializedName(KEY_MESSAGE)
	private String message;

	@SerializedName(KEY_API_KEY)
	private String apiKey;

	@SerializedName(KEY_USER_ID)
	private String userId;

	@SerializedName(KEY_USER_NAME)
	private String userName;

	/**
	 * Boxed, so a missing key stays null instead of 0; getEmailConfirmation treats null as not
	 * confirmed.
	 */
	@SerializedName(KEY_EMAIL_CONFIRMATION)
	private Integer emailConfirmation;

	/**
	 * No-argument constructor for Gson, which then sets the fields by reflection; other code can't
	 * create an instance.
	 */
	private LoginResponse() {

	}

	private LoginResponse(final Parcel in) {
		status = in.readString();
		message = in.readString();
		apiKey = in.readString();
		userId = in.readString();
		userName = in.readString();
		// readValue pairs with writeValue, which records the value's type, so a null confirmation
		// survives the round trip.
		emailConfirmation = (Integer) in.readValue(Integer.class.getClassLoader());
	}

	public String getStatus() {
		return status;
	}

	public String getMessage() {
		return message;
	}

	public String getApiKey() {
		return apiKey;
	}

	public String getUserId() {
		return userId;
	}

	public String getUserName() {
		return userName;
	}

	/**
	 * As in UserInfo, only the value 1 counts as confirmed.
	 */
	public boolean getEmailConfirmation() {
		// For example, 1 gives true, while 0, 2 or a missing value give false.
		return emailConfirmation != null && emailConfirmation == 1;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		// Strings are written in the order the Parcel constructor reads them; writeString also
		// accepts null.
		dest.writeString(status);
		dest.writeString(message);
		dest.writeString(apiKey);
		dest.writeString(userId);
		dest.writeString(userName);
		dest.writeValue(emailConfirmation);
	}
}
