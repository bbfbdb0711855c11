/*
 * Holds the display's scrolling text settings (title, scroll type, whether speed change is
 * supported, and scroll speed), mapped to JSON keys and passed as a Parcelable. The two strings
 * are parcelled with writeString and the boxed Boolean and Float with writeSerializable, so each
 * can be null and stays null after a round trip. The Parcel constructor must read them in write
 * order. The getters for the flag and the speed turn null into false and 0.
 */
package com.solnenix.jalvazo.model.device;

import android.os.Parcel;
import android.os.Parcelable;
import com.google.gson.annotations.SerializedName;
import com.solnenix.jalvazo.utils.gson.GsonSerializable;

public final class DeviceInfoDisplayText implements Parcelable, GsonSerializable {

    private static final String TITLE = "title";
    private static final String SCROLL_TYPE = "scroll_type";
    private static final String SUPPORTS_SPEED_CHANGE = "supports_speed_change";
    private static final String SCROLL_SPEED = "scroll_speed";

    public static final Creator<DeviceInfoDisplayText> CREATOR = new Creator<DeviceInfoDisplayText>() {
        @Override
        public DeviceInfoDisplayText createFromParcel(Parcel source) {
            return new DeviceInfoDisplayText(source);
        }

        @Override
        public DeviceInfoDisplayText[] newArray(int size) {
            return new DeviceInfoDisplayText[size];
        }
    };

    @SerializedName(TITLE)
    private String mTitle;
    @SerializedName(SCROLL_TYPE)
    private String mScrollType;
    @SerializedName(SUPPORTS_SPEED_CHANGE)
    private Boolean mSupportsSpeedChange;
    @SerializedName(SCROLL_SPEED)
    private Float mScrollSpeed;

    public DeviceInfoDisplayText() {
    }

    /**
     * Public, unlike the Parcel constructors of the brightness classes; reads title, scroll type,
     * flag, then speed.
     */
    public DeviceInfoDisplayText(Parcel in) {
        mTitle = in.readString();
        mScrollType = in.readString();
        mSupportsSpeedChange = (Boolean) in.readSerializable();
        mScrollSpeed = (Float) in.readSerializable();
    }

    public float getScrollSpeed() {
        // Returns 0 when no speed was set, for example when the key was missing from JSON.
        return mScrollSpeed != null ? mScrollSpeed : 0;
    }

    public String getScrollType() {
        return mScrollType;
    }

    public String getTitle() {
        return mTitle;
    }

    public boolean supportsSpeedChange() {
        // Returns false for both null and false.
        return mSupportsSpeedChange != null && mSupportsSpeedChange;
    }

    public void setScrollSpeed(float scrollSpeed) {
        // Stores the value boxed, so getScrollSpeed returns it from then on instead of 0.
        mScrollSpeed = scrollSpeed;
    }

    public void setScrollType(String scrollType) {
        mScrollType = scrollType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @SuppressWarnings({"SimplifiableIfStatement"})
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        DeviceInfoDisplayText that = (DeviceInfoDisplayText) o;

        // Equality covers scroll type, speed-change flag and scroll speed, each compared
        // null-safely.
        if (mScrollType != null ? !mScrollType.equals(that.mScrollType) : that.mScrollType != null) {
            return false;
        }
        if (mSupportsSpeedChange != null ? !mSupportsSpeedChange.equals(that.mSupportsSpeedChange)
                : that.mSupportsSpeedChange != null) {
            return false;
        }
        // Float.equals compares bit patterns, so 0.0f and -0.0f differ while NaN equals NaN.
        return mScrollSpeed != null ? mScrollSpeed.equals(that.mScrollSpeed) : that.mScrollSpeed == null;

    }

    @Override
    public int hashCode() {
        // Built from the same three fields as equals, so equal objects share a hash.
        int result = mScrollType != null ? mScrollType.hashCode() : 0;
        result = 31 * result + (mSupportsSpeedChange != null ? mSupportsSpeedChange.hashCode() : 0);
        result = 31 * result + (mScrollSpeed != null ? mScrollSpeed.hashCode() : 0);
        return result;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeString accepts null, and readString on the other side returns it as null.
        dest.writeString(mTitle);
        dest.writeString(mScrollType);
        dest.writeSerializable(mSupportsSpeedChange);
        dest.writeSerializable(mScrollSpeed);
    }
}
