/*
 * Turns changes on a widget's settings screen into Analytics events. The event category is a
 * screen name built from the widget's title and package. trackPropertyChange takes the action from
 * the setting id and a label or numeric value from the new value. It uses formatValue for most
 * settings; for object settings of known classes it builds a path key and reads one field from a
 * map with lookupValue. The add, remove and modify methods send fixed labels, and every event goes
 * through sendEvent, which finds the Tracker from the Context.
 */
package com.solnenix.jalvazo.helpers;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.analytics.Tracker;
import com.solnenix.jalvazo.pelraro.config.general.WidgetSettingsSchemaProperty;
import com.solnenix.jalvazo.model.device.DeviceApp;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Analytics for widget's settings UI
 */
public abstract class WidgetSettingsTracking {

    /**
     * Returns null when no label can be made. trackPropertyChange then sends nothing unless there
     * is a numeric value.
     */
    private static String formatValue(final WidgetSettingsSchemaProperty setting, final Object value) {
        final List<Object> enumList = setting.getEnum();
        final WidgetSettingsSchemaProperty items = setting.getItems();
        final List<Object> itemsEnum = items != null ? items.getEnum() : null;
        // When the items schema has an enumeration, only collection values get a label; a single
        // value falls through to null.
        if (itemsEnum != null) {
            // Array with enumeration of allowed values
            if (value instanceof Collection<?>) {
                // String like:
                // "Value 1, Value 2, Value 3"
                final StringBuilder sb = new StringBuilder(256);
                final Iterator<?> iterator = ((Collection<?>) value).iterator();
                boolean first = true;
                while (iterator.hasNext()) {
                    if (first) {
                        first = false;
                    } else {
                        sb.append(',').append(' ');
                    }
                    // For example, the list ["Red", "Blue"] becomes "Red, Blue", and an empty
                    // collection gives an empty string.
                    sb.append(iterator.next().toString());
                }
                return sb.toString();
            }
        } else if (enumList != null) {
            // Enumeration
            return value.toString();
        } else {
            final String type = setting.getType();
            switch (type) {
                case "string":
                    // A string setting gets a label only when it declares a format. Plain strings
                    // and any type other than string or boolean give null.
                    if (!TextUtils.isEmpty(setting.getFormat())) {
                        return value.toString();
                    }
                    break;
                case "boolean":
                    // Only Boolean true reads as "On"; false and non-Boolean values read as "Off".
                    if (value instanceof Boolean && ((Boolean) value) == true) {
                        return "On";
                    }
                    return "Off";
            }
        }
        return null;
    }

    /**
     * For object properties, returns the path of the tracked item
     */
    private static String resolveObjectKey(final WidgetSettingsSchemaProperty setting) {
        final String className = setting.getObjectClass();

        // Any other class gives null, and the caller then keeps the plain setting id and the
        // formatValue label.
        switch (className) {
            case "radiostation":
                return joinPath(setting.getId(), "name");

            case "alarm":
                return joinPath(setting.getId(), "sound");

            case "icon":
                return joinPath(setting.getId(), "name");
        }

        return null;
    }

    private static String joinPath(final String path, final String item) {
        // Avoids a doubled slash: "alarm1/" and "alarm1" both join with "sound" into
        // "alarm1/sound".
        if (path.length() != 0 && path.charAt(path.length() - 1) == '/') {
            return path + item;
        }

        return path + "/" + item;
    }

    /**
     * Resolve object's property value by the last segment of the path
     *
     * @param key   Path to item
     * @param value Raw object
     */
    private static String lookupValue(final String key, final Object value) {
        if (!(value instanceof Map<?, ?>)) {
            return null;
        }

        final Map<?, ?> map = (Map<?, ?>) value;
        // Only the text after the last slash is used as the map key, so "alarm1/sound" reads
        // map.get("sound"). A key with no slash, or one ending in a slash, gives null.
        final int last = key.lastIndexOf('/');
        if (last == -1 || last == key.length() - 1) {
            return null;
        }
        final Object result = map.get(key.substring(last + 1));
        if (result != null) {
            return result.toString();
        }
        return null;
    }

    public static String buildScreenName(final DeviceApp app) {
        final String title = app.getTitle();
        if (!TextUtils.isEmpty(title)) {
            return "Widget Settings " + title + " " + app.getPackageName();
        }
        return null;
    }

    public static void trackPropertyChange(final Context context, final DeviceApp app, final WidgetSettingsSchemaProperty setting, final Object value) {
        if (value == null) {
            return;
        }
        final String screenName = buildScreenName(app);
        String action = setting.getId();
        final String type = setting.getType();
        if (screenName == null || action == null) {
            return;
        }
        String label = formatValue(setting, value);
        Long val = null;
        // Integer settings also carry the number as the event value, so the event is sent even
        // when formatValue gives no label.
        if ("integer".equals(type) && value instanceof Number) {
            val = ((Number) value).longValue();
        } else if ("object".equals(type)) {
            final String key = resolveObjectKey(setting);
            if (key != null) {
                action = key;
                label = lookupValue(key, value);
            }
        }
        if (label != null || val != null) {
            sendEvent(context, screenName, action, label, val);
        }
    }

    public static void sendEvent(final Context context, final String screenName, final String action, final String label, final Long value) {
        // Throws IllegalArgumentException when the Context does not lead to App, or when the
        // action is empty.
        final Tracker tracker = AnalyticsUtils.getTracker(context);
        AnalyticsUtils.sendEventFull(tracker, screenName, action, label, value);
    }

    public static void trackAdded(final Context context, final DeviceApp app, final WidgetSettingsSchemaProperty setting) {
        final String screenName = buildScreenName(app);
        if (screenName != null) {
            sendEvent(context, screenName, setting.getId(), "Added", null);
        }
    }

    public static void trackRemoved(final Context context, final DeviceApp app, final WidgetSettingsSchemaProperty setting) {
        final String screenName = buildScreenName(app);
        if (screenName != null) {
            sendEvent(context, screenName, setting.getId(), "Removed", null);
        }
    }

    public static void trackModified(final Context context, final DeviceApp app, final WidgetSettingsSchemaProperty setting) {
        final String screenName = buildScreenName(app);
        if (screenName != null) {
            sendEvent(context, screenName, setting.getId(), "Modified", null);
        }
    }
}
