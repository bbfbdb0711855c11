/*
 * Records the clock mode and a UTC-labelled timestamp string, which Gson binds to "mode" and
 * "time_utc" and which travel through a Parcel as two strings. getMode normalizes the stored mode
 * to MODE_AUTO, MODE_MANUAL or MODE_UNKNOWN and logs anything else. setTime formats a millisecond
 * instant into the string, and getTimeUtcAsDate parses it back. Both use the same pattern with
 * Locale.US.
 */
package com.solnenix.jalvazo.model.device;

import util.Logger;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.solnenix.jalvazo.utils.gson.GsonSerializable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class DeviceInfoClock implements Parcelable, GsonSerializable {
    private static final String JSON_KEY_MODE = "mode";
    private static final String JSON_KEY_TIME_UTC = "time_utc";
    public static final String MODE_AUTO = "auto";
    public static final String MODE_MANUAL = "manual";
    public static final String MODE_UNKNOWN = "UNKNOWN";
    private static final String TAG = "DeviceInfoClock";
    /**
     * The pattern ends in a literal 'Z' and has no zone field, so the zone used for parsing or
     * formatting comes from the SimpleDateFormat, not from the text.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    public static final Creator<DeviceInfoClock> CREATOR = new Creator<DeviceInfoClock>() {
        @Override
        public DeviceInfoClock createFromParcel(Parcel in) {
            return new DeviceInfoClock(in);
        }

        @Override
        public DeviceInfoClock[] newArray(int size) {
            return new DeviceInfoClock[size];
        }
    };
    @com.google.gson.annotations.SerializedName(JSON_KEY_MODE)
    private String mMode;
    @com.google.gson.annotations.SerializedName(JSON_KEY_TIME_UTC)
    private String mTimeUtc;

    public DeviceInfoClock() {
    }

    public void setMode(String mode) {
        mMode = mode;
    }

    /**
     * @return {@link #MODE_AUTO} or {@link #MODE_MANUAL} or {@link #MODE_UNKNOWN}
     */
    public String getMode() {
        final String mode = mMode;
        if (TextUtils.isEmpty(mode)) {
            Logger.f(TAG, "getMode() empty mode");
            return MODE_UNKNOWN;
        }

        // Unlike DeviceInfoBattery.getState, this switch does not accept the UNKNOWN constant
        // itself: a stored "UNKNOWN" is logged as unexpected before MODE_UNKNOWN is returned.
        switch (mode) {
            case MODE_AUTO:
            case MODE_MANUAL:
                return mode;
        }

        Logger.f(TAG, "getMode() unexpected mode: " + mode);
        return MODE_UNKNOWN;
    }

    public void setTimeUtc(String timeUtc) {
        mTimeUtc = timeUtc;
    }

    public String getTimeUtc() {
        return mTimeUtc;
    }

    public Date getTimeUtcAsDate() {
        try {
            // No zone is set on this formatter, so the text is read in the default zone. Any
            // ParseException is wrapped, so callers have no checked exception to declare.
            return new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(mTimeUtc);
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
    }

    public void setTime(Date time) {
        setTime(time.getTime());
    }

    public void setTime(long time) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Shifts the instant by the default zone's offset before formatting in UTC, so the fields
        // show local wall-clock time. For example, in a +2h zone, 10:00Z becomes "T12:00:00.000Z".
        // getTimeUtcAsDate, parsing in the default zone, then returns 10:00Z again.
        time += TimeZone.getDefault().getOffset(time);
        mTimeUtc = dateFormat.format(time);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {return true;}
        if (o == null || DeviceInfoClock.class != o.getClass()) {
            return false;
        }

        DeviceInfoClock that = (DeviceInfoClock) o;
        // Compares raw strings, so a null mode and an unrecognised mode both read as MODE_UNKNOWN,
        // yet they are unequal here.
        if (mMode != null ? !mMode.equals(that.mMode) : that.mMode != null) {
            return false;
        }
        return mTimeUtc != null ? mTimeUtc.equals(that.mTimeUtc) : that.mTimeUtc == null;
    }

    @Override
    public int hashCode() {
        int result = mMode != null ? mMode.hashCode() : 0;
        result = 31 * result + (mTimeUtc != null ? mTimeUtc.hashCode() : 0);
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The mode is written before the time, and the parcel constructor reads them in that
        // order.
        dest.writeString(mMode);
        dest.writeString(mTimeUtc);
    }

    /**
     * Construct a container from parcel.
     *
     * @see #CREATOR
     * @see #writeToParcel(Parcel, int)
     */
    public DeviceInfoClock(Parcel in) {
        mMode = in.readString();
        mTimeUtc = in.readString();
    }

    @Override
    public String toString() {
        return "DeviceInfoClock{" +
                "mMode='" + mMode + '\'' +
                ", mTimeUtc='" + mTimeUtc + '\'' +
                '}';
    }
}
