/*
 * Describes the device's account context for Gson serialization: the account's API key, a
 * timestamp, the default time zone's offset and optional ID, and the locale. The public
 * constructor captures all of these once, from the system clock and defaults. The Parcel
 * constructor and writeToParcel move the same five fields in the same order. Equality and hash
 * code use only the API key, so two instances with the same key are equal even if captured at
 * different times.
 */
package com.solnenix.jalvazo.model.device;

import util.TimezonePicker;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.utils.gson.GsonSerializable;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public final class DeviceAccount implements Parcelable, GsonSerializable {
	public static final Creator<DeviceAccount> CREATOR = new Creator<DeviceAccount>() {
		@Override
		public DeviceAccount createFromParcel(final Parcel in) {
			return new DeviceAccount(in);
		}

		@Override
		public DeviceAccount[] newArray(final int size) {
			return new DeviceAccount[size];
		}
	};
    private static final String KEY_API_KEY = "api_key";
    private static final String KEY_TIME = "time";
    private static final String KEY_TIMEZONE_OFFSET = "time_zone_offset";
    private static final String KEY_TIMEZONE_ID = "time_zone_id";
    private static final String KEY_LOCALE = "locale";

    @SerializedName(KEY_API_KEY)
    private String mApiKey;
    @SerializedName(KEY_TIME)
    private String mTime;
    /**
     * Milliseconds from UTC for the default zone at capture time, including any daylight-saving
     * shift.
     */
    @SerializedName(KEY_TIMEZONE_OFFSET)
    private int mTimeZoneOffset;
    @SerializedName(KEY_TIMEZONE_ID)
    private String mTimeZoneId;
    @SerializedName(KEY_LOCALE)
    private String mLocale;

	/**
	 * accountVO must be non-null because its apiKey is read directly.
	 */
	public DeviceAccount(final DeviceInfo deviceInfo, final AccountVO accountVO) {
        mApiKey = accountVO.apiKey;

        // The literal Z marks the output as UTC, but the formatter itself renders in the default
        // zone.
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);

        final long now = Calendar.getInstance().getTimeInMillis();
        final TimeZone timeZone = TimeZone.getDefault();
        mTimeZoneOffset = timeZone.getOffset(now);
        // When this check fails, the zone ID stays null.
        if(TimezonePicker.isTimeZoneIdSupported(deviceInfo)) {
            mTimeZoneId = timeZone.getID();
        }
        // Subtracting the offset cancels the formatter's local-time rendering. In UTC+2 the offset
        // is 7200000, so 12:00 UTC is 14:00 local; minus the offset it renders as 12:00, printed
        // with Z.
        mTime = sdf.format(now - mTimeZoneOffset);

		final Locale locale = Locale.getDefault();
        final String language = locale.getLanguage();
        final String country = locale.getCountry();
		// Falls back to en_US when either part is empty, such as a language-only locale. Otherwise
		// it yields values like de_DE.
		if (TextUtils.isEmpty(language) || TextUtils.isEmpty(country)) {
            mLocale = "en_US";
		} else {
            mLocale = language + "_" + country;
		}
    }

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (o == null) {
			return false;
		}
		if (getClass() != o.getClass()) {
			return false;
		}

		final DeviceAccount deviceAccount = (DeviceAccount) o;

		// Only the API key decides equality, and two null keys count as equal.
		return mApiKey == null ? deviceAccount.mApiKey == null : mApiKey.equals(deviceAccount.mApiKey);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
        // Consistent with equals: a null key gives 31, and otherwise the value is 31 plus the
        // key's hash.
        result = prime * result + (mApiKey == null ? 0 : mApiKey.hashCode());
		return result;
	}

	@Override
    public String toString() {
		return "DeviceAccount{" +
                "mApiKey='" + mApiKey + '\'' +
                ", mTime='" + mTime + '\'' +
                ", mTimeZoneOffset=" + mTimeZoneOffset +
                ", mTimeZoneId='" + mTimeZoneId + '\'' +
                ", mLocale='" + mLocale + '\'' +
				'}';
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(mApiKey);
        dest.writeString(mTime);
        dest.writeInt(mTimeZoneOffset);
        dest.writeString(mTimeZoneId);
        dest.writeString(mLocale);
    }

	/**
	 * Used by CREATOR and reads the five fields in the order writeToParcel writes them.
	 */
	DeviceAccount(final Parcel in) {
        mApiKey = in.readString();
        mTime = in.readString();
        mTimeZoneOffset = in.readInt();
        mTimeZoneId = in.readString();
        mLocale = in.readString();
	}
}
