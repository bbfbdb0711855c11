// Stand-in for the unserved play-services-analytics library: only the members the app calls.
package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Process-wide entry point that hands out trackers.
 */
public final class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    /**
     * The context is ignored here, while the library uses it to set up its service.
     */
    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /**
     * Creates a tracker that sends hits for the given tracking id (&tid).
     */
    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
