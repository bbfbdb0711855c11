/*
 * Common base for Graph types, keeping unknown JSON fields through GenericJson and sharing the
 * data key.
 */
package com.solnenix.jalvazo.client.facebook;

import com.solnenix.jalvazo.utils.gson.GsonSerializable;

import com.google.api.client.json.GenericJson;

public class GraphObject extends GenericJson implements GsonSerializable {
    static final String DATA = "data";
}
