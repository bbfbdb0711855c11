/*
 * Groups two StoreApp lists for Gson and for Parcel transport: the user's own apps under the JSON
 * key my, and apps shared with the user under shared_with_me. Equality and hashing are value-based
 * over both lists. The only declared constructor is private and takes a Parcel, so Java supplies
 * no public one; instances come from Gson or from CREATOR.
 */
package com.solnenix.jalvazo.model.store;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.solnenix.jalvazo.utils.gson.GsonSerializable;

import java.util.List;

public class StoreTortaRix implements Parcelable, GsonSerializable {

    private static final String JSON_KEY_MY = "my";
    private static final String JSON_KEY_SHARED_WITH_ME = "shared_with_me";

    @SerializedName(JSON_KEY_MY)
    private List<StoreApp> mMyApps;

    @SerializedName(JSON_KEY_SHARED_WITH_ME)
    private List<StoreApp> mSharedWithMe;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        StoreTortaRix apps = (StoreTortaRix) o;

        // Each list is compared null-safely: two null lists match, a null and a non-null list
        // never do, and otherwise List.equals decides element by element.
        if (mMyApps != null ? !mMyApps.equals(apps.mMyApps) : apps.mMyApps != null) return false;
        return mSharedWithMe != null ? mSharedWithMe.equals(apps.mSharedWithMe) : apps.mSharedWithMe == null;

    }

    public List<StoreApp> getMyApps() {
        return mMyApps;
    }

    public List<StoreApp> getSharedWithMe() {
        return mSharedWithMe;
    }

    @Override
    public int hashCode() {
        // Combines the two list hashes as 31 * myHash + sharedHash, with 0 standing for a null
        // list, so objects that equals treats as equal produce the same value.
        int result = mMyApps != null ? mMyApps.hashCode() : 0;
        result = 31 * result + (mSharedWithMe != null ? mSharedWithMe.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "StoreTortaRix{" +
                "mMyApps=" + mMyApps +
                ", mSharedWithMe=" + mSharedWithMe +
                '}';
    }

    /**
     * Reads my apps first, then shared apps, to mirror the write order in writeToParcel; swapping
     * them would exchange the two lists after a round trip.
     */
    private StoreTortaRix(Parcel in) {
        mMyApps = in.createTypedArrayList(StoreApp.CREATOR);
        mSharedWithMe = in.createTypedArrayList(StoreApp.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(mMyApps);
        dest.writeTypedList(mSharedWithMe);
    }

    public static final Creator<StoreTortaRix> CREATOR = new Creator<StoreTortaRix>() {
        @Override
        public StoreTortaRix createFromParcel(Parcel in) {
            return new StoreTortaRix(in);
        }

        @Override
        public StoreTortaRix[] newArray(int size) {
            return new StoreTortaRix[size];
        }
    };
}
