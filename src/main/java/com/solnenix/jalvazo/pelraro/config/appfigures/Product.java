/*
 * Product entry from the API, holding icon, id, name and vendor identifier under their JSON names.
 * Equality and hashing look only at the id, while ordering compares names through
 * NaturalOrderComparator. isNonNullObject tells whether the name and vendor identifier are both
 * present.
 */
package com.solnenix.jalvazo.pelraro.config.appfigures;

import app.util.NaturalOrderComparator;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solnenix.jalvazo.utils.gson.GsonSerializable;

import com.google.gson.annotations.SerializedName;

final class Product implements Comparable<Product>, GsonSerializable {
    @SerializedName("icon")
    private String mIcon;

    @SerializedName("id")
    private String mId;

    @SerializedName("name")
    private String mName;

    @SerializedName("vendor_identifier")
    private String mVendorIdentifier;

    /**
     * Each instance holds its own comparator, used only by compareTo.
     */
    private final NaturalOrderComparator mNumericStringComparator = new NaturalOrderComparator();


    public String getIcon() {
        return mIcon;
    }


    public String getId() {
        return mId;
    }


    public String getName() {
        return mName;
    }


    public String getVendorIdentifier() {
        return mVendorIdentifier;
    }


    @Override
    public boolean equals(@Nullable final Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final Product that = (Product) o;
        // Two products with null ids count as equal.
        return mId != null ? mId.equals(that.mId) : that.mId == null;
    }


    @Override
    public int hashCode() {
        // A null id hashes to 0, in line with equals treating null ids as equal.
        return mId != null ? mId.hashCode() : 0;
    }


    /**
     * True only if both the name and the vendor identifier are non-empty; the id and icon are not
     * checked.
     */
    public boolean isNonNullObject() {
        return !TextUtils.isEmpty(mName) && !TextUtils.isEmpty(mVendorIdentifier);
    }


    @Override
    public int compareTo(@NonNull final Product other) {
        // Orders by name only, unlike equals and hashCode, which use the id.
        return mNumericStringComparator.compareNatural(mName, other.mName);
    }
}
