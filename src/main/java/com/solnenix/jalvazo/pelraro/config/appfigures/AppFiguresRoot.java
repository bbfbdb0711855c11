/*
 * Body of the API root reply: a status string, an optional message and the signed-in user. The
 * login fragment parses the status as an HTTP code, puts the message into the error it raises for
 * a failed status, and reads the user's id and email on success. It can also be parcelled, with
 * status, message and user in a fixed order.
 */
package com.solnenix.jalvazo.pelraro.config.appfigures;

import android.os.Parcel;
import android.os.Parcelable;

import com.solnenix.jalvazo.utils.gson.GsonSerializable;

import com.google.gson.annotations.SerializedName;

final class AppFiguresRoot implements Parcelable, GsonSerializable {
    private static final String USER = "user";
    private static final String STATUS = "status";
    private static final String MESSAGE = "message";

    /**
     * Kept as text; the fragment treats null as 404 and any non-numeric value as 500.
     */
    @SerializedName(STATUS)
    private String mStatus;

    @SerializedName(USER)
    private AppFiguresUser mUser;

    /**
     * Only used as the error message when the status is not a success.
     */
    @SerializedName(MESSAGE)
    private String mMessage;


    AppFiguresRoot() {

    }

    public String getMessage() {
        return mMessage;
    }


    public String getStatus() {
        return mStatus;
    }


    public AppFiguresUser getUser() {
        return mUser;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(mStatus);
        dest.writeString(mMessage);
        // The nested user is written as its own Parcelable after the two strings; reading must
        // follow the same order.
        dest.writeParcelable(mUser, 0);
    }


    AppFiguresRoot(final Parcel in) {
        mStatus = in.readString();
        mMessage = in.readString();
        // The user class's loader is given so the nested Parcelable can be found when rebuilding.
        mUser = in.readParcelable(AppFiguresUser.class.getClassLoader());
    }


    public static final Creator<AppFiguresRoot> CREATOR = new Creator<AppFiguresRoot>() {
        @Override
        public AppFiguresRoot createFromParcel(final Parcel source) {
            return new AppFiguresRoot(source);
        }


        @Override
        public AppFiguresRoot[] newArray(final int size) {
            return new AppFiguresRoot[size];
        }
    };
}
