/*
 * Holds one directory station as Gson reads it, with no setters. RadiostationSetting copies its id
 * and name, and the stream list is supplied to that setting separately.
 */
package com.solnenix.jalvazo.model.web.radio;

import com.google.gson.annotations.SerializedName;
import com.solnenix.jalvazo.utils.gson.GsonSerializable;

import java.io.Serializable;

/**
 * A station found in the radio directory. genres is a display text such as "Jazz, Blues"; url is
 * the station's playlist, a text of stream URLs one per line.
 */
public final class Radiostation implements GsonSerializable, Serializable {

    @SerializedName("id")
    private int mId;

    @SerializedName("name")
    private String mName;

    @SerializedName("genres")
    private String mGenres;

    @SerializedName("url")
    private String mUrl;

    public int getId() { return mId; }

    public String getName() { return mName; }

    public String getGenres() { return mGenres; }

    /**
     * Returns the playlist address itself, not a stream URL.
     */
    public String getUrl() { return mUrl; }
}
