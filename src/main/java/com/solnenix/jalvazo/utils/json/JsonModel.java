package com.solnenix.jalvazo.utils.json;

// Marker for plain models that are read from and written to JSON through Gson.
public interface JsonModel {
}
