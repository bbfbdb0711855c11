/*
 * Holds a directory country as Gson reads it, with no setters, and lets it be listed beside genres
 * through RadioListItem. The only other way to obtain one is the USA factory.
 */
package com.solnenix.jalvazo.model.web.radio;

import com.google.gson.annotations.SerializedName;
import com.solnenix.jalvazo.utils.gson.GsonSerializable;

import java.io.Serializable;

/**
 * A country of the radio directory. The directory's country id is the ISO 3166-1 numeric code
 * (840 for the USA); code is the two-letter ISO code compared with the locale's country.
 */
public final class RadiostationCountry implements RadioListItem, GsonSerializable, Serializable {

    @SerializedName("id")
    private int mId;

    @SerializedName("code")
    private String mCode;

    @SerializedName("name")
    private String mName;

    @SerializedName("artwork")
    private String mArtwork;

    /**
     * Returns a new instance on each call, with id 840, code US and name set by hand. mArtwork is
     * left unset, so getArtwork returns null.
     */
    public static RadiostationCountry USA() {
        RadiostationCountry country = new RadiostationCountry();
        country.mId = 840;
        country.mCode = "US";
        country.mName = "United States";
        return country;
    }

    public int getId() { return mId; }

    public String getCode() { return mCode; }

    @Override
    public String getName() { return mName; }

    @Override
    public String getArtwork() { return mArtwork; }
}
