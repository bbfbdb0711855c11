/*
 * Describes one device record: remote id, serial number, name, internal IP, SSID and relation. The
 * public key constants map these fields to JSON for Gson, and other code can read the constants
 * too. An instance is built empty, from all six values, or from a Parcel. The Parcel constructor
 * reads the six strings in the same order that writeToParcel writes them. equals and hashCode use
 * all six fields null-safely, so two records match only when every field matches.
 */
package com.solnenix.jalvazo.model.web;

import com.google.gson.annotations.SerializedName;
import com.solnenix.jalvazo.utils.gson.GsonSerializable;

import android.os.Parcel;
import android.os.Parcelable;

public final class WebDevice implements Parcelable, GsonSerializable {
	public static final Creator<WebDevice> CREATOR = new Creator<WebDevice>() {
		@Override
		public WebDevice createFromParcel(final Parcel in) {
			return new WebDevice(in);
		}

		@Override
		public WebDevice[] newArray(final int size) {
			return new WebDevice[size];
		}
	};

	/**
	 * Public, so the same JSON key names can be used outside this class.
	 */
	public static final String KEY_REMOTE_ID = "id";
	public static final String KEY_SN = "sn";
	public static final String KEY_NAME = "name";
	public static final String KEY_INTERNAL_IP = "internal_ip";
	public static final String KEY_SSID = "ssid";
	public static final String KEY_RELATION = "relation";

	@SerializedName(KEY_REMOTE_ID)
	private String mRemoteId;

	@SerializedName(KEY_SN)
	private String mSN;

	@SerializedName(KEY_NAME)
	private String mName;

	@SerializedName(KEY_INTERNAL_IP)
	private String mInternalIp;

	@SerializedName(KEY_SSID)
	private String mSSID;

	@SerializedName(KEY_RELATION)
	private String mRelation;

	/**
	 * Leaves every field null; Gson-style reflection or later code must fill it.
	 */
	public WebDevice() {

	}

	/**
	 * Stores each argument as given; nothing is checked, and null is accepted for any field.
	 */
	public WebDevice(
			final String remoteId,
			final String SN,
			final String name,
			final String internalIp,
			final String SSID,
			final String relation) {
		mRemoteId = remoteId;
		mSN = SN;
		mName = name;
		mInternalIp = internalIp;
		mSSID = SSID;
		mRelation = relation;
	}

	/**
	 * Order must match writeToParcel exactly: remote id, serial number, name, internal IP, SSID,
	 * relation.
	 */
	private WebDevice(final Parcel in) {
		mRemoteId = in.readString();
		mSN = in.readString();
		mName = in.readString();
		mInternalIp = in.readString();
		mSSID = in.readString();
		mRelation = in.readString();
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		// The exact class check keeps equals symmetric between this final class and any other
		// object.
		if ((o == null) || (WebDevice.class != o.getClass())) {
			return false;
		}

		final WebDevice webDevice = (WebDevice)o;

		if (mRemoteId != null ? !mRemoteId.equals(webDevice.mRemoteId) : webDevice.mRemoteId != null) {
			return false;
		}
		if (mSN != null ? !mSN.equals(webDevice.mSN) : webDevice.mSN != null) {
			return false;
		}
		if (mName != null ? !mName.equals(webDevice.mName) : webDevice.mName != null) {
			return false;
		}
		if (mInternalIp != null ? !mInternalIp.equals(webDevice.mInternalIp) : webDevice.mInternalIp != null) {
			return false;
		}
		if (mSSID != null ? !mSSID.equals(webDevice.mSSID) : webDevice.mSSID != null) {
			return false;
		}
		return mRelation != null ? mRelation.equals(webDevice.mRelation) : webDevice.mRelation == null;
	}

	@Override
	public int hashCode() {
		// Folds the six hashes with multiplier 31, with null counted as 0. If only the remote id
		// is set, with hash h, the result is h * 31^5, because each later step multiplies by 31.
		int result = mRemoteId != null ? mRemoteId.hashCode() : 0;
		result = 31 * result + (mSN != null ? mSN.hashCode() : 0);
		result = 31 * result + (mName != null ? mName.hashCode() : 0);
		result = 31 * result + (mInternalIp != null ? mInternalIp.hashCode() : 0);
		result = 31 * result + (mSSID != null ? mSSID.hashCode() : 0);
		result = 31 * result + (mRelation != null ? mRelation.hashCode() : 0);
		return result;
	}

	@Override
	public String toString() {
		return "StoreDevice{"
				+ "mRemoteId="
				+ mRemoteId
				+ ", mSN='"
				+ mSN
				+ '\''
				+ ", mName='"
				+ mName
				+ '\''
				+ ", mInternalIp='"
				+ mInternalIp
				+ '\''
				+ ", mSSID='"
				+ mSSID
				+ '\''
				+ ", mRelation='"
				+ mRelation
				+ '\''
				+ '}';
	}

	public String getInternalIp() {
		return mInternalIp;
	}

	public String getName() {
		return mName;
	}

	public String getRelation() {
		return mRelation;
	}

	public String getRemoteId() {
		return mRemoteId;
	}

	public String getSSID() {
		return mSSID;
	}

	/**
	 * Exposes the sn field under a longer name.
	 */
	public String getSerialNumber() {
		return mSN;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeString(mRemoteId);
		dest.writeString(mSN);
		dest.writeString(mName);
		dest.writeString(mInternalIp);
		dest.writeString(mSSID);
		dest.writeString(mRelation);
	}
}
