/*
 * Holds a device's privacy settings, which Gson reads from and writes to JSON by field name. There
 * are two opt-in flags, one for sending statistics and one for sending crash reports
 * automatically, plus a nested agreement record for each. The flags are boxed, so a key missing
 * from JSON stays null, and the accessors turn that null into false. The same data also travels
 * through an Android Parcel, where the outer writer and the private constructor must handle fields
 * in the same order, and the nested record parcels itself the same way.
 */
package com.solnenix.jalvazo.model.device;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.solnenix.jalvazo.utils.gson.GsonSerializable;

public final class DevicePrivacy implements Parcelable, GsonSerializable {

    private static final String AUTO_SEND_CRASH = "auto_send_crash";
    private static final String ALLOW_SEND_STATS = "allow_send_stats";
    private static final String STATS_AGREEMENT = "stats_agreement";
    private static final String CRASH_AGREEMENT = "crash_agreement";

    /**
     * Boxed rather than primitive so an absent JSON key stays null; equals, hashCode and the
     * parcel format all tell null apart from false.
     */
    @SerializedName(AUTO_SEND_CRASH)
    private Boolean mAutoSendCrash;
    @SerializedName(ALLOW_SEND_STATS)
    private Boolean mAllowSendStats;
    @SerializedName(STATS_AGREEMENT)
    private PrivacyAgreement mStatsAgreement;
    @SerializedName(CRASH_AGREEMENT)
    private PrivacyAgreement mCrashAgreement;
    public static final Creator<DevicePrivacy> CREATOR = new Creator<DevicePrivacy>() {
        public DevicePrivacy createFromParcel(Parcel source) {
            return new DevicePrivacy(source);
        }

        public DevicePrivacy[] newArray(int size) {
            return new DevicePrivacy[size];
        }
    };

    /**
     * A null flag, for example after Gson reads JSON without this key, is reported as false, so
     * callers never see a third state.
     */
    public boolean allowSendStats() {
        return mAllowSendStats != null ? mAllowSendStats : false;
    }

    public boolean autoSendCrash() {
        return mAutoSendCrash != null ? mAutoSendCrash : false;
    }

    /**
     * Compares all four fields null-safely; the agreements compare through
     * PrivacyAgreement.equals, so they match when their versions and text URL match.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        DevicePrivacy that = (DevicePrivacy) o;

        if (mAutoSendCrash != null ? !mAutoSendCrash.equals(that.mAutoSendCrash) : that.mAutoSendCrash != null) {
            return false;
        }
        if (mAllowSendStats != null ? !mAllowSendStats.equals(that.mAllowSendStats) : that.mAllowSendStats != null) {
            return false;
        }
        if (mStatsAgreement != null ? !mStatsAgreement.equals(that.mStatsAgreement) : that.mStatsAgreement != null) {
            return false;
        }
        return mCrashAgreement != null ? mCrashAgreement.equals(that.mCrashAgreement) : that.mCrashAgreement == null;

    }

    public PrivacyAgreement getCrashAgreement() {
        return mCrashAgreement;
    }

    public PrivacyAgreement getStatsAgreement() {
        return mStatsAgreement;
    }

    /**
     * Uses the same four fields as equals, with multiplier 31 and 0 for null, so objects that are
     * equal get the same hash.
     */
    @Override
    public int hashCode() {
        int result = mAutoSendCrash != null ? mAutoSendCrash.hashCode() : 0;
        result = 31 * result + (mAllowSendStats != null ? mAllowSendStats.hashCode() : 0);
        result = 31 * result + (mStatsAgreement != null ? mStatsAgreement.hashCode() : 0);
        result = 31 * result + (mCrashAgreement != null ? mCrashAgreement.hashCode() : 0);
        return result;
    }

    /**
     * Takes a primitive, so after this call the field is no longer null; the agreements have no
     * setters.
     */
    public void setAllowSendStats(boolean allowSendStatus) {
        mAllowSendStats = allowSendStatus;
    }

    public void setAutoSendCrash(boolean autoSendCrash) {
        this.mAutoSendCrash = autoSendCrash;
    }

    @Override
    public String toString() {
        return "DevicePrivacy{" +
                "mAutoSendCrash=" + mAutoSendCrash +
                ", mAllowSendStats=" + mAllowSendStats +
                ", mStatsAgreement=" + mStatsAgreement +
                ", mCrashAgreement=" + mCrashAgreement +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each flag becomes one byte: null is 0, true is 1, false is 2. The write order (crash
        // flag, stats flag, stats agreement, crash agreement) must match the Parcel constructor.
        dest.writeByte(mAutoSendCrash == null ? (byte) 0 : mAutoSendCrash ? (byte) 1 : (byte) 2);
        dest.writeByte(mAllowSendStats == null ? (byte) 0 : mAllowSendStats ? (byte) 1 : (byte) 2);
        dest.writeParcelable(mStatsAgreement, flags);
        dest.writeParcelable(mCrashAgreement, flags);
    }

    public DevicePrivacy() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel wrote them; any change of order would
     * shift every later value.
     */
    private DevicePrivacy(Parcel in) {
        byte readByte = in.readByte();
        // 0 gives null and 1 gives true; any other byte, including the 2 written for false, gives
        // false.
        this.mAutoSendCrash = readByte == 0 ? null : readByte == 1;
        readByte = in.readByte();
        this.mAllowSendStats = readByte == 0 ? null : readByte == 1;
        // Passes the nested class's loader so readParcelable can resolve PrivacyAgreement and its
        // CREATOR.
        this.mStatsAgreement = in.readParcelable(PrivacyAgreement.class.getClassLoader());
        this.mCrashAgreement = in.readParcelable(PrivacyAgreement.class.getClassLoader());
    }

    /**
     * One privacy agreement: the version the user confirmed, the version currently in force, and
     * the URL of its text, all filled by Gson. Its only constructor reads a Parcel and is
     * package-private.
     */
    public static class PrivacyAgreement implements Parcelable, GsonSerializable {

        private static final String CONFIRMED_VERSION = "confirmed_version";
        private static final String CURRENT_VERSION = "current_version";
        private static final String TEXT_URL = "text_url";

        @SerializedName(CONFIRMED_VERSION)
        private Integer mConfirmedVersion;
        @SerializedName(CURRENT_VERSION)
        private Integer mCurrentVersion;
        @SerializedName(TEXT_URL)
        private String mTextUrl;

        public static final Creator<PrivacyAgreement> CREATOR = new Creator<PrivacyAgreement>() {
            public PrivacyAgreement createFromParcel(Parcel source) {
                return new PrivacyAgreement(source);
            }

            public PrivacyAgreement[] newArray(int size) {
                return new PrivacyAgreement[size];
            }
        };

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            PrivacyAgreement that = (PrivacyAgreement) o;

            if (mConfirmedVersion != null ? !mConfirmedVersion.equals(that.mConfirmedVersion) : that.mConfirmedVersion != null) {
                return false;
            }
            if (mCurrentVersion != null ? !mCurrentVersion.equals(that.mCurrentVersion) : that.mCurrentVersion != null) {
                return false;
            }
            return mTextUrl != null ? mTextUrl.equals(that.mTextUrl) : that.mTextUrl == null;

        }

        public Integer getConfirmedVersion() {
            return mConfirmedVersion;
        }

        public Integer getCurrentVersion() {
            return mCurrentVersion;
        }

        public String getTextUrl() {
            return mTextUrl;
        }

        @Override
        public int hashCode() {
            int result = mConfirmedVersion != null ? mConfirmedVersion.hashCode() : 0;
            result = 31 * result + (mCurrentVersion != null ? mCurrentVersion.hashCode() : 0);
            result = 31 * result + (mTextUrl != null ? mTextUrl.hashCode() : 0);
            return result;
        }

        /**
         * True only when a confirmed version exists and equals the current one. For example,
         * confirmed 3 and current 3 give true, confirmed 2 and current 3 give false, and a null
         * confirmed version gives false. The result is never null.
         */
        public Boolean isAccepted() {
            return mConfirmedVersion != null && mConfirmedVersion.equals(mCurrentVersion);
        }

        @Override
        public String toString() {
            return "PrivacyAgreement{" +
                    "mConfirmedVersion=" + mConfirmedVersion +
                    ", mCurrentVersion=" + mCurrentVersion +
                    ", mTextUrl='" + mTextUrl + '\'' +
                    '}';
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Each Integer is written as a presence byte, 0 for null and 1 otherwise, followed by
            // the int only when it is present.
            if (this.mConfirmedVersion == null) {
                dest.writeByte((byte) 0);
            } else {
                dest.writeByte((byte) 1);
                dest.writeInt(this.mConfirmedVersion);
            }
            if (this.mCurrentVersion == null) {
                dest.writeByte((byte) 0);
            } else {
                dest.writeByte((byte) 1);
                dest.writeInt(this.mCurrentVersion);
            }
            dest.writeString(this.mTextUrl);
        }

        /**
         * Mirrors writeToParcel: for each version a zero byte means null and no int follows;
         * otherwise the next int is the value. The URL string comes last.
         */
        PrivacyAgreement(Parcel in) {
            if (in.readByte() == 0) {
                this.mConfirmedVersion = null;
            } else {
                this.mConfirmedVersion = in.readInt();
            }
            if (in.readByte() == 0) {
                this.mCurrentVersion = null;
            } else {
                this.mCurrentVersion = in.readInt();
            }
            this.mTextUrl = in.readString();
        }
    }
}
