/*
 * Turns a directory station and its resolved stream list into the object Gson writes as the widget
 * setting. All fields are final and set once in the constructor.
 */
package com.solnenix.jalvazo.model.web.radio;

import com.google.gson.annotations.SerializedName;
import com.solnenix.jalvazo.utils.gson.GsonSerializable;

import java.util.List;

/**
 * The "radiostation" widget setting made from a directory station: id, name and stream URLs, the
 * same keys a manually added station has.
 */
public final class RadiostationSetting implements GsonSerializable {

    @SerializedName("id")
    private final int mId;

    @SerializedName("name")
    private final String mName;

    @SerializedName("streams")
    private final List<String> mStreams;

    /**
     * The streams list is kept by reference, not copied.
     */
    public RadiostationSetting(Radiostation station, List<String> streams) {
        mId = station.getId();
        mName = station.getName();
        mStreams = streams;
    }
}
