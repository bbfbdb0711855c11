/*
 * Describes one action entry with a title, an icon and an integer index; the fields are bound to
 * JSON keys through Gson, and the class is both Parcelable and Serializable. Equality and hashing
 * use only the title and icon, while ordering uses only the index, and setIndex is the only
 * mutator.
 */
package com.solnenix.jalvazo.model.device;

import android.os.Parcel;
import android.os.Parcelable;

import com.solnenix.jalvazo.utils.gson.GsonSerializable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public final class DeviceAppAction implements Parcelable, Serializable, GsonSerializable, Comparable<DeviceAppAction> {

    private static final String ICON = "icon";

    private static final String INDEX = "index";

    private static final String TITLE = "title";

    public static final Parcelable.Creator<DeviceAppAction> CREATOR
            = new Parcelable.Creator<DeviceAppAction>() {
        @Override
        public DeviceAppAction createFromParcel(Parcel source) {
            return new DeviceAppAction(source);
        }

        @Override
        public DeviceAppAction[] newArray(int size) {
            return new DeviceAppAction[size];
        }
    };

    @SerializedName(ICON)
    private String mIcon;

    @SerializedName(INDEX)
    private int mIndex;

    @SerializedName(TITLE)
    private String mTitle;

    /**
     * Leaves title and icon null and index 0 until they are filled in.
     */
    DeviceAppAction() {
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (other != null && getClass() == other.getClass()) {
            DeviceAppAction that = (DeviceAppAction) other;
            // The index plays no part, so actions with the same title and icon are equal whatever
            // their index; hashCode uses the same two fields.
            return !(mTitle != null ? !mTitle.equals(that.mTitle) : that.mTitle != null)
                    && !(mIcon != null ? !mIcon.equals(that.mIcon) : that.mIcon != null);
        } else {
            return false;
        }
    }

    public String getIcon() {
        return mIcon;
    }

    public int getIndex() {
        return mIndex;
    }

    public String getTitle() {
        return mTitle;
    }

    @Override
    public int hashCode() {
        int result = mTitle != null ? mTitle.hashCode() : 0;
        result = 31 * result + (mIcon != null ? mIcon.hashCode() : 0);
        return result;
    }

    public void setIndex(int index) {
        this.mIndex = index;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parcel order is index, title, icon, which differs from the order the fields are declared
        // in; the Parcel constructor reads the same sequence.
        dest.writeInt(this.mIndex);
        dest.writeString(this.mTitle);
        dest.writeString(this.mIcon);
    }

    DeviceAppAction(Parcel in) {
        this.mIndex = in.readInt();
        this.mTitle = in.readString();
        this.mIcon = in.readString();
    }

    @Override
    public int compareTo(DeviceAppAction another) {
        // Sorts by index, ascending: index 2 comes before 5, and equal indices give 0 even when
        // the titles differ. Comparing instead of subtracting avoids overflow: Integer.MIN_VALUE
        // minus 1 would wrap to a positive number and reverse the order.
        if (mIndex == another.mIndex) {
            return 0;
        }

        if (mIndex < another.mIndex) {
            return -1;
        }

        return 1;
    }
}
