/*
 * Carries a QR request from a settings page between components as a Parcelable. data is its only
 * field, written to and read back from the Parcel as a single string.
 */
package com.solnenix.jalvazo.model.web.WebSettings;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.solnenix.jalvazo.utils.json.JsonModel;

/**
 * A settings web page's request for a QR code scan; the scanned text goes back in data.
 */
public class JSSQrObject implements JsonModel, Parcelable {

    @SerializedName("data")
    private String data;

    /**
     * Overwrites whatever the page sent in data; there is no getter, so the value leaves only
     * through Gson or the Parcel.
     */
    public void setData(String data) {
        this.data = data;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(data);
    }

    public static final Parcelable.Creator<JSSQrObject> CREATOR = new Creator<JSSQrObject>() {
        @Override
        public JSSQrObject createFromParcel(Parcel source) {
            JSSQrObject object = new JSSQrObject();
            object.data = source.readString();
            return object;
        }

        @Override
        public JSSQrObject[] newArray(int size) {
            return new JSSQrObject[size];
        }
    };
}
