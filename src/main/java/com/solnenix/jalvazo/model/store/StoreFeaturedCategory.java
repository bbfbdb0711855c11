/*
 * Holds a featured store category as an id, a name and a list of StoreApp entries. Gson writes it
 * to JSON under the keys id, name and apps, and Android components pass it as a Parcelable.
 * Instances come from a StoreApps wrapper through the public constructor, from Gson, or from a
 * Parcel that writeToParcel filled.
 */
package com.solnenix.jalvazo.model.store;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.solnenix.jalvazo.utils.gson.GsonSerializable;

import java.util.List;

public class StoreFeaturedCategory implements Parcelable, GsonSerializable {

    private static final String KEY_ID = "id";
    private static final String KEY_NAME = "name";
    private static final String KEY_APPS = "apps";

    @SerializedName(KEY_ID)
    private Integer mId;

    @SerializedName(KEY_NAME)
    private String mName;

    @SerializedName(KEY_APPS)
    private List<StoreApp> mApps;

    /**
     * The app list is whatever apps.getAppsList() returns, and apps must be non-null or this
     * throws NullPointerException.
     */
    public StoreFeaturedCategory(StoreApps apps, Integer id, String name) {
        mApps = apps.getAppsList();
        mId = id;
        mName = name;
    }

    public List<StoreApp> getApps() {
        return mApps;
    }

    public Integer getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    @Override
    public String toString() {
        return "StoreFeaturedCategory{" +
                "mId=" + mId +
                ", mName='" + mName + '\'' +
                ", mApps=" + mApps +
                '}';
    }

    /**
     * Reads the fields in the exact order writeToParcel writes them: a presence byte for the id,
     * the id itself only when that byte is nonzero, the name, then the typed app list.
     */
    protected StoreFeaturedCategory(Parcel in) {
        if (in.readByte() == 0) {
            mId = null;
        } else {
            mId = in.readInt();
        }
        mName = in.readString();
        mApps = in.createTypedArrayList(StoreApp.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The nullable Integer id is preceded by a flag byte, 0 for null and 1 for present, so a
        // null id survives a round trip instead of failing when it is unboxed for writeInt.
        if (mId == null) {
            dest.writeByte((byte)0);
        } else {
            dest.writeByte((byte)1);
            dest.writeInt(mId);
        }
        dest.writeString(mName);
        dest.writeTypedList(mApps);
    }

    public static final Creator<StoreFeaturedCategory> CREATOR = new Creator<StoreFeaturedCategory>() {
        @Override
        public StoreFeaturedCategory createFromParcel(Parcel in) {
            return new StoreFeaturedCategory(in);
        }

        @Override
        public StoreFeaturedCategory[] newArray(int size) {
            return new StoreFeaturedCategory[size];
        }
    };
}
