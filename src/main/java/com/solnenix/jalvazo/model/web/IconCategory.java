/*
 * Represents an icon category with a long id, a name, a my-icons flag and a group id. Gson
 * deserializes it, it travels as a Parcelable, and compareTo sorts it. Identity is the id alone,
 * because equals and hashCode ignore the name, flag and group. The favouriteCategory factory
 * builds a local entry with a fixed negative id and a localized name, and isFavourite recognises
 * that entry by its id.
 */
package com.solnenix.jalvazo.model.web;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.utils.gson.GsonSerializable;

public final class IconCategory implements Parcelable, GsonSerializable, Comparable<IconCategory> {

    private static final String ID = "id";
    private static final String NAME = "name";
    private static final String IS_MY_ICONS_CATEGORY = "is_my_icons_category";
    private static final String GROUP_ID = "group_id";

    private static final int GROUP_0_CATEGORY = 0;

    /**
     * Sentinel id for the locally built favourites entry; isFavourite compares against it.
     */
    public static final int FAVOURITE_CATEGORY_ID = -999;

    @SerializedName(ID)
    private long mId;

    @SerializedName(NAME)
    private String mName;

    @SerializedName(IS_MY_ICONS_CATEGORY)
    private boolean mIsMyIconsCategory;

    @SuppressWarnings("FieldCanBeLocal")
    @SerializedName(GROUP_ID)
    private int mGroupId;

    /**
     * The result keeps the default group 0 and a false my-icons flag. compareTo therefore orders
     * it by id within group 0, where -999 sorts ahead of any larger id.
     */
    public static IconCategory favouriteCategory(Context context) {
        IconCategory iconCategory = new IconCategory();
        iconCategory.mId = FAVOURITE_CATEGORY_ID;
        iconCategory.mName = context.getString(R.string.favourite);
        return iconCategory;
    }

    @Override
    public boolean equals(Object o) {
        if(this == o) return true;
        // Only the id decides equality, so two categories with the same id but different names are
        // equal.
        return o != null && IconCategory.class==o.getClass() && ((IconCategory) o).mId == mId;
    }

    public int getGroupId() { return mGroupId; }

    public long getId() { return mId; }

    public String getName() { return mName; }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits by XORing its high and low halves. For example, id 5
        // hashes to 5, and id -999 becomes 0xFFFFFC19 XOR 0xFFFFFFFF in its low word, which is
        // 998.
        return (int) (mId ^ (mId >>> 32));
    }

    public boolean isFavourite() {
        return mId == FAVOURITE_CATEGORY_ID;
    }

    public boolean isMyIconsCategory() { return mIsMyIconsCategory;}

    @Override
    public String toString() {
        return "IconCategory{" +
                "mId=" + mId +
                ", mName='" + mName + '\'' +
                ", mIsMyIconsCategory=" + mIsMyIconsCategory +
                ", mGroupId=" + mGroupId +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // The write order is id, name, the flag as an int, then the group id, and the Parcel
        // constructor must read in that same order.
        dest.writeLong(mId);
        dest.writeString(mName);
        dest.writeInt(mIsMyIconsCategory ? 1 : 0);
        dest.writeInt(mGroupId);
    }

    /**
     * The constructor is private, so outside code gets instances only from Gson, a Parcel or
     * favouriteCategory.
     */
    private IconCategory(){}

    @Override
    public int compareTo(IconCategory another) {

        // Categories sort by ascending group id first. Within group 0 they sort by ascending id,
        // and within any other group by name. Example: group 1 "Beta" sorts before group 2
        // "Alpha", and within group 1 "Alpha" sorts before "Beta".
        if (this.mGroupId == another.getGroupId()) {

            if (mGroupId == 0 && another.getGroupId() == 0) {
                 if (mId > another.getId()) return 1;
                 else if (mId < another.getId()) return -1;
                 else return 0;
            }
            // String.compareTo is case-sensitive and compares character codes, so "Zebra" sorts
            // before "apple".
            return mName.compareTo(another.getName());
        } else {

            if (mGroupId > another.getGroupId()) return 1;
            else if (mGroupId < another.getGroupId()) return -1;
            else return 0;
        }
    }

    private IconCategory(Parcel in) {
        mId = in.readLong();
        mName = in.readString();
        // The flag was written as 1 or 0, and any nonzero int reads back as true.
        mIsMyIconsCategory = (in.readInt() != 0);
        mGroupId = in.readInt();
    }

    public static final Parcelable.Creator<IconCategory> CREATOR = new Creator<IconCategory>() {
        @Override
        public IconCategory createFromParcel(Parcel source) {
            return new IconCategory(source);
        }

        @Override
        public IconCategory[] newArray(int size) {
            return new IconCategory[size];
        }
    };
}
