/*
 * Holds a region's code and name as two strings filled from JSON by Gson, and parcels them as two
 * strings, code first and region second. Its only constructor reads a Parcel and is protected.
 */
package com.solnenix.jalvazo.model.device;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.solnenix.jalvazo.utils.gson.GsonSerializable;

public class DeviceRegion implements GsonSerializable, Parcelable {

    private static final String KEY_CODE = "code";
    private static final String KEY_REGION = "region";

    @SerializedName(KEY_CODE)
    private String mCode;
    @SerializedName(KEY_REGION)
    private String mRegion;

    public static final Creator<DeviceRegion> CREATOR = new Creator<DeviceRegion>() {
        @Override
        public DeviceRegion createFromParcel(Parcel in) {
            return new DeviceRegion(in);
        }

        @Override
        public DeviceRegion[] newArray(int size) {
            return new DeviceRegion[size];
        }
    };

    /**
     * Reads code and then region, the order writeToParcel uses; either one may be null, since
     * writeString accepts null.
     */
    protected DeviceRegion(Parcel in) {
        mCode = in.readString();
        mRegion = in.readString();
    }

    public String getCode() {
        return mCode;
    }

    public String getRegion() {
        return mRegion;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mCode);
        dest.writeString(mRegion);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
