/*
 * Holds an account profile that Gson reads from JSON (email, name, subscription flags, email
 * confirmation, pending new email and the has_private_apps flag) and that Android Parcels carry.
 * The nested Subscription stores two flags as 0/1 integers and exposes them as Booleans that may
 * be null. Parceling puts a marker byte before each nullable number or Boolean so that null
 * survives the round trip. The read constructor must mirror writeToParcel field by field. equals
 * and hashCode cover every field, including the nested Subscription.
 */
package com.solnenix.jalvazo.model.web;

import com.google.gson.annotations.SerializedName;
import com.solnenix.jalvazo.utils.gson.GsonSerializable;

import android.os.Parcel;
import android.os.Parcelable;

public final class UserInfo implements Parcelable, GsonSerializable {
	public static final Creator<UserInfo> CREATOR = new Creator<UserInfo>() {
		@Override
		public UserInfo createFromParcel(final Parcel in) {
			return new UserInfo(in);
		}

		@Override
		public UserInfo[] newArray(final int size) {
			return new UserInfo[size];
		}
	};

	private static final String KEY_EMAIL = "email";
	private static final String KEY_NAME = "name";
	private static final String KEY_SUBSCRIPTIONS = "subscriptions";
	private static final String KEY_EMAIL_CONFIRMATION = "email_confirmation";
	private static final String KEY_NEW_EMAIL = "new_email";
	private static final String KEY_HAS_PRIVATE_APPS = "has_private_apps";

	@SerializedName(KEY_EMAIL)
	private String mEmail;

	@SerializedName(KEY_NAME)
	private String mName;

	@SerializedName(KEY_SUBSCRIPTIONS)
	private Subscription mSubscriptions;

	/**
	 * Kept as an Integer so an absent JSON value stays null; getEmailConfirmation reduces it to a
	 * plain boolean.
	 */
	@SerializedName(KEY_EMAIL_CONFIRMATION)
	private Integer mEmailConfirmation;

	@SerializedName(KEY_NEW_EMAIL)
	private String mNewEmail;

	/**
	 * Filled from the has_private_apps key; it is tri-state, and null means the key was absent.
	 */
	@SerializedName(KEY_HAS_PRIVATE_APPS)
	private Boolean mHasTortaRix;

	/**
	 * Package-private no-arg constructor; every field stays null until reflection fills it.
	 */
	UserInfo() {

	}

	/**
	 * Read order: email, name, subscription, a presence byte plus int for confirmation, new email,
	 * then one tri-state byte for the private-apps flag.
	 */
	protected UserInfo(final Parcel in) {
		mEmail = in.readString();
		mName = in.readString();
		mSubscriptions = in.readParcelable(Subscription.class.getClassLoader());
		// A 0 byte means writeToParcel saw null, and no int follows it.
		if (in.readByte() == 0) {
			mEmailConfirmation = null;
		} else {
			mEmailConfirmation = in.readInt();
		}
		mNewEmail = in.readString();
		byte tmp = in.readByte();
		// Decodes the writer's byte: 0 gives null, 1 gives true, and any other value (the writer
		// uses 2) gives false.
		mHasTortaRix = (tmp == 0) ? null : (tmp == 1);
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if ((o == null) || (UserInfo.class != o.getClass())) {
			return false;
		}

		final UserInfo userInfo = (UserInfo)o;

		if (mEmail != null ? !mEmail.equals(userInfo.mEmail) : userInfo.mEmail != null) {
			return false;
		}
		if (mName != null ? !mName.equals(userInfo.mName) : userInfo.mName != null) {
			return false;
		}
		if (mSubscriptions != null ? !mSubscriptions.equals(userInfo.mSubscriptions) : userInfo.mSubscriptions != null) {
			return false;
		}
		if (mEmailConfirmation != null ? !mEmailConfirmation.equals(userInfo.mEmailConfirmation) : userInfo.mEmailConfirmation != null) {
			return false;
		}
		if (mNewEmail != null ? !mNewEmail.equals(userInfo.mNewEmail) : userInfo.mNewEmail != null) {
			return false;
		}
		return mHasTortaRix != null ? mHasTortaRix.equals(userInfo.mHasTortaRix) : userInfo.mHasTortaRix == null;
	}

	@Override
	public int hashCode() {
		int result = mEmail != null ? mEmail.hashCode() : 0;
		result = 31 * result + (mName != null ? mName.hashCode() : 0);
		result = 31 * result + (mSubscriptions != null ? mSubscriptions.hashCode() : 0);
		result = 31 * result + (mEmailConfirmation != null ? mEmailConfirmation.hashCode() : 0);
		result = 31 * result + (mNewEmail != null ? mNewEmail.hashCode() : 0);
		result = 31 * result + (mHasTortaRix != null ? mHasTortaRix.hashCode() : 0);
		return result;
	}

	@Override
	public String toString() {
		return "UserInfo{"
				+ "mEmail='"
				+ mEmail
				+ '\''
				+ ", mName='"
				+ mName
				+ '\''
				+ ", mSubscriptions="
				+ mSubscriptions
				+ ", mEmailConfirmation="
				+ mEmailConfirmation
				+ ", mNewEmail='"
				+ mNewEmail
				+ '\''
				+ ", mHasTortaRix="
				+ mHasTortaRix
				+ '}';
	}

	public String getEmail() {
		return mEmail;
	}

	/**
	 * Only exactly 1 counts as confirmed: null gives false, 0 gives false and 2 gives false.
	 */
	public boolean getEmailConfirmation() {
		return mEmailConfirmation != null && mEmailConfirmation == 1;
	}

	public String getName() {
		return mName;
	}

	public String getNewEmail() {
		return mNewEmail;
	}

	public Subscription getSubscriptions() {
		return mSubscriptions;
	}

	/**
	 * May return null; unboxing that result into a boolean throws NullPointerException.
	 */
	public Boolean hasTortaRix() {
		return mHasTortaRix;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeString(mEmail);
		dest.writeString(mName);
		// writeParcelable records the class name before the contents and accepts null, which the
		// read side returns as null.
		dest.writeParcelable(mSubscriptions, flags);
		if (mEmailConfirmation == null) {
			dest.writeByte((byte)0);
		} else {
			dest.writeByte((byte)1);
			dest.writeInt(mEmailConfirmation);
		}
		dest.writeString(mNewEmail);
		// Packs three states into one byte. false is stored as 2 because 0 already marks null.
		dest.writeByte((byte)(mHasTortaRix == null ? 0 : (mHasTortaRix ? 1 : 2)));
	}

	/**
	 * Newsletter and promotion opt-ins, stored as integers where 1 means subscribed, with null
	 * kept when the JSON omits a key.
	 */
	public static class Subscription implements Parcelable, GsonSerializable {
		public static final Creator<Subscription> CREATOR = new Creator<Subscription>() {
			@Override
			public Subscription createFromParcel(final Parcel in) {
				return new Subscription(in);
			}

			@Override
			public Subscription[] newArray(final int size) {
				return new Subscription[size];
			}
		};

		private static final String NEWS = "news";
		private static final String PROMOTIONS = "promotions";

		@SerializedName(NEWS)
		private Integer mNews;
		@SerializedName(PROMOTIONS)
		private Integer mPromotions;

		/**
		 * Both arguments are unboxed, so passing null throws NullPointerException; true maps to 1
		 * and false maps to 0.
		 */
		public Subscription(final Boolean newsSubscribed, final Boolean promotionsSubscribed) {
			mNews = newsSubscribed ? 1 : 0;
			mPromotions = promotionsSubscribed ? 1 : 0;
		}

		/**
		 * Returns null when the value was never set; otherwise true only for 1.
		 */
		public Boolean isNewsSubscribed() {
			return mNews == null ? null : mNews == 1;
		}

		public Boolean isPromotionsSubscribed() {
			return mPromotions == null ? null : mPromotions == 1;
		}

		public void setNews(final boolean isSubscribed) {
			mNews = isSubscribed ? 1 : 0;
		}

		public void setPromotions(final boolean isSubscribed) {
			mPromotions = isSubscribed ? 1 : 0;
		}

		@Override
		public boolean equals(final Object o) {
			if (this == o) {
				return true;
			}
			// getClass is used here, so an instance of a subclass never equals a plain
			// Subscription.
			if ((o == null) || (getClass() != o.getClass())) {
				return false;
			}

			final Subscription that = (Subscription)o;

			if (mNews != null ? !mNews.equals(that.mNews) : that.mNews != null) {
				return false;
			}
			return mPromotions != null ? mPromotions.equals(that.mPromotions) : that.mPromotions == null;
		}

		@Override
		public int hashCode() {
			int result = mNews != null ? mNews.hashCode() : 0;
			result = 31 * result + (mPromotions != null ? mPromotions.hashCode() : 0);
			return result;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		/**
		 * For each flag, writes a presence byte (0 for null, 1 otherwise) followed by the int only
		 * when present.
		 */
		@Override
		public void writeToParcel(final Parcel dest, final int flags) {
			if (mNews == null) {
				dest.writeByte((byte)0);
			} else {
				dest.writeByte((byte)1);
				dest.writeInt(mNews);
			}
			if (mPromotions == null) {
				dest.writeByte((byte)0);
			} else {
				dest.writeByte((byte)1);
				dest.writeInt(mPromotions);
			}
		}

		/**
		 * Mirrors writeToParcel: news first, then promotions, and each int is read only if its
		 * presence byte is non-zero.
		 */
		Subscription(final Parcel in) {
			if (in.readByte() == 0) {
				mNews = null;
			} else {
				mNews = in.readInt();
			}
			if (in.readByte() == 0) {
				mPromotions = null;
			} else {
				mPromotions = in.readInt();
			}
		}
	}
}
