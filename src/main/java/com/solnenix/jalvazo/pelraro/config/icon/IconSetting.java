package com.solnenix.jalvazo.pelraro.config.icon;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.solnenix.jalvazo.utils.gson.GsonSerializable;

/**
 * An icon setting with id, name and icon source.
 */
public class IconSetting implements Parcelable, GsonSerializable {

    /**
     * These names are the JSON keys and also the map keys used by Base64IconUtils.toSettingMap, so
     * both forms share one layout.
     */
    public static final String ID = "id", ICON = "icon", NAME = "name";

    @SerializedName(ID)
    private long mId;

    @SerializedName(NAME)
    private String mName;

    /**
     * The source of the image. It can be an URL or base64 encoded binary data.
     */
    @SerializedName(ICON)
    private String mIcon;

    IconSetting() {
    }

    /**
     * Equality uses only the id. Two settings with the same id but a different name or icon are
     * equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        IconSetting that = (IconSetting) o;

        return mId == that.mId;
    }

    /**
     * @return the source of the icon
     */
    public String getIcon() {
        return mIcon;
    }

    /**
     * @return the id of the image
     */
    public long getId() {
        return mId;
    }

    /**
     * @return the name of the image
     */
    public String getName() {
        return mName;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits, the same way as Long.hashCode. For example, id
        // 0x100000002 gives 1 ^ 2 = 3.
        return (int) (mId ^ (mId >>> 32));
    }

    /**
     * @param icon The source of the icon
     */
    public void setIcon(String icon) {
        mIcon = icon;
    }

    /**
     * @param id The id of the image
     */
    public void setId(long id) {
        mId = id;
    }

    /**
     * @param name The name of the image
     */
    public void setName(String name) {
        mName = name;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("IconSetting{");
        sb.append("mId=").append(mId);
        sb.append(", mName='").append(mName).append('\'');
        sb.append(", mIcon='").append(mIcon).append('\'');
        sb.append('}');
        return sb.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The field order is id, name, icon. The Parcel constructor must read them in this same order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.mId);
        dest.writeString(this.mName);
        dest.writeString(this.mIcon);
    }

    IconSetting(Parcel in) {
        this.mId = in.readLong();
        this.mName = in.readString();
        this.mIcon = in.readString();
    }

    public static final Parcelable.Creator<IconSetting> CREATOR = new Parcelable.Creator<IconSetting>() {
        public IconSetting createFromParcel(Parcel source) {
            return new IconSetting(source);
        }

        public IconSetting[] newArray(int size) {
            return new IconSetting[size];
        }
    };
}
