/*
 * Holds one device's Wi-Fi settings and status in fields whose JSON keys are fixed by Gson's
 * @SerializedName, and carries them between Android components as a Parcelable. The raw fields
 * keep whatever was read, and the getters normalize them on the way out: mode and security fall
 * back to defaults for empty or unrecognized text, and missing booleans and strength read as false
 * and 0. The DNS list converts to and from comma-separated text. SignalStrength sorts a 0–100
 * level into four labelled buckets, and the nested WPAEnterprise credentials travel inside the
 * parent's parcel.
 */
package com.solnenix.jalvazo.model.device;

import util.Logger;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.google.common.base.CharMatcher;
import com.google.common.base.Splitter;
import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.utils.gson.GsonSerializable;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public final class DeviceInfoWifi implements Parcelable, GsonSerializable {

    /**
     * Log tag used by getMode and getSecurity when they replace an unexpected value with a
     * default.
     */
    private static final String TAG = "DeviceInfoWifi";

    private static final String JSON_KEY_AVAILABLE = "available";
    private static final String JSON_KEY_HIDDEN = "hidden";
    private static final String JSON_KEY_ACTIVE = "active";
    private static final String JSON_KEY_MODE = "mode";
    private static final String JSON_KEY_ESSID = "essid";
    private static final String JSON_KEY_PASSWORD = "password";
    private static final String JSON_KEY_ENCRYPTION = "encryption";
    private static final String JSON_KEY_ADDRESS = "address";
    private static final String JSON_KEY_IP = "ip";
    private static final String JSON_KEY_MASK = "mask";
    private static final String JSON_KEY_ROUTER = "router";
    private static final String JSON_KEY_DNS = "dns";
    private static final String JSON_KEY_STRENGTH = "strength";
    private static final String JSON_KEY_WPA_ENTERPRISE = "wpa_enterprise";

    /**
     * Buckets a numeric signal level and pairs each bucket with a string resource for display.
     */
    public enum SignalStrength {

        POOR(R.string.signal_strength_poor),
        FAIR(R.string.signal_strength_fair),
        GOOD(R.string.signal_strength_good),
        EXCELLENT(R.string.signal_strength_excellent);

        /**
         * MIN_EXCELLENT and MIN_FAIR are derived from MIN_GOOD, giving 75 and 25 when MIN_GOOD is
         * 50, so changing MIN_GOOD moves all three thresholds together.
         */
        private static final int MIN_GOOD = 50;
        private static final int MIN_EXCELLENT = MIN_GOOD + (MIN_GOOD / 2);
        private static final int MIN_FAIR = MIN_GOOD - (MIN_GOOD / 2);
        private static final int MAX = 100;

        @StringRes
        public final int displayTextResId;

        SignalStrength(@StringRes int displayTextResId) {
            this.displayTextResId = displayTextResId;
        }

        /**
         * Each threshold is checked with a strict greater-than from the top down, so a level equal
         * to a threshold falls into the lower bucket: 76 gives EXCELLENT, 75 and 51 give GOOD, 50
         * and 26 give FAIR, and 25 down to 0 give POOR. Levels below 0 or above 100 throw
         * IllegalArgumentException instead of being clamped.
         */
        public static SignalStrength fromLevel(int level) {
            if (level < 0 || level > MAX) {
                throw new IllegalArgumentException("level must be in range [0;" + MAX + "]");
            }

            if (level > MIN_EXCELLENT) {
                return EXCELLENT;
            }

            if (level > MIN_GOOD) {
                return GOOD;
            }

            if (level > MIN_FAIR) {
                return FAIR;
            }

            return POOR;
        }

    }

    public static class WPAEnterprise implements Parcelable, GsonSerializable {

        /**
         * Lets Android rebuild a WPAEnterprise from a parcel; the parent's constructor reaches it
         * through readParcelable.
         */
        public static final Parcelable.Creator<WPAEnterprise> CREATOR = new Parcelable.Creator<WPAEnterprise>() {
            @Override
            public WPAEnterprise createFromParcel(Parcel source) {
                return new WPAEnterprise(source);
            }

            @Override
            public WPAEnterprise[] newArray(int size) {
                return new WPAEnterprise[size];
            }
        };

        private static final String JSON_KEY_USERNAME = "username";
        private static final String JSON_KEY_PASSWORD = "password";

        @SerializedName(JSON_KEY_USERNAME)
        private String mUsername;

        @SerializedName(JSON_KEY_PASSWORD)
        private String mPassword;

        public WPAEnterprise() {
        }

        /**
         * Requires the exact same runtime class and compares both credentials, treating two nulls
         * as equal.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (o == null || getClass() != o.getClass())
                return false;

            WPAEnterprise that = (WPAEnterprise) o;

            if (mUsername != null ? !mUsername.equals(that.mUsername) : that.mUsername != null)
                return false;

            return mPassword != null ? mPassword.equals(that.mPassword)
                    : that.mPassword == null;
        }

        public String getPassword() {
            return mPassword;
        }

        public String getUsername() {
            return mUsername;
        }

        /**
         * Hashes the same two fields that equals compares, so equal instances always share a hash
         * code.
         */
        @Override
        public int hashCode() {
            int result = mUsername != null ? mUsername.hashCode() : 0;
            result = 31 * result + (mPassword != null ? mPassword.hashCode() : 0);
            return result;
        }

        public void setPassword(String password) {
            mPassword = password;
        }

        public void setUsername(String username) {
            mUsername = username;
        }

        @Override
        public String toString() {
            return "WPAEnterprise{" +
                    "mUsername='" + mUsername + '\'' +
                    ", mPassword='" + mPassword + '\'' +
                    '}';
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Username is written before password, and the Parcel constructor below must read them
         * back in that same order.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(mUsername);
            dest.writeString(mPassword);
        }

        /**
         * Reads the strings in the order writeToParcel wrote them; a null written string comes
         * back as null.
         */
        protected WPAEnterprise(Parcel in) {
            mUsername = in.readString();
            mPassword = in.readString();
        }

    }

    /**
     * Boxed Booleans keep three states: true, false, or null when the JSON omitted the key.
     * isAvailable and isActive fold null into false.
     */
    @SerializedName(JSON_KEY_AVAILABLE)
    private Boolean mAvailable;

    @SerializedName(JSON_KEY_HIDDEN)
    private Boolean mHidden;

    @SerializedName(JSON_KEY_ACTIVE)
    private Boolean mActive;

    /**
     * Raw mode text exactly as received; getMode filters it against the CONNECTION_MODE_
     * constants.
     */
    @SerializedName(JSON_KEY_MODE)
    private String mMode;

    @SerializedName(JSON_KEY_ESSID)
    private String mEssid;

    @SerializedName(JSON_KEY_PASSWORD)
    private String mPassword;

    /**
     * Raw encryption text; getSecurity maps it to one of four accepted labels.
     */
    @SerializedName(JSON_KEY_ENCRYPTION)
    private String mEncryption;

    @SerializedName(JSON_KEY_ADDRESS)
    private String mAddress;

    @SerializedName(JSON_KEY_IP)
    private String mIp;

    @SerializedName(JSON_KEY_MASK)
    private String mMask;

    @SerializedName(JSON_KEY_ROUTER)
    private String mRouter;

    @SerializedName(JSON_KEY_DNS)
    private List<String> mDns;

    /**
     * Null when no strength was supplied; getStrength reports that as 0.
     */
    @SerializedName(JSON_KEY_STRENGTH)
    private Integer mStrength;

    @SerializedName(JSON_KEY_WPA_ENTERPRISE)
    private WPAEnterprise mWpaEnterprise;

    /**
     * The only values getMode can return; any other stored mode is reported as
     * CONNECTION_MODE_UNKNOWN.
     */
    public static final String CONNECTION_MODE_UNKNOWN = "unknown";
    public static final String CONNECTION_MODE_MASTER = "master";
    public static final String CONNECTION_MODE_STATIC = "static";
    public static final String CONNECTION_MODE_DHCP = "dhcp";

    public DeviceInfoWifi() {
    }

    /**
     * Compares all fourteen stored fields, including the DNS list element by element and the
     * nested WPAEnterprise through its own equals. It uses the raw fields rather than the
     * normalizing getters, so an empty mode and an unknown mode are not equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;

        if (o == null)
            return false;

        if (DeviceInfoWifi.class != o.getClass())
            return false;

        DeviceInfoWifi that = (DeviceInfoWifi) o;

        if (mAvailable != null ? !mAvailable.equals(that.mAvailable) : that.mAvailable != null)
            return false;

        if (mHidden != null ? !mHidden.equals(that.mHidden) : that.mHidden != null)
            return false;

        if (mActive != null ? !mActive.equals(that.mActive) : that.mActive != null)
            return false;

        if (mMode != null ? !mMode.equals(that.mMode) : that.mMode != null)
            return false;

        if (mEssid != null ? !mEssid.equals(that.mEssid) : that.mEssid != null)
            return false;

        if (mPassword != null ? !mPassword.equals(that.mPassword) : that.mPassword != null)
            return false;

        if (mEncryption != null ? !mEncryption.equals(that.mEncryption)
                : that.mEncryption != null)
            return false;

        if (mAddress != null ? !mAddress.equals(that.mAddress) : that.mAddress != null)
            return false;

        if (mIp != null ? !mIp.equals(that.mIp) : that.mIp != null)
            return false;

        if (mMask != null ? !mMask.equals(that.mMask) : that.mMask != null)
            return false;

        if (mRouter != null ? !mRouter.equals(that.mRouter) : that.mRouter != null)
            return false;

        if (mDns != null ? !mDns.equals(that.mDns) : that.mDns != null)
            return false;

        if (mStrength != null ? !mStrength.equals(that.mStrength) : that.mStrength != null)
            return false;

        return mWpaEnterprise != null ? mWpaEnterprise.equals(that.mWpaEnterprise) :
                that.mWpaEnterprise == null;
    }

    public String getAddress() {
        return mAddress;
    }

    public List<String> getDns() {
        return mDns;
    }

    /**
     * Joins the DNS entries with commas and no spaces, so a list of "a" and "b" gives "a,b". A
     * null list gives null and an empty list gives an empty string. A null element is appended as
     * the text "null". The capacity of 45 is only a starting size; the builder grows as needed.
     */
    @Nullable
    public String getDnsCommaSeparated() {
        if (mDns == null) {
            return null;
        }

        StringBuilder builder = new StringBuilder(45);
        int count = mDns.size();
        for (int i = 0; i < count; i++) {
            builder.append(mDns.get(i));
            if (i != count - 1) {
                builder.append(',');
            }
        }

        return builder.toString();
    }

    public String getEssid() {
        return mEssid;
    }

    public String getIp() {
        return mIp;
    }

    public String getMask() {
        return mMask;
    }

    /**
     * Empty or null mode yields CONNECTION_MODE_UNKNOWN without logging. A recognized value is
     * returned as stored, and any other value is logged and also reported as unknown. The match is
     * case-sensitive, so "DHCP" counts as unknown.
     */
    public String getMode() {
        String mode = mMode;
        if (TextUtils.isEmpty(mode)) {
            return CONNECTION_MODE_UNKNOWN;
        }

        switch (mode) {
            case CONNECTION_MODE_MASTER:
            case CONNECTION_MODE_STATIC:
            case CONNECTION_MODE_DHCP:
                return mode;
            default: {
                Logger.log(TAG, "getMode() unknown mode: " + mode);
                return CONNECTION_MODE_UNKNOWN;
            }
        }
    }

    public String getPassword() {
        return mPassword;
    }

    public String getRouter() {
        return mRouter;
    }

    /**
     * Falls back to "open" whenever the encryption is missing or not one of the four listed
     * labels, logging in both cases. Matching is case-sensitive, so "wpa2" is logged as unexpected
     * and reported as "open".
     */
    public String getSecurity() {
        String encryption = mEncryption;
        if (TextUtils.isEmpty(encryption)) {
            Logger.log(TAG, "getSecurity() empty security");
            return "open";
        }

        switch (encryption) {
            case "WEP":
            case "WPA":
            case "WPA2":
            case "open":
                return encryption;
            default: {
                Logger.log(TAG, "getSecurity() unexpected security: " + encryption);
                return "open";
            }
        }
    }

    /**
     * Unboxes the strength with 0 as the default, which SignalStrength.fromLevel would place in
     * POOR.
     */
    public int getStrength() {
        return mStrength == null ? 0 : mStrength;
    }

    public WPAEnterprise getWpaEnterprise() {
        return mWpaEnterprise;
    }

    /**
     * Combines the same fields in the same order as equals, using 31 as the multiplier and 0 for
     * each null field.
     */
    @Override
    public int hashCode() {
        int result = mAvailable != null ? mAvailable.hashCode() : 0;
        result = 31 * result + (mHidden != null ? mHidden.hashCode() : 0);
        result = 31 * result + (mActive != null ? mActive.hashCode() : 0);
        result = 31 * result + (mMode != null ? mMode.hashCode() : 0);
        result = 31 * result + (mEssid != null ? mEssid.hashCode() : 0);
        result = 31 * result + (mPassword != null ? mPassword.hashCode() : 0);
        result = 31 * result + (mEncryption != null ? mEncryption.hashCode() : 0);
        result = 31 * result + (mAddress != null ? mAddress.hashCode() : 0);
        result = 31 * result + (mIp != null ? mIp.hashCode() : 0);
        result = 31 * result + (mMask != null ? mMask.hashCode() : 0);
        result = 31 * result + (mRouter != null ? mRouter.hashCode() : 0);
        result = 31 * result + (mDns != null ? mDns.hashCode() : 0);
        result = 31 * result + (mStrength != null ? mStrength.hashCode() : 0);
        result = 31 * result + (mWpaEnterprise != null ? mWpaEnterprise.hashCode() : 0);
        return result;
    }

    /**
     * A missing value counts as inactive.
     */
    public boolean isActive() {
        return mActive != null && mActive;
    }

    /**
     * A missing value counts as unavailable.
     */
    public boolean isAvailable() {
        return mAvailable != null && mAvailable;
    }

    public void setAddress(String address) {
        mAddress = address;
    }

    public void setDns(List<String> dns) {
        mDns = dns;
    }

    /**
     * Strips every whitespace character before splitting on commas and drops empty pieces. For
     * example, " a , ,b " becomes "a,,b" and then the list [a, b]. An empty or blank input gives
     * an empty list rather than null, and only a null argument clears the list. Guava's
     * splitToList returns an unmodifiable list.
     */
    public void setDnsFromCommaSeparatedString(@Nullable String dns) {
        if (dns == null) {
            mDns = null;
        } else {
            mDns = Splitter.on(',')
                    .omitEmptyStrings()
                    .splitToList(CharMatcher.whitespace()
                            .removeFrom(dns)
                    );
        }
    }

    public void setEncryption(String encryption) {
        mEncryption = encryption;
    }

    public void setEssid(String essid) {
        mEssid = essid;
    }

    public void setHidden(Boolean hidden) {
        mHidden = hidden;
    }

    public void setIp(String ip) {
        mIp = ip;
    }

    public void setMask(String mask) {
        mMask = mask;
    }

    public void setMode(String mode) {
        mMode = mode;
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    public void setRouter(String router) {
        mRouter = router;
    }

    public void setWpaEnterprise(WPAEnterprise wpaEnterprise) {
        mWpaEnterprise = wpaEnterprise;
    }

    @Override
    public String toString() {
        return "DeviceInfoWifi{" +
                "mAvailable=" + mAvailable +
                ", mHidden=" + mHidden +
                ", mActive=" + mActive +
                ", mMode='" + mMode + '\'' +
                ", mEssid='" + mEssid + '\'' +
                ", mPassword='" + mPassword + '\'' +
                ", mEncryption='" + mEncryption + '\'' +
                ", mAddress='" + mAddress + '\'' +
                ", mIp='" + mIp + '\'' +
                ", mMask='" + mMask + '\'' +
                ", mRouter='" + mRouter + '\'' +
                ", mDns=" + mDns +
                ", mStrength=" + mStrength +
                ", mWpaEnterprise=" + mWpaEnterprise +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The field order here is the parcel format and must match the Parcel constructor exactly, or
     * every later field is read from the wrong bytes.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each nullable Boolean is written as one byte: 0 for null, 1 for true, 2 for false.
        dest.writeByte(mAvailable == null ? (byte) 0 : (byte) (mAvailable ? 1 : 2));
        dest.writeByte(mHidden == null ? (byte) 0 : (byte) (mHidden ? 1 : 2));
        dest.writeByte(mActive == null ? (byte) 0 : (byte) (mActive ? 1 : 2));
        dest.writeString(this.mMode);
        dest.writeString(this.mEssid);
        dest.writeString(this.mPassword);
        dest.writeString(this.mEncryption);
        dest.writeString(this.mAddress);
        dest.writeString(this.mIp);
        dest.writeString(this.mMask);
        dest.writeString(this.mRouter);
        // A null list is written so that createStringArrayList reads it back as null, keeping
        // absent and empty lists distinct.
        dest.writeStringList(this.mDns);
        // A presence byte comes first so a null strength survives the round trip; the int follows
        // only when the byte is 1.
        if (this.mStrength == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(mStrength);
        }

        // Writes the nested object together with its class name so that readParcelable can find
        // WPAEnterprise.CREATOR; null is allowed.
        dest.writeParcelable(this.mWpaEnterprise, flags);
    }

    /**
     * Reads the fields back in the order writeToParcel wrote them.
     */
    protected DeviceInfoWifi(Parcel in) {
        byte availableByte = in.readByte();
        // Byte 0 restores null, byte 1 restores true, and any other byte, normally 2, restores
        // false.
        mAvailable = availableByte == 0 ? null : availableByte == 1;

        byte hiddenByte = in.readByte();
        mHidden = hiddenByte == 0 ? null : hiddenByte == 1;

        byte activeByte = in.readByte();
        mActive = activeByte == 0 ? null : activeByte == 1;

        this.mMode = in.readString();
        this.mEssid = in.readString();
        this.mPassword = in.readString();
        this.mEncryption = in.readString();
        this.mAddress = in.readString();
        this.mIp = in.readString();
        this.mMask = in.readString();
        this.mRouter = in.readString();
        this.mDns = in.createStringArrayList();
        // Reads the presence byte first; the int is only present when that byte is nonzero.
        if (in.readByte() == 0) {
            mStrength = null;
        } else {
            mStrength = in.readInt();
        }

        // Passes WPAEnterprise's class loader so the nested parcelable's class can be resolved
        // while unparcelling.
        this.mWpaEnterprise = in.readParcelable(WPAEnterprise.class.getClassLoader());
    }

    /**
     * Entry point Android uses to rebuild instances and arrays of DeviceInfoWifi from a Parcel.
     */
    public static final Parcelable.Creator<DeviceInfoWifi> CREATOR =
            new Parcelable.Creator<DeviceInfoWifi>() {
                @Override
                public DeviceInfoWifi createFromParcel(Parcel source) {
                    return new DeviceInfoWifi(source);
                }

                @Override
                public DeviceInfoWifi[] newArray(int size) {
                    return new DeviceInfoWifi[size];
                }
            };

}
