/*
 * Carries a device's crash-report opt-in and the crash agreement version the user confirmed, both
 * for Gson serialization and for passing through an Android Parcel. It has setters but no getters.
 * The flag uses the same JSON key, "auto_send_crash", as the crash flag in DevicePrivacy.
 */
package com.solnenix.jalvazo.model.device;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.solnenix.jalvazo.utils.gson.GsonSerializable;

public class DevicePrivacySendCrashes implements Parcelable, GsonSerializable {
    private static final String CONFIRMED_CRASH_AGREEMENT = "confirmed_crash_agreement";
    private static final String ALLOW_SEND_CRASH = "auto_send_crash";

    @SerializedName(ALLOW_SEND_CRASH)
    private Boolean mAllowSendCrash;
    @SerializedName(CONFIRMED_CRASH_AGREEMENT)
    private Integer mConfirmedCrashAgreement;

    public static final Creator<DevicePrivacySendCrashes> CREATOR = new Creator<DevicePrivacySendCrashes>() {
        @Override
        public DevicePrivacySendCrashes createFromParcel(Parcel source) {
            return new DevicePrivacySendCrashes(source);
        }

        @Override
        public DevicePrivacySendCrashes[] newArray(int size) {
            return new DevicePrivacySendCrashes[size];
        }
    };

    public DevicePrivacySendCrashes() {
    }

    public void setAllowSendCrash(Boolean allowSendCrash) {
        mAllowSendCrash = allowSendCrash;
    }

    public void setConfirmedCrashAgreement(Integer confirmedCrashAgreement) {
        mConfirmedCrashAgreement = confirmedCrashAgreement;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The flag byte is 0 for null, 1 for true and 2 for false; the version follows as a
        // presence byte and, only when present, an int.
        dest.writeByte(this.mAllowSendCrash == null ? (byte) 0 : this.mAllowSendCrash ? (byte) 1 : (byte) 2);
        if (this.mConfirmedCrashAgreement == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(this.mConfirmedCrashAgreement);
        }
    }

    /**
     * Reads in writeToParcel's order; a flag byte of 2 reads back as false, and a zero presence
     * byte means no int follows.
     */
    protected DevicePrivacySendCrashes(Parcel in) {
        byte tmpMAllowSendCrash = in.readByte();
        this.mAllowSendCrash = tmpMAllowSendCrash == 0 ? null : tmpMAllowSendCrash == 1;
        if (in.readByte() == 0) {
            this.mConfirmedCrashAgreement = null;
        } else {
            this.mConfirmedCrashAgreement = in.readInt();
        }
    }
}
