/*
 * Holds a pair of integer volume limits that Gson maps to the JSON keys "min" and "max" and that
 * Android parcels as two ints. The setters accept any values, and nothing checks that the minimum
 * does not exceed the maximum. Equality, hashing and the string form all cover both fields. The
 * parcel constructor must read the ints in the same order writeToParcel writes them.
 */
package com.solnenix.jalvazo.model.device;

import android.os.Parcel;
import android.os.Parcelable;

import com.solnenix.jalvazo.utils.gson.GsonSerializable;

import java.util.Objects;

public class DeviceInfoAudioVolumeLimit implements Parcelable, GsonSerializable {
    /**
     * Both key constants feed the SerializedName annotations, so changing a value changes the JSON
     * field name.
     */
    private static final String JSON_KEY_VOLUME_LIMIT_MIN = "min";
    private static final String JSON_KEY_VOLUME_LIMIT_MAX = "max";

    @com.google.gson.annotations.SerializedName(JSON_KEY_VOLUME_LIMIT_MIN)
    private int mLimitMin;
    @com.google.gson.annotations.SerializedName(JSON_KEY_VOLUME_LIMIT_MAX)
    private int mLimitMax;

    public int getLimitMin(){
        return mLimitMin;
    }

    public void setLimitMin(int limitMin){
        mLimitMin = limitMin;
    }

    public int getLimitMax(){
        return mLimitMax;
    }

    public void setLimitMax(int limitMax){
        mLimitMax = limitMax;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DeviceInfoAudioVolumeLimit)) return false;

        DeviceInfoAudioVolumeLimit that = (DeviceInfoAudioVolumeLimit) o;
        return mLimitMin == that.mLimitMin && mLimitMax == that.mLimitMax;
    }

    @Override
    public int hashCode() {
        // Objects.hash runs over the same two fields that equals compares, so equal objects always
        // hash alike.
        return Objects.hash(mLimitMin, mLimitMax);
    }

    @Override
    public String toString() {
        return "DeviceInfoAudioVolumeLimit{" +
                "mLimitMin=" + mLimitMin +
                ", mLimitMax=" + mLimitMax +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The minimum is written first and the Parcel constructor reads it back first, so both
        // orders must change together.
        dest.writeInt(mLimitMin);
        dest.writeInt(mLimitMax);
    }

    protected DeviceInfoAudioVolumeLimit(Parcel in) {
        mLimitMin = in.readInt();
        mLimitMax = in.readInt();
    }

    public static final Creator<DeviceInfoAudioVolumeLimit> CREATOR = new Creator<DeviceInfoAudioVolumeLimit>() {

        @Override
        public DeviceInfoAudioVolumeLimit createFromParcel(Parcel in) {
            return new DeviceInfoAudioVolumeLimit(in);
        }

        @Override
        public DeviceInfoAudioVolumeLimit[] newArray(int size) {
            return new DeviceInfoAudioVolumeLimit[size];
        }
    };
}
