/*
 * Holds an optional maximum and minimum brightness, read from JSON keys "max" and "min" and passed
 * between components as a Parcelable. Unlike the limit class, its Parcel format writes max before
 * min. Each value sits behind a presence byte: 0 for null, or 1 followed by the int. The Parcel
 * constructor mirrors that order.
 */
package com.solnenix.jalvazo.model.device;

import android.os.Parcel;
import android.os.Parcelable;
import com.google.gson.annotations.SerializedName;
import com.solnenix.jalvazo.utils.gson.GsonSerializable;

public class DeviceInfoDisplayBrightnessRange implements Parcelable, GsonSerializable {

    private static final String JSON_KEY_MIN_VALUE = "min";
    private static final String JSON_KEY_MAX_VALUE = "max";

    /**
     * Either bound stays null when its key is absent; the getters return that null rather than a
     * default.
     */
    @SerializedName(JSON_KEY_MAX_VALUE)
    private Integer max;
    @SerializedName(JSON_KEY_MIN_VALUE)
    private Integer min;

    /**
     * Max must be read first; swapping the two blocks would load a stored max into min.
     */
    protected DeviceInfoDisplayBrightnessRange(Parcel in) {
        if (in.readByte() == 0) {
            max = null;
        } else {
            max = in.readInt();
        }
        if (in.readByte() == 0) {
            min = null;
        } else {
            min = in.readInt();
        }
    }

    public Integer getMaxBrightness() {
        return max;
    }

    public Integer getMinBrightness() {
        return min;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // For example, max 80 with min null writes 1, 80, 0.
        if (max == null) {
            dest.writeByte((byte) (0));
        } else {
            dest.writeByte((byte) (1));
            dest.writeInt(max);
        }
        if (min == null) {
            dest.writeByte((byte) (0));
        } else {
            dest.writeByte((byte) (1));
            dest.writeInt(min);
        }
    }

    public static final Parcelable.Creator<DeviceInfoDisplayBrightnessRange> CREATOR = new Parcelable.Creator<DeviceInfoDisplayBrightnessRange>() {
        @Override
        public DeviceInfoDisplayBrightnessRange createFromParcel(Parcel in) {
            return new DeviceInfoDisplayBrightnessRange(in);
        }

        @Override
        public DeviceInfoDisplayBrightnessRange[] newArray(int size) {
            return new DeviceInfoDisplayBrightnessRange[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DeviceInfoDisplayBrightnessRange that = (DeviceInfoDisplayBrightnessRange) o;

        // Null-safe per bound: both null match, and null against a value does not.
        if (min != null ? !min.equals(that.getMinBrightness()) : that.getMinBrightness() != null) return false;
        return max != null ? max.equals(that.getMaxBrightness()) : that.getMaxBrightness() == null;

    }

    @Override
    public int hashCode() {
        // Max 80 and min 10 give 31*17+80=607, then 31*607+10=18827; a null bound adds 0, the same
        // as a bound of 0.
        int result = 17;
        result = 31 * result + (max != null ? max.intValue() : 0);
        result = 31 * result + (min != null ? min.intValue() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "DeviceInfoDisplayBrightnessRange{" +
                "max=" + max +
                ",min=" + min +
                "}";
    }
}
