/*
 * Holds four memory counters, total and free RAM and flash, read from JSON keys through Gson and
 * carried between components as a Parcelable. The values are plain longs, and nothing checks one
 * against another. equals and hashCode use all four, and writeToParcel and the Parcel constructor
 * share one field order.
 */
package com.solnenix.jalvazo.model.device;

import com.google.gson.annotations.SerializedName;
import com.solnenix.jalvazo.utils.gson.GsonSerializable;

import android.os.Parcel;
import android.os.Parcelable;

public final class DeviceInfoMemory implements Parcelable, GsonSerializable {

    private static final String JSON_KEY_TOTAL_RAM = "total_ram";
    private static final String JSON_KEY_TOTAL_FLASH = "total_flash";
    private static final String JSON_KEY_FREE_RAM = "free_ram";
    private static final String JSON_KEY_FREE_FLASH = "free_flash";

    /**
     * A key missing from the JSON leaves its long at 0, which cannot be told apart from a reported
     * zero.
     */
    @SerializedName(JSON_KEY_TOTAL_RAM)
    private long mTotalRam;

    @SerializedName(JSON_KEY_TOTAL_FLASH)
    private long mTotalFlash;

    @SerializedName(JSON_KEY_FREE_RAM)
    private long mFreeRam;

    @SerializedName(JSON_KEY_FREE_FLASH)
    private long mFreeFlash;

    /**
     * Private, so outside code cannot create an empty instance with new; instances come from the
     * Parcel constructor or from reflective creation such as Gson's.
     */
    private DeviceInfoMemory() {
    }

    @Override
    public boolean equals(final Object o) {
        if(this == o) return true;
        if(o == null || getClass() != o.getClass()) return false;

        final DeviceInfoMemory that = (DeviceInfoMemory) o;

        if(mFreeFlash != that.mFreeFlash) return false;
        if(mFreeRam != that.mFreeRam) return false;
        if(mTotalFlash != that.mTotalFlash) return false;

        return mTotalRam == that.mTotalRam;
    }

    public long getFreeFlash() {
        return mFreeFlash;
    }

    public long getFreeRam() {
        return mFreeRam;
    }

    public long getTotalFlash() {
        return mTotalFlash;
    }

    public long getTotalRam() {
        return mTotalRam;
    }

    @Override
    public int hashCode() {
        // Each long is folded to an int as its high 32 bits XOR its low 32 bits, which is the same
        // as Long.hashCode; for example, 4294967301 (2^32 + 5) folds to 1 ^ 5 = 4. With all four
        // fields zero, the result steps through 31, 961 and 29791 to end at 923521.
        int result = 31 + (int) (mFreeFlash ^ (mFreeFlash >>> 32));
        result = (31 * result) + (int) (mFreeRam ^ (mFreeRam >>> 32));
        result = (31 * result) + (int) (mTotalFlash ^ (mTotalFlash >>> 32));
        result = (31 * result) + (int) (mTotalRam ^ (mTotalRam >>> 32));

        return result;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("DeviceInfoMemory{");

        sb.append("mTotalRam=").append(mTotalRam);
        sb.append(", mTotalFlash=").append(mTotalFlash);
        sb.append(", mFreeRam=").append(mFreeRam);
        sb.append(", mFreeFlash=").append(mFreeFlash);
        sb.append('}');

        return sb.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes total RAM, total flash, free RAM and then free flash, and the Parcel constructor must
     * read them in that same order.
     */
    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeLong(mTotalRam);
        dest.writeLong(mTotalFlash);
        dest.writeLong(mFreeRam);
        dest.writeLong(mFreeFlash);
    }

    DeviceInfoMemory(final Parcel source) {
        mTotalRam = source.readLong();
        mTotalFlash = source.readLong();
        mFreeRam = source.readLong();
        mFreeFlash = source.readLong();
    }

    public static final Creator<DeviceInfoMemory> CREATOR = new Creator<DeviceInfoMemory>() {
        @Override
        public DeviceInfoMemory createFromParcel(final Parcel source) {
            return new DeviceInfoMemory(source);
        }

        @Override
        public DeviceInfoMemory[] newArray(final int size) {
            return new DeviceInfoMemory[size];
        }
    };
}
