/*
 * Pairs an int id with a nested IconResObjectData carrying a long id, a name and an icon string.
 * Gson writes them under the keys id and data, and inside data under id, name and icon. Neither
 * level is Parcelable, and the outer object's values are set only through its constructor.
 */
package com.solnenix.jalvazo.model.web;

import com.google.gson.annotations.SerializedName;
import com.solnenix.jalvazo.utils.gson.GsonSerializable;

public class IconResObject implements GsonSerializable {

    private static final String ID = "id";
    private static final String DATA = "data";

    @SerializedName(ID)
    private int mId;
    @SerializedName(DATA)
    private IconResObjectData mData;

    public IconResObject(int id, IconResObjectData data) {
        mId = id;
        mData = data;
    }

    public IconResObjectData getmData() {
        return mData;
    }

    public int getmId() {
        return mId;
    }

    /**
     * The public no-argument constructor gives Gson a way to build the object, and the
     * three-argument one builds it in code; its fields have no setters.
     */
    public static final class IconResObjectData implements GsonSerializable {

        private static final String ID = "id";
        private static final String NAME = "name";
        private static final String ICON = "icon";

        @SerializedName(ID)
        private long mId;
        @SerializedName(NAME)
        private String mName;
        @SerializedName(ICON)
        private String mIcon;

        public String getmIcon() {
            return mIcon;
        }

        public long getmId() {
            return mId;
        }

        public String getmName() {
            return mName;
        }

        public IconResObjectData() {}

        public IconResObjectData(long id, String name, String icon) {

            mId = id;
            mName = name;
            mIcon = icon;
        }
    }
}
