/*
 * Holds a genre as Gson reads it from the directory, with read-only getters. Serializable lets it
 * be stored in a Bundle, and getName and getArtwork let it be listed beside countries.
 */
package com.solnenix.jalvazo.model.web.radio;

import com.google.gson.annotations.SerializedName;
import com.solnenix.jalvazo.utils.gson.GsonSerializable;

import java.io.Serializable;

/**
 * A genre of the radio directory; its id filters a station search.
 */
public final class RadioStationGenre implements RadioListItem, GsonSerializable, Serializable {

    @SerializedName("id")
    private int mId;

    @SerializedName("name")
    private String mName;

    @SerializedName("artwork")
    private String mArtwork;

    public int getId() { return mId; }

    @Override
    public String getName() { return mName; }

    @Override
    public String getArtwork() { return mArtwork; }
}
