package com.solnenix.jalvazo.pelraro.config.icon;

import android.os.Parcel;
import android.os.Parcelable;

import com.solnenix.jalvazo.model.web.IconInfo;

/**
 * Base64-encoded icon info.
 */
public class Base64IconInfo extends IconInfo {

    /**
     * A Base64-encoded icon data. It's transient, so Gson skips it; it is still written to a Parcel.
     */
    private transient String mData;

    protected Base64IconInfo() {
    }

    /**
     * Copies only name, author, id and url. The Base64 data stays null until setData is called.
     * Null input gives null.
     */
    public static Base64IconInfo fromIconInfo(IconInfo iconInfo) {
        if (iconInfo == null) {
            return null;
        }

        Base64IconInfo target = new Base64IconInfo();

        target.setName(iconInfo.getName());
        target.setAuthor(iconInfo.getAuthor());
        target.setId(iconInfo.getId());
        target.setUrl(iconInfo.getUrl());

        return target;
    }

    /**
     * @return the Base64-encoded icon data, or null if it is not set
     */
    public String getData() {
        return mData;
    }

    /**
     * Package-private, so only classes in this package can set the encoded data.
     */
    void setData(String data) {
        mData = data;
    }

    /**
     * The data is written after the parent's fields. The Parcel constructor must read it back in
     * the same place.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(mData);
    }

    protected Base64IconInfo(Parcel in) {
        super(in);
        mData = in.readString();
    }

    public static final Parcelable.Creator<Base64IconInfo> CREATOR = new Parcelable.Creator<Base64IconInfo>() {
        public Base64IconInfo createFromParcel(Parcel source) {
            return new Base64IconInfo(source);
        }

        public Base64IconInfo[] newArray(int size) {
            return new Base64IconInfo[size];
        }
    };
}
