/*
 * Represents the state of a device-flow authorization as a status string, a code and an auth URL.
 * Gson annotations map these fields to JSON keys, and the object can also pass through an Android
 * Parcel. getStatus folds the raw status onto the known constants, while equals, hashCode and
 * toString work on the raw fields. Parcel writing and reading must keep the same field order.
 */
package com.solnenix.jalvazo.pelraro.config.deviceflow.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.solnenix.jalvazo.utils.gson.GsonSerializable;

/**
 * Device flow state data model.
 */
public class DFState implements GsonSerializable, Parcelable {

    public static final String STATUS_AUTHORIZED = "Authorized";
    public static final String STATUS_NOT_STARTED = "NotStarted";
    public static final String STATUS_NOT_AUTHORIZED = "NotAuthorized";
    public static final String STATUS_OBTAINING_TOKEN = "ObtainingToken";
    static final String STATUS_OBTAINING_CODE = "ObtainingCode";
    private static final String STATUS_UNKNOWN = "Unknown";

    @SerializedName("status")
    private String mStatus;
    @SerializedName("code")
    private String mCode;
    @SerializedName("auth_url")
    private String mAuthUrl;

    private static final String KEY_STATUS = "status";
    private static final String KEY_CODE = "code";
    private static final String KEY_AUTH_URL = "auth_url";

    /**
     * Reads fields in the order writeToParcel writes them: status, code, auth URL; changing one
     * side without the other shifts values into the wrong fields.
     */
    protected DFState(Parcel in) {
        mStatus = in.readString();
        mCode = in.readString();
        mAuthUrl = in.readString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DFState dfState = (DFState) o;

        // Compares the raw status, not getStatus, so "Foo" and "Bar" differ here even though both
        // read back as "Unknown".
        if (mStatus != null ? !mStatus.equals(dfState.mStatus) : dfState.mStatus != null) {
            return false;
        }
        if (mCode != null ? !mCode.equals(dfState.mCode) : dfState.mCode != null) {
            return false;
        }
        return mAuthUrl != null ? mAuthUrl.equals(dfState.mAuthUrl) : dfState.mAuthUrl == null;
    }

    public String getAuthUrl() {
        return mAuthUrl;
    }

    public String getCode() {
        return this.mCode;
    }

    /**
     * Null or unrecognised statuses become "Unknown". String switches are exact and
     * case-sensitive, so a raw "Authorized" returns STATUS_AUTHORIZED while "authorized" or
     * "Pending" returns "Unknown".
     */
    public String getStatus() {
        final String status;

        switch (mStatus == null ? STATUS_UNKNOWN : mStatus) {
            case STATUS_AUTHORIZED:
                status = STATUS_AUTHORIZED;
                break;
            case STATUS_NOT_STARTED:
                status = STATUS_NOT_STARTED;
                break;
            case STATUS_OBTAINING_TOKEN:
                status = STATUS_OBTAINING_TOKEN;
                break;
            case STATUS_NOT_AUTHORIZED:
                status = STATUS_NOT_AUTHORIZED;
                break;
            case STATUS_OBTAINING_CODE:
                status = STATUS_OBTAINING_CODE;
                break;
            default:
                status = STATUS_UNKNOWN;
        }

        return status;
    }

    @Override
    public int hashCode() {
        // Uses the standard 31-multiplier combination of the same three fields equals uses; null
        // fields contribute 0, keeping equal objects at equal hashes.
        int result = mStatus != null ? mStatus.hashCode() : 0;
        result = 31 * result + (mCode != null ? mCode.hashCode() : 0);
        result = 31 * result + (mAuthUrl != null ? mAuthUrl.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "DFState{" +
                "mStatus='" + mStatus + '\'' +
                ", mCode='" + mCode + '\'' +
                ", mAuthUrl='" + mAuthUrl + '\'' +
                '}';
    }

    /**
     * Android Parcelable factory; createFromParcel delegates to the Parcel constructor.
     */
    public static final Parcelable.Creator<DFState> CREATOR = new Parcelable.Creator<DFState>() {
        @Override
        public DFState createFromParcel(Parcel in) {
            return new DFState(in);
        }

        @Override
        public DFState[] newArray(int size) {
            return new DFState[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mStatus);
        dest.writeString(mCode);
        dest.writeString(mAuthUrl);
    }
}
