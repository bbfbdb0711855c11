/*
 * Holds a snapshot of the device's privacy choices: whether stats and crash reports may be sent,
 * and which agreement version was confirmed for each. It is built from a DevicePrivacy and carried
 * as a Parcel or serialized by Gson under the keys below. Any of the four fields may be null.
 * writeToParcel and the Parcel constructor encode each field with a leading marker byte, and they
 * must handle the fields in the same order.
 */
package com.solnenix.jalvazo.model.device;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.solnenix.jalvazo.utils.gson.GsonSerializable;

import javax.annotation.Nullable;

public class ConfirmedDevicePrivacy implements Parcelable, GsonSerializable {
    public static final Creator<ConfirmedDevicePrivacy> CREATOR = new Creator<ConfirmedDevicePrivacy>() {
        @Override
        public ConfirmedDevicePrivacy createFromParcel(final Parcel in) {
            return new ConfirmedDevicePrivacy(in);
        }

        @Override
        public ConfirmedDevicePrivacy[] newArray(final int size) {
            return new ConfirmedDevicePrivacy[size];
        }
    };
    private static final String JSON_KEY_ALLOW_SEND_STATS = "allow_send_stats";
    private static final String JSON_KEY_AUTO_SEND_CRASH = "auto_send_crash";

    /**
     * JSON names for the confirmed agreement version numbers.
     */
    private static final String CONFIRMED_STAT_AGREEMENT = "confirmed_stat_agreement";
    private static final String CONFIRMED_CRASH_AGREEMENT = "confirmed_crash_agreement";

    @Nullable
    @SerializedName(JSON_KEY_ALLOW_SEND_STATS)
    private Boolean mAllowSendStats;
    @Nullable
    @SerializedName(JSON_KEY_AUTO_SEND_CRASH)
    private Boolean mAutoSendCrash;
    @Nullable
    @SerializedName(CONFIRMED_STAT_AGREEMENT)
    private Integer mConfirmedStatAgreement;
    @Nullable
    @SerializedName(CONFIRMED_CRASH_AGREEMENT)
    private Integer mConfirmedCrashAgreement;

    /**
     * Reads fields in the exact order writeToParcel writes them, and any change to one must be
     * mirrored in the other.
     */
    protected ConfirmedDevicePrivacy(final Parcel in) {
        byte tmpAllowSendStats = in.readByte();
        // A Boolean byte is 0 for null, 1 for true and 2 for false. Any nonzero byte other than 1
        // reads back as false.
        mAllowSendStats = tmpAllowSendStats == 0 ? null : tmpAllowSendStats == 1;
        byte tmpAutoSendCrash = in.readByte();
        mAutoSendCrash = tmpAutoSendCrash == 0 ? null : tmpAutoSendCrash == 1;

        // A presence byte of 0 means null and no int follows. The int is read only when the byte
        // is nonzero, which keeps the stream aligned.
        if (in.readByte() == 0) {
            mConfirmedStatAgreement = null;
        } else {
            mConfirmedStatAgreement = in.readInt();
        }

        if (in.readByte() == 0) {
            mConfirmedCrashAgreement = null;
        } else {
            mConfirmedCrashAgreement = in.readInt();
        }
    }

    @Nullable
    public Boolean getAllowSendStats() {
        return mAllowSendStats;
    }

    @Nullable
    public Boolean getAutoSendCrash() {
        return mAutoSendCrash;
    }

    @Nullable
    public Integer getConfirmedCrashAgreement() {
        return mConfirmedCrashAgreement;
    }

    @Nullable
    public Integer getConfirmedStatAgreement() {
        return mConfirmedStatAgreement;
    }

    @Override
    public String toString() {
        return "ConfirmedDevicePrivacy{" +
                "mAllowSendStats=" + mAllowSendStats +
                ", mAutoSendCrash=" + mAutoSendCrash +
                ", mConfirmedStatAgreement=" + mConfirmedStatAgreement +
                ", mConfirmedCrashAgreement=" + mConfirmedCrashAgreement +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // Writes the same three-way encoding the constructor reads: null becomes 0, true becomes
        // 1, false becomes 2.
        dest.writeByte((byte) (mAllowSendStats == null ? 0 : mAllowSendStats ? 1 : 2));
        dest.writeByte((byte) (mAutoSendCrash == null ? 0 : mAutoSendCrash ? 1 : 2));

        // Writes a presence byte, then the int only when a value exists.
        if (mConfirmedStatAgreement == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(mConfirmedStatAgreement);
        }

        if (mConfirmedCrashAgreement == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(mConfirmedCrashAgreement);
        }
    }

    /**
     * devicePrivacy must be non-null. The two flags are copied as returned. An agreement version
     * stays null when the matching agreement is absent, which avoids dereferencing a missing
     * agreement.
     */
    public ConfirmedDevicePrivacy(final DevicePrivacy devicePrivacy) {
        mAllowSendStats = devicePrivacy.allowSendStats();
        if(devicePrivacy.getStatsAgreement()!=null) {
            mConfirmedStatAgreement = devicePrivacy.getStatsAgreement().getCurrentVersion();
        }
        mAutoSendCrash = devicePrivacy.autoSendCrash();
        if(devicePrivacy.getCrashAgreement()!=null) {
            mConfirmedCrashAgreement = devicePrivacy.getCrashAgreement().getCurrentVersion();
        }
    }
}
