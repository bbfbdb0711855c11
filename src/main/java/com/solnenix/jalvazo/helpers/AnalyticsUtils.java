/*
 * Wraps Google Analytics Tracker calls in static helpers. It finds the Tracker for a Context,
 * builds event and timing hits, and turns mode names into readable labels. sendEvent and
 * sendEventWithLabel fill in a null label and value and pass on to sendEventFull, which alone
 * checks its input and sends. The track and log methods only pass their arguments on to these.
 */
package com.solnenix.jalvazo.helpers;

import util.Logger;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.solnenix.jalvazo.App;
import com.solnenix.jalvazo.ui.BaseActivity;

public abstract class AnalyticsUtils {
    public static String enabledLabel(boolean isEnabled) {
        if (isEnabled) {
            return "Enabled";
        }
        return "Disabled";
    }

    /**
     * Null gives "Unknown". "manual" and any name not listed, such as "schedule", share "Click to
     * Change" because the manual case falls through into default.
     */
    public static String modeLabel(String modeName) {
        if (modeName == null) {
            return "Unknown";
        }
        switch (modeName) {
            case "auto":
                return "Auto Scroll";
            case "kiosk":
                return "Locked";
            case "manual":
            default:
                return "Click to Change";
        }
    }

    /**
     * Returns the Tracker for the given Context
     */
    public static Tracker getTracker(Context context) {
        // A BaseActivity supplies its own tracker. Any other Context, activities included, gets
        // its tracker through the application context below.
        if (context instanceof BaseActivity) {
            return ((BaseActivity) context).getGATracker();
        } else if (context instanceof Activity) {
            //noinspection ConstantConditions
            ((App) ((Activity) context).getApplication()).getTracker();
        }
        context = context.getApplicationContext();
        // Throws when the application object is not App, so callers must pass a Context from this
        // app.
        if (context instanceof App) {
            return ((App) context).getTracker();
        } else {
            throw new IllegalArgumentException("Can't get App from current Context");
        }
    }

    /**
     * Event with no label and value
     */
    public static void sendEvent(Tracker tracker, String category, String action) {
        sendEventWithLabel(tracker, category, action, null);
    }

    /**
     * Event with label
     */
    public static void sendEventWithLabel(Tracker tracker, String category, String action, String label) {
        sendEventFull(tracker, category, action, label, null);
    }

    /**
     * Event with label and value
     */
    public static void sendEventFull(Tracker tracker, String category, String action, String label, Long value) {
        // An empty category or action is rejected with IllegalArgumentException. A null one fails
        // on isEmpty with NullPointerException instead.
        if (category.isEmpty()) {
            throw new IllegalArgumentException("Category must not be empty");
        }
        if (action.isEmpty()) {
            throw new IllegalArgumentException("Action must not be empty");
        }

        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
        builder.setCategory(category).setAction(action);
        // A null or empty label is left off the hit, as is a null value, so sendEvent sends only
        // category and action.
        if (!TextUtils.isEmpty(label)) {
            builder.setLabel(label);
        }
        if (value != null) {
            builder.setValue(value);
        }
        tracker.send(builder.build());
    }

    /**
     * Timings
     */
    public static void sendTiming(Tracker tracker, String category, String name, long value) {
        // Negative durations are logged and dropped; zero is still sent.
        if (value < 0) {
            Logger.warn("GA", "time must be greater than zero");
            return;
        }
        tracker.send(new HitBuilders.TimingBuilder()
            .setCategory(category)
            .setVariable(name)
            .setValue(value)
            .build());
    }

    public static void trackEvent(Tracker tracker, String category, String action) {
        sendEvent(tracker, category, action);
    }

    public static void trackEventWithLabel(Tracker tracker, String category, String action, String label) {
        sendEventWithLabel(tracker, category, action, label);
    }

    public static void logTiming(Tracker tracker, String category, String name, long value) {
        sendTiming(tracker, category, name, value);
    }

    public static String toEventLabel(String modeName) {
        return modeLabel(modeName);
    }

    public static void setUserId(Tracker tracker, String userId) {
        // Stores the user ID under the Analytics "&uid" field, so later hits from this tracker
        // carry it.
        tracker.set("&uid", userId);
    }
}
