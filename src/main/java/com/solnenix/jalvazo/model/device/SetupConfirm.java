/*
 * Carries the single id string read from JSON key "server_id" and passes it between Android
 * components as a Parcel; equality and hashing rest on that one value.
 */
package com.solnenix.jalvazo.model.device;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.solnenix.jalvazo.utils.gson.GsonSerializable;

public final class SetupConfirm implements Parcelable, GsonSerializable {

    public static final Creator<SetupConfirm> CREATOR = new Creator<SetupConfirm>() {
        @Override
        public SetupConfirm createFromParcel(final Parcel in) {
            return new SetupConfirm(in);
        }

        @Override
        public SetupConfirm[] newArray(final int size) {
            return new SetupConfirm[size];
        }
    };
    private static final String REMOTE_ID = "server_id";
    @SerializedName(REMOTE_ID)
    private String mRemoteId;

    private SetupConfirm(final Parcel in) {
        mRemoteId = in.readString();
    }

    /**
     * It is private and uncalled here, so outside code gets instances only from the Parcel creator
     * or from a reflective deserializer such as Gson.
     */
    private SetupConfirm() {
    }

    public String getRemoteId() {
        return mRemoteId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "SetupConfirm{" +
                "mRemoteId=" + mRemoteId +
                '}';
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(mRemoteId);
    }

    @Override
    public int hashCode() {
        return mRemoteId != null ? mRemoteId.hashCode() : 0;
    }

    /**
     * Two confirms are equal when their ids match, and two null ids also count as equal.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || SetupConfirm.class != o.getClass()) {
            return false;
        }

        final SetupConfirm that = (SetupConfirm) o;

        return mRemoteId != null ? mRemoteId.equals(that.mRemoteId) : that.mRemoteId == null;
    }
}
