/*
 * Immutable sign-up payload of email, name, password and a password confirmation. Gson writes
 * these under email, name, password and password_confirmation, and the object travels as a
 * Parcelable. The public constructor copies the password into the confirmation, so callers supply
 * it once, while a Parcel restores all four strings independently. equals and hashCode cover all
 * four fields and accept only this exact class.
 */
package com.solnenix.jalvazo.model.web;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.solnenix.jalvazo.utils.gson.GsonSerializable;

public final class RegistrationAccount implements Parcelable, GsonSerializable {

    private static final String KEY_EMAIL = "email";
    private static final String NAME = "name";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_PASSWORD_CONFIRMATION = "password_confirmation";

    @SerializedName(KEY_EMAIL)
    public final String email;

    @SerializedName(NAME)
    public final String name;

    @SerializedName(KEY_PASSWORD)
    public final String password;

    /**
     * Unlike the other fields this one is private and has no accessor. It reaches the outside only
     * through JSON, the Parcel, equals, hashCode and toString.
     */
    @SerializedName(KEY_PASSWORD_CONFIRMATION)
    private final String mPasswordConfirmation;

    public RegistrationAccount(String email, String name, String password) {
        this.email = email;
        this.name = name;
        this.password = password;
        // For objects built here the confirmation always equals the password; for example,
        // password "abc" also yields confirmation "abc".
        mPasswordConfirmation = password;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        if (RegistrationAccount.class != o.getClass()) return false;

        RegistrationAccount rhs = (RegistrationAccount) o;

        // Fields are compared in the order email, confirmation, name, password. Each pair of nulls
        // matches, and the first mismatch returns false.
        if (email == null) {
            if (rhs.email != null) return false;
        } else if (!email.equals(rhs.email)) return false;
        if (mPasswordConfirmation == null) {
            if (rhs.mPasswordConfirmation != null) return false;
        } else if (!mPasswordConfirmation.equals(rhs.mPasswordConfirmation)) return false;
        if (name == null) {
            if (rhs.name != null) return false;
        } else if (!name.equals(rhs.name)) return false;
        if (password == null) {
            return rhs.password == null;
        }
        return password.equals(rhs.password);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // Uses the same 31-based scheme over four fields in the order email, confirmation, name,
        // password, so all-null fields give 31^4 = 923521.
        int result = 1;
        result = prime * result + ((email == null) ? 0 : email.hashCode());
        result = prime * result + ((mPasswordConfirmation == null) ? 0 : mPasswordConfirmation.hashCode());
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result + ((password == null) ? 0 : password.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "RegistrationAccount [email=" + email + ", name=" + name + ", password=" + password + ", mPasswordConfirmation=" + mPasswordConfirmation + "]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order of email, name, password, confirmation differs from the order equals
        // uses; only the Parcel constructor has to mirror it.
        dest.writeString(email);
        dest.writeString(name);
        dest.writeString(password);
        dest.writeString(mPasswordConfirmation);
    }

    /**
     * Reads the confirmation as its own string rather than copying the password, so the value that
     * was written is restored as written.
     */
    RegistrationAccount(Parcel in) {
        email = in.readString();
        name = in.readString();
        password = in.readString();
        mPasswordConfirmation = in.readString();
    }

    public static final Creator<RegistrationAccount> CREATOR = new Creator<RegistrationAccount>() {
        @Override
        public RegistrationAccount createFromParcel(Parcel source) {
            return new RegistrationAccount(source);
        }

        @Override
        public RegistrationAccount[] newArray(int size) {
            return new RegistrationAccount[size];
        }
    };
}
