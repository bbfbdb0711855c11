/*
 * Holds a store entry as Gson reads it, with read-only getters. Entries sort by comparing names
 * through NaturalOrderComparator.compareNatural.
 */
package com.solnenix.jalvazo.pelraro.config.appfigures;

import app.util.NaturalOrderComparator;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.solnenix.jalvazo.utils.gson.GsonSerializable;

import com.google.gson.annotations.SerializedName;

/**
 * One entry of the stores list. compareTo orders by name.
 */
final class Store implements Comparable<Store>, GsonSerializable {
    @SerializedName("id")
    private String mId;

    @SerializedName("name")
    private String mName;

    /**
     * Each instance owns a comparator; compareTo uses the receiver's one.
     */
    private final NaturalOrderComparator mNumericStringComparator = new NaturalOrderComparator();


    public String getId() {
        return mId;
    }


    public String getName() {
        return mName;
    }


    /**
     * Usable only when both id and name are non-empty; the empty fallback from StoreIterator
     * never passes.
     */
    public boolean isNonNullObject() {
        // TextUtils.isEmpty treats null and "" alike, so either missing value fails the check.
        return !TextUtils.isEmpty(mId) && !TextUtils.isEmpty(mName);
    }


    @Override
    public int compareTo(@NonNull final Store other) {
        return mNumericStringComparator.compareNatural(mName, other.mName);
    }
}
