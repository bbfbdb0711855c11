/*
 * Wraps the list of store apps read from the JSON key "apps" and passes it between Android
 * components as a Parcelable. The list is written and read as a typed list through StoreApp's own
 * parcel code. Equality and hashing depend only on that list.
 */
package com.solnenix.jalvazo.model.store;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.solnenix.jalvazo.utils.gson.GsonSerializable;

import java.util.List;

public final class StoreApps implements Parcelable, GsonSerializable {

    public static final Creator<StoreApps> CREATOR = new Creator<StoreApps>() {
        @Override
        public StoreApps createFromParcel(final Parcel in) {
            return new StoreApps(in);
        }

        @Override
        public StoreApps[] newArray(final int size) {
            return new StoreApps[size];
        }
    };

    // ---- JSON Keys for serialization ---- //
    private static final String JSON_KEY_APPS = "apps";

    /**
     * Stays null when the JSON has no "apps" key, and getAppsList then returns null.
     */
    @SerializedName(JSON_KEY_APPS)
    private List<StoreApp> mApps;

    StoreApps() {
    }

    StoreApps(final Parcel in) {
        // A null list written by writeTypedList reads back as null here, so null survives a parcel
        // round trip.
        mApps = in.createTypedArrayList(StoreApp.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeTypedList(mApps);
    }

    public List<StoreApp> getAppsList() {
        return mApps;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final StoreApps storeApps = (StoreApps) o;
        return mApps == null ? storeApps.mApps == null : mApps.equals(storeApps.mApps);

    }

    @Override
    public int hashCode() {
        // A null list hashes to 31 and an empty list to 32, since an empty List hashes to 1, so
        // the two are told apart, just as equals tells them apart.
        return 31 + (mApps == null ? 0 : mApps.hashCode());
    }

    @Override
    public String toString() {
        return "StoreApps [mApps=" + mApps + "]";
    }
}
