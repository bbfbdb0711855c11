package com.solnenix.jalvazo.utils.gson;

// Marker for types that are converted to and from maps and JSON through Gson.
public interface GsonSerializable {



}
