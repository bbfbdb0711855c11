/*
 * Carries a minimum and a maximum volume as plain ints, bound to the JSON keys "min" and "max" for
 * Gson and flattened into a Parcel as two consecutive ints. The Creator rebuilds instances through
 * the protected parcel constructor, which must read the values in the order writeToParcel emits
 * them. No ordering between the two bounds is enforced. With no toString override, logging shows
 * the default object form.
 */
package com.solnenix.jalvazo.model.device;

import android.os.Parcel;
import android.os.Parcelable;

import com.solnenix.jalvazo.utils.gson.GsonSerializable;

import java.util.Objects;

public class DeviceInfoAudioVolumeRange implements Parcelable, GsonSerializable {
    private static final String JSON_KEY_VOLUME_RANGE_MIN = "min";
    private static final String JSON_KEY_VOLUME_RANGE_MAX = "max";

    @com.google.gson.annotations.SerializedName(JSON_KEY_VOLUME_RANGE_MIN)
    private int mVolumeMin;
    @com.google.gson.annotations.SerializedName(JSON_KEY_VOLUME_RANGE_MAX)
    private int mVolumeMax;

    /**
     * Reads the minimum before the maximum to mirror writeToParcel; swapping either side alone
     * silently exchanges the bounds.
     */
    protected DeviceInfoAudioVolumeRange(Parcel in) {
        mVolumeMin = in.readInt();
        mVolumeMax = in.readInt();
    }

    public static final Creator<DeviceInfoAudioVolumeRange> CREATOR =
            new Creator<DeviceInfoAudioVolumeRange>() {
        @Override
        public DeviceInfoAudioVolumeRange createFromParcel(Parcel in) {
            return new DeviceInfoAudioVolumeRange(in);
        }

        @Override
        public DeviceInfoAudioVolumeRange[] newArray(int size) {
            return new DeviceInfoAudioVolumeRange[size];
        }
    };

    public int getVolumeMin(){
        return mVolumeMin;
    }

    public void setVolumeMin(int volumeMin){
        mVolumeMin = volumeMin;
    }

    public int getVolumeMax(){
        return mVolumeMax;
    }

    public void setVolumeMax(int volumeMax){
        mVolumeMax = volumeMax;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DeviceInfoAudioVolumeRange)) return false;

        DeviceInfoAudioVolumeRange that = (DeviceInfoAudioVolumeRange) o;
        // Both bounds must match, and the instanceof check also admits subclasses.
        return mVolumeMin == that.mVolumeMin && mVolumeMax == that.mVolumeMax;

    }

    @Override
    public int hashCode() {
        return Objects.hash(mVolumeMin, mVolumeMax);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mVolumeMin);
        dest.writeInt(mVolumeMax);
    }
}
