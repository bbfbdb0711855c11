/*
 * Carries a device's statistics opt-in and the statistics agreement version the user confirmed,
 * serialized by Gson and parceled with the same two-field layout as DevicePrivacySendCrashes.
 * Values go in only through setters; there are no getters.
 */
package com.solnenix.jalvazo.model.device;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.solnenix.jalvazo.utils.gson.GsonSerializable;

public class DevicePrivacySendStats implements Parcelable, GsonSerializable {

    /**
     * The JSON key is "confirmed_stat_agreement", with "stat" in the singular, unlike the
     * "allow_send_stats" key beside it; the JSON on the other side must use this exact spelling.
     */
    private static final String CONFIRMED_STATS_AGREEMENT = "confirmed_stat_agreement";
    private static final String ALLOW_SEND_STATS = "allow_send_stats";

    @SerializedName(ALLOW_SEND_STATS)
    private Boolean mAllowSendStats;
    @SerializedName(CONFIRMED_STATS_AGREEMENT)
    private Integer mConfirmedStatsAgreement;

    public static final Creator<DevicePrivacySendStats> CREATOR = new Creator<DevicePrivacySendStats>() {
        @Override
        public DevicePrivacySendStats createFromParcel(Parcel source) {
            return new DevicePrivacySendStats(source);
        }

        @Override
        public DevicePrivacySendStats[] newArray(int size) {
            return new DevicePrivacySendStats[size];
        }
    };

    public DevicePrivacySendStats() {
    }

    public void setAllowSendStats(Boolean allowSendStats) {
        mAllowSendStats = allowSendStats;
    }

    public void setConfirmedStatsAgreement(Integer confirmedStatsAgreement) {
        mConfirmedStatsAgreement = confirmedStatsAgreement;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null flag writes 0, true writes 1 and false writes 2; the version is written as 0 when
        // null, or as 1 followed by the int.
        dest.writeByte(this.mAllowSendStats == null ? (byte) 0 : this.mAllowSendStats ? (byte) 1 : (byte) 2);
        if (this.mConfirmedStatsAgreement == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(this.mConfirmedStatsAgreement);
        }
    }

    /**
     * Must read in the same order as the writes; any flag byte other than 0 or 1 reads as false.
     */
    protected DevicePrivacySendStats(Parcel in) {
        byte tmpMAllowSendStats = in.readByte();
        this.mAllowSendStats = tmpMAllowSendStats == 0 ? null : tmpMAllowSendStats == 1;
        if (in.readByte() == 0) {
            this.mConfirmedStatsAgreement = null;
        } else {
            this.mConfirmedStatsAgreement = in.readInt();
        }
    }
}
