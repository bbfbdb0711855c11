/*
 * Holds a device's display settings (brightness level, automatic-brightness flag, scrolling text
 * settings, and brightness range and limit objects), mapped to JSON keys through Gson
 * @SerializedName and passed between Android components as a Parcelable. The scalar fields are
 * boxed so an absent JSON value stays null, and their getters turn null into 0 or false. The three
 * nested objects are returned as they are and may be null. The Parcel constructor must read fields
 * in the order writeToParcel writes them: brightness, auto flag, text, range, limit.
 */
package com.solnenix.jalvazo.model.device;

import android.os.Parcel;
import android.os.Parcelable;
import com.google.gson.annotations.SerializedName;
import com.solnenix.jalvazo.utils.gson.GsonSerializable;

public final class DeviceInfoDisplay implements Parcelable, GsonSerializable {
    /**
     * Rebuilds instances from a Parcel through the package-private Parcel constructor; newArray
     * only allocates an array of nulls.
     */
    public static final Parcelable.Creator<DeviceInfoDisplay> CREATOR = new Parcelable.Creator<DeviceInfoDisplay>() {
        @Override
        public DeviceInfoDisplay createFromParcel(Parcel source) {
            return new DeviceInfoDisplay(source);
        }

        @Override
        public DeviceInfoDisplay[] newArray(int size) {
            return new DeviceInfoDisplay[size];
        }
    };

    private static final String JSON_KEY_BRIGHTNESS = "brightness";
    private static final String JSON_KEY_AUTO_BRIGHTNESS = "auto_brightness";
    private static final String JSON_KEY_TEXT = "text";
    private static final String JSON_KEY_BRIGHTNESS_LIMIT = "brightness_limit";
    private static final String JSON_KEY_BRIGHTNESS_RANGE = "brightness_range";

    /**
     * Boxed so a missing key stays null rather than 0. The setter keeps values it stores within 0
     * to 100, but values from JSON or a Parcel do not pass through it.
     */
    @SerializedName(JSON_KEY_BRIGHTNESS)
    private Integer mBrightness;
    @SerializedName(JSON_KEY_AUTO_BRIGHTNESS)
    private Boolean mAutoBrightness;
    @SerializedName(JSON_KEY_TEXT)
    private DeviceInfoDisplayText mText;
    @SerializedName(JSON_KEY_BRIGHTNESS_RANGE)
    private DeviceInfoDisplayBrightnessRange mBrightnessRange;
    @SerializedName(JSON_KEY_BRIGHTNESS_LIMIT)
    private DeviceInfoDisplayBrightnessLimit mBrightnessLimit;

    public DeviceInfoDisplay() {
    }

    DeviceInfoDisplay(Parcel in) {
        // readSerializable gives back null when null was written, so an absent brightness or auto
        // flag survives the round trip.
        mBrightness = (Integer) in.readSerializable();
        mAutoBrightness = (Boolean) in.readSerializable();
        // Each nested object is read with its own class's loader so the Parcel can instantiate it;
        // any of the three may come back null.
        mText = in.readParcelable(DeviceInfoDisplayText.class.getClassLoader());
        mBrightnessRange = in.readParcelable(DeviceInfoDisplayBrightnessRange.class.getClassLoader());
        mBrightnessLimit = in.readParcelable(DeviceInfoDisplayBrightnessLimit.class.getClassLoader());
    }

    public int getBrightness() {
        // Unboxes, using 0 when brightness was never set or was absent from JSON.
        return mBrightness != null ? mBrightness : 0;
    }

    public DeviceInfoDisplayBrightnessLimit getBrightnessLimit() {
        return mBrightnessLimit;
    }

    public DeviceInfoDisplayBrightnessRange getBrightnessRange() {
        return mBrightnessRange;
    }

    public DeviceInfoDisplayText getText() {
        return mText;
    }

    public boolean isBrightnessAutomatic() {
        // Returns false both when the flag is false and when it was never set.
        return mAutoBrightness != null && mAutoBrightness;
    }

    public void setBrightness(int brightness) {
        // Bounds are inclusive: 0 and 100 are stored, while -1 or 101 throws and leaves the
        // previous value in place.
        if (brightness < 0 || brightness > 100) {
            throw new IllegalArgumentException("Brightness must not be less than 0 or larger than 100");
        }
        mBrightness = brightness;
    }

    public void setBrightnessAutomatic(boolean brightnessAutomatic) {
        mAutoBrightness = brightnessAutomatic;
    }

    public void setText(DeviceInfoDisplayText text) {
        mText = text;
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

        DeviceInfoDisplay that = (DeviceInfoDisplay) o;

        // Each field is compared null-safely: two nulls match, and a null against a value does
        // not.
        if (mBrightness != null ? !mBrightness.equals(that.mBrightness) : that.mBrightness != null)
            return false;
        if (mAutoBrightness != null ? !mAutoBrightness.equals(that.mAutoBrightness) : that.mAutoBrightness != null)
            return false;
        if (mBrightnessLimit != null ? !mBrightnessLimit.equals(that.getBrightnessLimit()) : that.getBrightnessLimit() != null)
            return false;
        if (mBrightnessRange != null ? !mBrightnessRange.equals(that.getBrightnessRange()) : that.getBrightnessRange() != null)
            return false;
        return mText != null ? mText.equals(that.mText) : that.mText == null;

    }

    @Override
    public int hashCode() {
        // Combines the same five fields that equals compares, with null counting as 0, so equal
        // objects hash alike.
        int result = mBrightness != null ? mBrightness.hashCode() : 0;
        result = 31 * result + (mAutoBrightness != null ? mAutoBrightness.hashCode() : 0);
        result = 31 * result + (mText != null ? mText.hashCode() : 0);
        result = 31 * result + (mBrightnessLimit != null ? mBrightnessLimit.hashCode() : 0);
        result = 31 * result + (mBrightnessRange != null ? mBrightnessRange.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "DeviceInfoDisplay{" +
                "mBrightness=" + mBrightness +
                ", mAutoBrightness=" + mAutoBrightness +
                ", mText=" + mText +
                ", mBrightnessLimit=" + mBrightnessLimit +
                ", mBrightnessRange=" + mBrightnessRange +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(mBrightness);
        dest.writeSerializable(mAutoBrightness);
        // Flag 0 passes no write options to the nested objects; a null nested object is written as
        // a null marker that readParcelable turns back into null.
        dest.writeParcelable(mText, 0);
        dest.writeParcelable(mBrightnessRange, 0);
        dest.writeParcelable(mBrightnessLimit, 0);

    }
}
