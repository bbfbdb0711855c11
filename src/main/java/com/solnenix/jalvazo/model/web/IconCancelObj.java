/*
 * Gson payload that wraps a single int request id, written to JSON under the key id and exposed
 * through getmId and setmId.
 */
package com.solnenix.jalvazo.model.web;

import com.google.gson.annotations.SerializedName;
import com.solnenix.jalvazo.utils.gson.GsonSerializable;

public class IconCancelObj implements GsonSerializable {

    private static final String ID = "id";

    @SerializedName(ID)
    private int requestId;

    public IconCancelObj(int requestId) {
        this.requestId = requestId;
    }

    public int getmId() {
        return requestId;
    }

    public void setmId(int requestId) {
        this.requestId = requestId;
    }
}
