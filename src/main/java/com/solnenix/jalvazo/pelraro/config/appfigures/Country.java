/*
 * Holds a country entry as Gson reads it, with read-only getters. Entries sort by comparing names
 * through NaturalOrderComparator.compareNatural.
 */
package com.solnenix.jalvazo.pelraro.config.appfigures;

import app.util.NaturalOrderComparator;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.solnenix.jalvazo.utils.gson.GsonSerializable;

import com.google.gson.annotations.SerializedName;

/**
 * One entry of the countries list. compareTo orders by name.
 */
final class Country implements Comparable<Country>, GsonSerializable {
    @SerializedName("iso")
    private String mIso;

    @SerializedName("name")
    private String mName;

    /**
     * Boxed, so it stays null when the key is absent.
     */
    @SerializedName("apple_store_no")
    private Long mAppleStoreNo;

    /**
     * Each instance owns a comparator; compareTo uses the receiver's one, not the other entry's.
     */
    private final NaturalOrderComparator mNumericStringComparator = new NaturalOrderComparator();


    public String getIso() {
        return mIso;
    }


    public String getName() {
        return mName;
    }


    public Long getAppleStoreNo() {
        return mAppleStoreNo;
    }


    /**
     * Usable only when both iso and name are non-empty; the empty fallback from CountryIterator
     * never passes.
     */
    public boolean isNonNullObject() {
        // TextUtils.isEmpty treats null and "" alike, so either missing value fails the check.
        return !TextUtils.isEmpty(mIso) && !TextUtils.isEmpty(mName);
    }


    @Override
    public int compareTo(@NonNull final Country other) {
        return mNumericStringComparator.compareNatural(mName, other.mName);
    }
}
