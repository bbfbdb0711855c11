/*
 * Stores an icon's contents as a 3-D int array of icon entries plus an int array of delays. Gson
 * serializes them under "icons" and "delays", and parcels write them as Java Serializables. equals
 * and hashCode compare array contents, not references, so two instances loaded separately with the
 * same data count as equal. isValid is a structural check that logs why it fails.
 */
package com.solnenix.jalvazo.pelraro.config.icon.editor;

import util.Logger;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.solnenix.jalvazo.utils.gson.GsonSerializable;

import java.util.Arrays;

/**
 * Contents of an icon
 */
public final class IconContents implements Parcelable, GsonSerializable {

    private static final String TAG = "IconContents";

    private static final String ICONS = "icons";
    private static final String DELAYS = "delays";

    /**
     * The outer index selects an icon entry, and each entry is a 2-D int grid.
     */
    @SerializedName(ICONS)
    private int[][][] mIcons;

    @SerializedName(DELAYS)
    private int[] mDelays;

    IconContents() {
    }

    IconContents(Parcel in) {
        mIcons = (int[][][]) in.readSerializable();
        mDelays = (int[]) in.readSerializable();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        IconContents that = (IconContents) o;

        // Arrays.deepEquals is needed because equals on nested arrays compares only references.
        if (!Arrays.deepEquals(mIcons, that.mIcons)) return false;
        return Arrays.equals(mDelays, that.mDelays);

    }

    /**
     * Both getters return the internal arrays and not copies.
     */
    public int[] getDelays() {
        return mDelays;
    }

    public int[][][] getIcons() {
        return mIcons;
    }

    @Override
    public int hashCode() {
        // This mirrors equals by using deep array hashes, with 0 standing in for a null array.
        // Equal contents therefore give equal hashes.
        int result = mIcons != null ? Arrays.deepHashCode(mIcons) : 0;
        result = 31 * result + (mDelays != null ? Arrays.hashCode(mDelays) : 0);
        return result;
    }

    /**
     * Returns false when either array is null, when there are no icons, or when there is one icon
     * but delays is not empty. For example, 1 icon with delays [] is valid, and 1 icon with delays
     * [100] is not. With two or more icons, any non-null delays array passes.
     */
    public boolean isValid() {
        if (mIcons == null || mDelays == null) {
            Logger.warn(TAG, "Invalid IconContents: mIcons or mDelays is null");
            return false;
        }

        if (mIcons.length == 0) {
            Logger.warn(TAG, "Invalid IconContents: mIcons length is 0");
            return false;
        }

        if (mIcons.length == 1 && mDelays.length != 0) {
            Logger.warn(TAG, "Invalid IconContents: mIcons length is 1 but delays array is not empty");
            return false;
        }

        return true;
    }

    void setDelays(int[] delays) {
        mDelays = delays;
    }

    void setIcons(int[][][] icons) {
        mIcons = icons;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("IconContents{");
        sb.append("mIcons=").append(Arrays.deepToString(mIcons));
        sb.append(", mDelays=").append(Arrays.toString(mDelays));
        sb.append('}');
        return sb.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in IconContents(Parcel): icons, then delays.
        dest.writeSerializable(this.mIcons);
        dest.writeSerializable(this.mDelays);
    }

    public static final Creator<IconContents> CREATOR = new Creator<IconContents>() {
        public IconContents createFromParcel(Parcel source) {
            return new IconContents(source);
        }

        public IconContents[] newArray(int size) {
            return new IconContents[size];
        }
    };
}
