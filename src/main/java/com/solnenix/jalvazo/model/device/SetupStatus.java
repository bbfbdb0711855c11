/*
 * Wraps one integer status code read from JSON key "status_code" during setup and carries it
 * through a Parcel as a single int.
 */
package com.solnenix.jalvazo.model.device;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.solnenix.jalvazo.utils.gson.GsonSerializable;

public final class SetupStatus implements Parcelable, GsonSerializable {

    public static final Creator<SetupStatus> CREATOR = new Creator<SetupStatus>() {
        @Override
        public SetupStatus createFromParcel(final Parcel in) {
            return new SetupStatus(in);
        }

        @Override
        public SetupStatus[] newArray(final int size) {
            return new SetupStatus[size];
        }
    };
    /**
     * The codes are grouped by tens rather than listed in numeric order: 0 to 3 for connection
     * progress and registration, 10 to 12 for Wi-Fi connection errors, 20 for no internet and 30
     * to 32 for server errors.
     */
    public static final int STATUS_CODE_NOT_CONNECTING = 0;
    public static final int STATUS_CODE_CONNECTING = 1;
    public static final int STATUS_CODE_CONNECTED = 2;
    public static final int STATUS_CODE_NO_INTERNET = 20;
    public static final int STATUS_CODE_AUTH_SERVER_ERROR = 31;
    public static final int STATUS_CODE_SERVER_ERROR = 30;
    public static final int STATUS_CODE_WIFI_CONNECTION_ERROR_INVALID_CREDENTIALS = 10;
    public static final int STATUS_CODE_WIFI_CONNECTION_ERROR_FAILED_TO_OBTAIN_IP = 11;
    public static final int STATUS_CODE_WIFI_CONNECTION_ERROR_UNKNOWN = 12;
    public static final int STATUS_CODE_SSL_ERROR = 32;
    public static final int STATUS_CODE_REGISTERED = 3;

    private static final String STATUS_CODE = "status_code";

    @SerializedName(STATUS_CODE)
    private int mStatusCode;

    private SetupStatus(final Parcel in) {
        mStatusCode = in.readInt();
    }

    /**
     * Uncalled here; it lets a reflective deserializer such as Gson create an instance before
     * setting mStatusCode.
     */
    @SuppressWarnings("unused")
    private SetupStatus() {
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * No equals or hashCode is defined, so two statuses with the same code are still unequal
     * objects.
     */
    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeInt(mStatusCode);
    }
}
