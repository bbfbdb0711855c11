/*
 * Holds a string id and an IconInfo, which Gson fills from the keys id and icon and Parcels carry
 * between components. Both constructors are private, so instances come only from Gson or from
 * CREATOR.
 */
package com.solnenix.jalvazo.model.web;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.solnenix.jalvazo.utils.gson.GsonSerializable;

public final class IconPublishResponse implements Parcelable, GsonSerializable {

    private static final String ID = "id";
    private static final String ICON = "icon";

    @SerializedName(ID)
    private String mId;

    @SerializedName(ICON)
    private IconInfo mIcon;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(mId);
        // writeParcelable records the IconInfo class name ahead of its fields, which is why the
        // reader passes IconInfo's class loader to resolve that name.
        dest.writeParcelable(mIcon, 0);
    }

    private IconPublishResponse() {}

    private IconPublishResponse(Parcel in) {
        mId = in.readString();
        // The read mirrors the write order: the id string first, then the nested parcelable.
        mIcon = in.readParcelable(IconInfo.class.getClassLoader());
    }

    public static final Creator<IconPublishResponse> CREATOR = new Creator<IconPublishResponse>() {
        @Override
        public IconPublishResponse createFromParcel(Parcel source) {
            return new IconPublishResponse(source);
        }

        @Override
        public IconPublishResponse[] newArray(int size) {
            return new IconPublishResponse[size];
        }
    };
}
