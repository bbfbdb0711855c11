/*
 * Immutable email and password pair, written to JSON as email and password and carried as a
 * Parcelable. Public final fields take the place of getters, and equals and hashCode compare both
 * fields null-safely.
 */
package com.solnenix.jalvazo.model.web;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.solnenix.jalvazo.utils.gson.GsonSerializable;

public final class LoginAccount implements Parcelable, GsonSerializable {

    private static final String KEY_EMAIL = "email";
    private static final String KEY_PASSWORD = "password";

    @SerializedName(KEY_EMAIL)
    public final String email;

    @SerializedName(KEY_PASSWORD)
    public final String password;

    public LoginAccount(String email, String password) {
        this.email = email;
        this.password = password;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        // The exact class comparison, together with the final class, admits only LoginAccount
        // instances.
        if (LoginAccount.class != o.getClass()) return false;

        LoginAccount rhs = (LoginAccount) o;

        // Email is checked first, and any mismatch returns false before the password is examined;
        // two null values count as equal.
        if (email == null) {
            if(rhs.email!=null) return false;
        } else if (!email.equals(rhs.email)) return false;

        if (password == null) {
            return rhs.password == null;
        } else
            return password.equals(rhs.password);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // Starts from 1 and multiplies by 31 for each field, so two null fields give 31 * (31 * 1
        // + 0) + 0 = 961.
        int result = 1;
        result = prime * result + ((email == null) ? 0 : email.hashCode());
        result = prime * result + ((password == null) ? 0 : password.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "LoginAccount [login=" + email + ", password=" + password + "]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(email);
        dest.writeString(password);
    }

    /**
     * This constructor is package-private, so only CREATOR and code in this package build from a
     * Parcel. It reads email and then password, mirroring writeToParcel.
     */
    LoginAccount(Parcel in) {
        email = in.readString();
        password = in.readString();
    }

    public static final Creator<LoginAccount> CREATOR = new Creator<LoginAccount>() {
        @Override
        public LoginAccount createFromParcel(Parcel source) {
            return new LoginAccount(source);
        }

        @Override
        public LoginAccount[] newArray(int size) {
            return new LoginAccount[size];
        }
    };
}
