/*
 * Holds one GUI status indicator flag, read from JSON under the key wifi_connection. Equality and
 * hashing use that value, and a Parcel carries it as a single byte.
 */
package com.solnenix.jalvazo.model.device;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.solnenix.jalvazo.utils.gson.GsonSerializable;

import java.util.Objects;

public class DeviceGuiStatusIndicators implements GsonSerializable, Parcelable {
    private static final String JSON_KEY_GUI_STATUS_INDICATOR = "wifi_connection";

    @SerializedName(JSON_KEY_GUI_STATUS_INDICATOR)
    private Boolean mWifiConnection;

    protected DeviceGuiStatusIndicators(Parcel in) {
        // Any nonzero byte reads as true; writeToParcel writes 1 only for TRUE.
        this.mWifiConnection = in.readByte() != 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DeviceGuiStatusIndicators)) return false;
        DeviceGuiStatusIndicators that = (DeviceGuiStatusIndicators) o;
        return Objects.equals(getWifiConnection(), that.getWifiConnection());
    }

    public Boolean getWifiConnection() {
        return mWifiConnection;
    }

    @Override
    public int hashCode() {
        return Objects.hash(getWifiConnection());
    }

    /**
     * Takes a primitive, so once set through here the field is never null.
     */
    public void setWifiConnection(boolean wifiConnection) {
        this.mWifiConnection = wifiConnection;
    }

    @Override
    public String toString() {
        return "DeviceGuiStatusIndicators{" +
                "mWifiConnection='" + mWifiConnection +
                '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Null and false both become 0, so a null value comes back as false after a round trip
        // through a Parcel.
        dest.writeByte((byte) (Boolean.TRUE.equals(this.mWifiConnection) ? 1 : 0));
    }

    public static final Creator<DeviceGuiStatusIndicators> CREATOR = new Creator<DeviceGuiStatusIndicators>() {
        @Override
        public DeviceGuiStatusIndicators createFromParcel(Parcel in) {
            return new DeviceGuiStatusIndicators(in);
        }

        @Override
        public DeviceGuiStatusIndicators[] newArray(int size) {
            return new DeviceGuiStatusIndicators[size];
        }
    };
}
