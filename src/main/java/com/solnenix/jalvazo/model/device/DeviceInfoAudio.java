/*
 * Holds a device's audio state: the current volume as a plain int, plus limit and range objects
 * that may be null. It is read from JSON by Gson and passed as a Parcelable. The parcel writer and
 * the parcel constructor share one order: volume first, then limit, then range.
 */
package com.solnenix.jalvazo.model.device;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.solnenix.jalvazo.utils.gson.GsonSerializable;

import java.util.Objects;

public final class DeviceInfoAudio implements Parcelable, GsonSerializable {
    private static final String JSON_KEY_VOLUME = "volume";
    private static final String JSON_KEY_VOLUME_LIMIT = "volume_limit";
    private static final String JSON_KEY_VOLUME_RANGE = "volume_range";

    /**
     * A primitive, so when the JSON has no volume key it stays 0 rather than null.
     */
    @SerializedName(JSON_KEY_VOLUME)
    private int mVolume;

    @SerializedName(JSON_KEY_VOLUME_LIMIT)
    private DeviceInfoAudioVolumeLimit mVolumeLimit;

    @SerializedName(JSON_KEY_VOLUME_RANGE)
    private DeviceInfoAudioVolumeRange mVolumeRange;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DeviceInfoAudio)) return false;
        DeviceInfoAudio that = (DeviceInfoAudio) o;
        // Volume compares by value, while limit and range use their own equals; a null matches
        // only another null.
        return mVolume == that.mVolume &&
                Objects.equals(mVolumeLimit, that.mVolumeLimit) &&
                Objects.equals(mVolumeRange, that.mVolumeRange);
    }

    /**
     * @return Audio volume as a value between the limits of the volume range.
     */
    public int getVolume() {
        return mVolume;
    }

    /**
     * @return The limit of the audio volume.
     */
    public DeviceInfoAudioVolumeLimit getVolumeLimit() {
        return mVolumeLimit;
    }

    /**
     * @return Audio volume range that indicates minimum and maximum audio volume allowed on
     * the device.
     */
    public DeviceInfoAudioVolumeRange getVolumeRange() {
        return mVolumeRange;
    }

    @Override
    public int hashCode() {
        return Objects.hash(mVolume, mVolumeLimit, mVolumeRange);
    }

    /**
     * Stores the value as given; nothing here checks it against the range or the limit.
     */
    public void setVolume(int volume) {
        mVolume = volume;
    }

    public void setVolumeLimit(DeviceInfoAudioVolumeLimit limit) {
        mVolumeLimit = limit;
    }

    public void setVolumeRange(DeviceInfoAudioVolumeRange range) {
        mVolumeRange = range;
    }

    @Override
    public String toString() {
        return "DeviceInfoAudio{" +
                "mVolume=" + mVolume +
                ", mVolumeLimit=" + mVolumeLimit +
                ", mVolumeRange=" + mVolumeRange +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mVolume);
        // Passes the caller's flags on to the nested objects and writes their class names so the
        // reader can pick the right type.
        dest.writeParcelable(mVolumeLimit, flags);
        dest.writeParcelable(mVolumeRange, flags);
    }

    public DeviceInfoAudio() {}

    protected DeviceInfoAudio(Parcel in) {
        mVolume = in.readInt();
        // Each nested object is read with its own class's loader, in the order it was written.
        mVolumeLimit = in.readParcelable(DeviceInfoAudioVolumeLimit.class.getClassLoader());
        mVolumeRange = in.readParcelable(DeviceInfoAudioVolumeRange.class.getClassLoader());
    }

    public static final Creator<DeviceInfoAudio> CREATOR = new Creator<DeviceInfoAudio>() {
        @Override
        public DeviceInfoAudio createFromParcel(Parcel source) {
            return new DeviceInfoAudio(source);
        }

        @Override
        public DeviceInfoAudio[] newArray(int size) {
            return new DeviceInfoAudio[size];
        }
    };
}
