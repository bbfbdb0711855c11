/*
 * Holds an optional minimum and maximum brightness limit, read from JSON keys "min" and "max" and
 * passed between components as a Parcelable. Either bound may be null, so the Parcel format writes
 * a presence byte (0 absent, 1 present) before each value, min first and then max. The Parcel
 * constructor must read in that same order. Only the Parcel constructor is declared, and the
 * getters return the boxed bounds without defaults.
 */
package com.solnenix.jalvazo.model.device;

import android.os.Parcel;
import android.os.Parcelable;
import com.google.gson.annotations.SerializedName;
import com.solnenix.jalvazo.utils.gson.GsonSerializable;

public class DeviceInfoDisplayBrightnessLimit implements Parcelable, GsonSerializable {

    private static final String JSON_KEY_MIN_VALUE = "min";
    private static final String JSON_KEY_MAX_VALUE = "max";

    @SerializedName(JSON_KEY_MIN_VALUE)
    private Integer minBrightness;
    @SerializedName(JSON_KEY_MAX_VALUE)
    private Integer maxBrightness;

    /**
     * Protected, so it is reached through CREATOR, subclasses or this package; min is read before
     * max to mirror writeToParcel.
     */
    protected DeviceInfoDisplayBrightnessLimit(Parcel in) {
        if (in.readByte() == 0) {
            minBrightness = null;
        } else {
            minBrightness = in.readInt();
        }
        if (in.readByte() == 0) {
            maxBrightness = null;
        } else {
            maxBrightness = in.readInt();
        }
    }

    public Integer getMinBrightnessLimit() {
        return minBrightness;
    }

    public Integer getMaxBrightnessLimit() {
        return maxBrightness;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The presence byte lets null round-trip, since writeInt cannot carry null: min 10 with
        // max null writes 1, 10, 0.
        if (minBrightness == null) {
            dest.writeByte((byte) (0));
        } else {
            dest.writeByte((byte) (1));
            dest.writeInt(minBrightness);
        }
        if (maxBrightness == null) {
            dest.writeByte((byte) (0));
        } else {
            dest.writeByte((byte) (1));
            dest.writeInt(maxBrightness);
        }
    }

    public static final Parcelable.Creator<DeviceInfoDisplayBrightnessLimit> CREATOR = new Parcelable.Creator<DeviceInfoDisplayBrightnessLimit>() {
        @Override
        public DeviceInfoDisplayBrightnessLimit createFromParcel(Parcel in) {
            return new DeviceInfoDisplayBrightnessLimit(in);
        }

        @Override
        public DeviceInfoDisplayBrightnessLimit[] newArray(int size) {
            return new DeviceInfoDisplayBrightnessLimit[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DeviceInfoDisplayBrightnessLimit that = (DeviceInfoDisplayBrightnessLimit) o;

        // Compares each bound null-safely through the getters; both bounds being null counts as a
        // match.
        if (that.getMinBrightnessLimit() != null ? !that.getMinBrightnessLimit().equals(getMinBrightnessLimit()) : getMinBrightnessLimit() != null) return false;
        return that.getMaxBrightnessLimit() != null ? that.getMaxBrightnessLimit().equals(getMaxBrightnessLimit()) : getMaxBrightnessLimit() == null;

    }

    @Override
    public int hashCode() {
        // Starts at 17 and folds in each bound, with null as 0: min 10 and max 80 give
        // 31*17+10=537, then 31*537+80=16727.
        int result = 17;
        result = 31 * result + (minBrightness != null ? minBrightness.intValue() : 0);
        result = 31 * result + (maxBrightness != null ? maxBrightness.intValue() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "DeviceInfoDisplayBrightnessLimit{" +
                "minBrightness=" + minBrightness +
                ",maxBrightness=" + maxBrightness +
                "}";
    }
}
