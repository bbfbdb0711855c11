/*
 * Holds one software update record (version, changelog and creation timestamp). Gson fills it from
 * the JSON keys named by the constants, and Android Parcels carry it between components. Parceling
 * writes and reads the three strings in one fixed order. getCreatedAtAsDate turns the timestamp
 * text into a Date and falls back to the current time when it cannot. equals and hashCode compare
 * all three fields null-safely.
 */
package com.solnenix.jalvazo.model.web;

import com.google.gson.annotations.SerializedName;
import com.solnenix.jalvazo.utils.gson.GsonSerializable;
import util.Logger;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class SoftwareUpdateInfo implements Parcelable, GsonSerializable {
	/**
	 * Each parcel is rebuilt through the private Parcel constructor, so that constructor's read
	 * order must match writeToParcel.
	 */
	public static final Creator<SoftwareUpdateInfo> CREATOR = new Creator<SoftwareUpdateInfo>() {
		@Override
		public SoftwareUpdateInfo createFromParcel(final Parcel in) {
			return new SoftwareUpdateInfo(in);
		}

		@Override
		public SoftwareUpdateInfo[] newArray(final int size) {
			return new SoftwareUpdateInfo[size];
		}
	};

	private static final String TAG = "SoftwareUpdateInfo";

	private static final String VERSION = "version";
	private static final String CHANGELOG = "changelog";
	private static final String CREATED_AT = "created_at";

	@SerializedName(VERSION)
	private String mVersion;

	@SerializedName(CHANGELOG)
	private String mChangelog;

	@SerializedName(CREATED_AT)
	private String mCreatedAt;

	private SoftwareUpdateInfo() {

	}

	/**
	 * Reads version, changelog and createdAt in exactly the order writeToParcel writes them;
	 * reordering either side shifts every value into the wrong field.
	 */
	private SoftwareUpdateInfo(final Parcel in) {
		mVersion = in.readString();
		mChangelog = in.readString();
		mCreatedAt = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeString(mVersion);
		dest.writeString(mChangelog);
		dest.writeString(mCreatedAt);
	}

	public String getChangelog() {
		return mChangelog;
	}

	public String getCreatedAt() {
		return mCreatedAt;
	}

	/**
	 * A null or empty timestamp and an unparsable one both yield the current time, so callers
	 * cannot tell a missing or bad value from a fresh one; only the parse failure is logged.
	 */
	public Date getCreatedAtAsDate() {
		Date res = null;
		if (TextUtils.isEmpty(mCreatedAt)) {
			res = new Date();
		} else {
			// A new formatter is built on each call because SimpleDateFormat is not thread-safe.
			// Locale.US keeps parsing independent of the device locale, and the trailing zone
			// field expects an offset written like -0800.
			final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZ", Locale.US);
			try {
				res = format.parse(mCreatedAt);
			} catch (final ParseException e) {
				res = new Date();
				Logger.logException(TAG, "Failed to parse mCreatedAt! Returning current date", e);
			}
		}

		return res;
	}

	public String getVersion() {
		return mVersion;
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		// The exact class match keeps equals symmetric, because no subclass instance is ever equal
		// to this type.
		if ((o == null) || (SoftwareUpdateInfo.class != o.getClass())) {
			return false;
		}

		final SoftwareUpdateInfo that = (SoftwareUpdateInfo)o;

		if (mChangelog != null ? !mChangelog.equals(that.mChangelog) : that.mChangelog != null) {
			return false;
		}
		if (mCreatedAt != null ? !mCreatedAt.equals(that.mCreatedAt) : that.mCreatedAt != null) {
			return false;
		}
		if (mVersion != null ? !mVersion.equals(that.mVersion) : that.mVersion != null) {
			return false;
		}

		return true;
	}

	@Override
	public int hashCode() {
		// Folds the three hashes with multiplier 31 and counts null as 0, so an instance whose
		// fields are all null hashes to 0.
		int result = mVersion != null ? mVersion.hashCode() : 0;
		result = 31 * result + (mChangelog != null ? mChangelog.hashCode() : 0);
		result = 31 * result + (mCreatedAt != null ? mCreatedAt.hashCode() : 0);
		return result;
	}

	@Override
	public String toString() {
		return "UpdateInfo{"
				+ "mVersion='"
				+ mVersion
				+ '\''
				+ ", mChangelog='"
				+ mChangelog
				+ '\''
				+ ", mCreatedAt='"
				+ mCreatedAt
				+ '\''
				+ '}';
	}
}
