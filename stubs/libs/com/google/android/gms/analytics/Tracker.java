// Stand-in for the unserved play-services-analytics library: only the members the app calls.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the parameters set on it and adds them to every hit it sends. With the analytics service
 * not available, a sent hit is written to the log.
 */
public class Tracker {

    private static final String TAG = "GAv4";

    private final Map<String, String> params = new HashMap<>();

    Tracker(String trackingId) {
        params.put("&tid", trackingId);
    }

    /**
     * Sets a parameter kept for all hits sent afterwards; a null value removes it.
     */
    public void set(String key, String value) {
        synchronized (params) {
            if (value == null) {
                params.remove(key);
            } else {
                params.put(key, value);
            }
        }
    }

    public void setScreenName(String screenName) {
        set("&cd", screenName);
    }

    /**
     * Sends a hit built by one of the HitBuilders, merged over the tracker's own parameters.
     */
    public void send(Map<String, String> hit) {
        final Map<String, String> merged;
        synchronized (params) {
            merged = new HashMap<>(params);
        }
        if (hit != null) {
            merged.putAll(hit);
        }
        // The library queues the merged hit for upload, but this stub only writes it to the debug
        // log.
        Log.d(TAG, "hit: " + merged);
    }
}
