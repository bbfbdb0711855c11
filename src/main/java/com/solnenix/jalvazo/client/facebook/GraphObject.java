package com.solnenix.jalvazo.client.facebook;

import com.solnenix.jalvazo.utils.gson.GsonSerializable;

import json.JsonModel;

class GraphObject extends JsonModel implements GsonSerializable {
    static final String DATA = "data";
}
