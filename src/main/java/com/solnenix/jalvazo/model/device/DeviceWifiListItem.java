/*
 * Holds one Wi-Fi network entry as a plain value object that moves three ways: Gson fills or
 * writes its fields through the JSON keys, a Parcel carries it between Android components, and
 * compareTo sorts it by signal strength. The Parcel constructor and writeToParcel must keep the
 * same seven-field order, because reading is positional. getSecurity narrows the raw encryption
 * string to a fixed set of values while setSecurity stores whatever it is given, and equals and
 * hashCode work on the raw fields.
 */
package com.solnenix.jalvazo.model.device;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.solnenix.jalvazo.utils.gson.GsonSerializable;

public final class DeviceWifiListItem implements Parcelable, GsonSerializable, Comparable<DeviceWifiListItem> {

    /**
     * Rebuilds items from a Parcel through the package-private constructor; Android looks this
     * field up by name, so it must stay public, static and named CREATOR.
     */
    public static final Creator<DeviceWifiListItem> CREATOR = new Creator<DeviceWifiListItem>() {
        @Override
        public DeviceWifiListItem createFromParcel(final Parcel in) {
            return new DeviceWifiListItem(in);
        }

        @Override
        public DeviceWifiListItem[] newArray(final int size) {
            return new DeviceWifiListItem[size];
        }
    };
    private static final String JSON_KEY_ESSID = "essid";
    private static final String JSON_KEY_CHANNEL = "channel";
    private static final String JSON_KEY_MODE = "mode";
    private static final String JSON_KEY_ADDRESS = "address";
    private static final String JSON_KEY_ENCRYPTION = "encryption";
    private static final String JSON_KEY_STRENGTH = "strength";
    private static final String JSON_KEY_HIDDEN = "hidden";
    @SerializedName(JSON_KEY_HIDDEN)
    private boolean mHidden;
    @SerializedName(JSON_KEY_ESSID)
    private String mEssid;
    @SerializedName(JSON_KEY_CHANNEL)
    private int mChannel;
    @SerializedName(JSON_KEY_MODE)
    private String mMode;
    @SerializedName(JSON_KEY_ADDRESS)
    private String mAddress;
    @SerializedName(JSON_KEY_ENCRYPTION)
    private String mEncryption;
    @SerializedName(JSON_KEY_STRENGTH)
    private int mStrength;

    /**
     * Reads fields in exactly the order writeToParcel writes them; the boolean travels as an int,
     * and any nonzero value means hidden.
     */
    DeviceWifiListItem(final Parcel in) {
        mHidden = in.readInt() != 0;
        mEssid = in.readString();
        mChannel = in.readInt();
        mMode = in.readString();
        mAddress = in.readString();
        mEncryption = in.readString();
        mStrength = in.readInt();
    }

    /**
     * Nothing in this code calls it; a no-arg constructor lets reflective deserializers such as
     * Gson build an instance before filling its fields.
     */
    @SuppressWarnings("unused")
    public DeviceWifiListItem() {
    }

    public int getChannel() {
        return mChannel;
    }

    public String getEssid() {
        return mEssid;
    }

    public String getMode() {
        return mMode;
    }

    public String getAddress() {
        return mAddress;
    }

    public int getStrength() {
        return mStrength;
    }

    public boolean isHidden() {
        return mHidden;
    }

    public void setMode(final String mode) {
        mMode = mode;
    }

    /**
     * Returns the stored encryption only when it is one of five known names. Null, empty or any
     * other value, such as "WPA3", yields "open", so the result can differ from what setSecurity
     * stored.
     */
    public String getSecurity() {
        if (TextUtils.isEmpty(mEncryption)) {
            return "open";
        } else {
            switch (mEncryption) {
                case "open":
                case "WPAEnterprise":
                case "WPA":
                case "WPA2":
                case "WEP": {
                    return mEncryption;
                }
            }
        }
        return "open";
    }

    public void setAddress(final String address) {
        mAddress = address;
    }

    public void setChannel(final int channel) {
        mChannel = channel;
    }

    public void setEssid(final String essid) {
        mEssid = essid;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void setHidden(final boolean hidden) {
        mHidden = hidden;
    }

    /**
     * Stores the raw value into mEncryption without checking it; filtering happens only on read,
     * in getSecurity.
     */
    public void setSecurity(final String security) {
        mEncryption = security;
    }

    public void setStrength(final int strength) {
        mStrength = strength;
    }

    @Override
    public String toString() {
        return "DeviceWifiListItem{" +
                "mManual=" + mHidden +
                ", mEssid='" + mEssid + '\'' +
                ", mChannel=" + mChannel +
                ", mMode='" + mMode + '\'' +
                ", mAddress='" + mAddress + '\'' +
                ", mEncryption='" + mEncryption + '\'' +
                ", mStrength=" + mStrength +
                '}';
    }

    /**
     * The field order here defines the Parcel layout that the Parcel constructor reads back, so
     * change both together.
     */
    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeInt(mHidden ? 1 : 0);
        dest.writeString(mEssid);
        dest.writeInt(mChannel);
        dest.writeString(mMode);
        dest.writeString(mAddress);
        dest.writeString(mEncryption);
        dest.writeInt(mStrength);
    }

    /**
     * Combines all seven fields, the same ones equals compares, so equal items hash alike.
     */
    @Override
    public int hashCode() {
        int result = (mHidden ? 1 : 0);
        result = 31 * result + (mEssid != null ? mEssid.hashCode() : 0);
        result = 31 * result + mChannel;
        result = 31 * result + (mMode != null ? mMode.hashCode() : 0);
        result = 31 * result + (mAddress != null ? mAddress.hashCode() : 0);
        result = 31 * result + (mEncryption != null ? mEncryption.hashCode() : 0);
        result = 31 * result + mStrength;
        return result;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || DeviceWifiListItem.class != o.getClass()) {
            return false;
        }

        final DeviceWifiListItem that = (DeviceWifiListItem) o;

        if (mHidden != that.mHidden) {
            return false;
        }
        if (mChannel != that.mChannel) {
            return false;
        }
        if (mStrength != that.mStrength) {
            return false;
        }
        if (mEssid != null ? !mEssid.equals(that.mEssid) : that.mEssid != null) {
            return false;
        }
        if (mMode != null ? !mMode.equals(that.mMode) : that.mMode != null) {
            return false;
        }
        if (mAddress != null ? !mAddress.equals(that.mAddress) : that.mAddress != null) {
            return false;
        }
        return mEncryption != null ? mEncryption.equals(that.mEncryption) : that.mEncryption == null;
    }

    /**
     * Sorts by strength, highest first: an item with 80 compared against one with 50 returns -1
     * and comes before it. Equal strengths return 0 whatever the other fields hold.
     */
    @Override
    public int compareTo(final DeviceWifiListItem another) {
        if (mStrength == another.mStrength) {
            return 0;
        }
        return mStrength > another.mStrength ? -1 : 1;
    }
}
