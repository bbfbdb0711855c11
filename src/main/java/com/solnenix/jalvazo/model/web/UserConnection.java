/*
 * Holds one connected service as Gson reads it from the server, with no setters, and moves it
 * between components as a Parcelable. The Parcel constructor reads id, title, description and
 * permissions in the order writeToParcel writes them.
 */
package com.solnenix.jalvazo.model.web;

import com.google.gson.annotations.SerializedName;
import com.solnenix.jalvazo.utils.gson.GsonSerializable;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * A service connected to the user's account, with the permissions granted to it.
 */
public final class UserConnection implements Parcelable, GsonSerializable {
	public static final Creator<UserConnection> CREATOR = new Creator<UserConnection>() {
		@Override
		public UserConnection createFromParcel(final Parcel in) {
			return new UserConnection(in);
		}

		@Override
		public UserConnection[] newArray(final int size) {
			return new UserConnection[size];
		}
	};

	private static final String KEY_ID = "id";
	private static final String KEY_TITLE = "title";
	private static final String KEY_DESCRIPTION = "description";
	private static final String KEY_PERMISSIONS = "permissions";

	@SerializedName(KEY_ID)
	private String id;

	@SerializedName(KEY_TITLE)
	private String title;

	@SerializedName(KEY_DESCRIPTION)
	private String description;

	@SerializedName(KEY_PERMISSIONS)
	private List<String> permissions;

	private UserConnection() {

	}

	private UserConnection(final Parcel in) {
		id = in.readString();
		title = in.readString();
		description = in.readString();
		// createStringArrayList pairs with writeStringList, so a null list written as null comes
		// back as null.
		permissions = in.createStringArrayList();
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * Returns the held list itself, so changes the caller makes show in this object.
	 */
	public List<String> getPermissions() {
		return permissions;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeString(id);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeStringList(permissions);
	}
}
