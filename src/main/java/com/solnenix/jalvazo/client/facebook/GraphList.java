/*
 * Graph response wrapper whose data array can be converted into typed GraphObject subclasses.
 */
package com.solnenix.jalvazo.client.facebook;

import util.Logger;

import com.google.api.client.util.Key;
import com.solnenix.jalvazo.utils.gson.GsonSerializableUtils;

import com.google.api.client.json.GenericJson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public final class GraphList extends GraphObject {
    public static final String TAG = "GraphList";
    @Key(GraphObject.DATA)
    @com.google.gson.annotations.SerializedName(GraphObject.DATA)
    private List<GraphObject> mData;

    /**
     * Converts every entry of data into cls through GsonSerializableUtils, keeping order. Returns
     * null when data is absent and an empty list when it is empty; an entry whose conversion
     * throws JSONException is logged and skipped, so three entries with one failure give a list of
     * two.
     */
    public <T extends GraphObject> List<T> getDataAsList(Class<T> cls) {
        if (this.mData == null) {
            return null;
        }
        List arrayList = new ArrayList(this.mData.size());
        int size = this.mData.size();
        for (int i = 0; i < size; i++) {
            GenericJson item = this.mData.get(i);
            try {
                // the conversion may throw JSONException without declaring it
                if (false) {
                    throw (JSONException) null;
                }
                arrayList.add((GraphObject) GsonSerializableUtils.mapToSerializable(item, cls));
            } catch (JSONException e) {
                Logger.logException(TAG, e);
            }
        }
        return arrayList;
    }
}
