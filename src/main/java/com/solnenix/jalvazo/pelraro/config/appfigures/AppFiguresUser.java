/*
 * User object nested in the API root reply, carrying a numeric id and an email. The login fragment
 * turns the id into a string and uses the email as the user name. For parcelling, the id is
 * written before the email.
 */
package com.solnenix.jalvazo.pelraro.config.appfigures;

import android.os.Parcel;
import android.os.Parcelable;

import com.solnenix.jalvazo.utils.gson.GsonSerializable;

import com.google.gson.annotations.SerializedName;

final class AppFiguresUser implements Parcelable, GsonSerializable {
    public static final String ID = "id";
    public static final String EMAIL = "email";

    /**
     * A primitive long, so an id missing from the JSON stays 0 and the fragment then stores "0".
     */
    @SerializedName(ID)
    private long mId;

    @SerializedName(EMAIL)
    private String mEmail;


    AppFiguresUser() {

    }

    public String getEmail() {
        return mEmail;
    }


    public long getId() {
        return mId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // Id before email; the Parcel constructor reads in the same order.
        dest.writeLong(mId);
        dest.writeString(mEmail);
    }


    AppFiguresUser(final Parcel in) {
        mId = in.readLong();
        mEmail = in.readString();
    }


    public static final Creator<AppFiguresUser> CREATOR = new Creator<AppFiguresUser>() {
        @Override
        public AppFiguresUser createFromParcel(final Parcel source) {
            return new AppFiguresUser(source);
        }


        @Override
        public AppFiguresUser[] newArray(final int size) {
            return new AppFiguresUser[size];
        }
    };
}
