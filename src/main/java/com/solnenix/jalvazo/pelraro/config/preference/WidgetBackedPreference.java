/*
 * Lets a preference hold an ObjectListAdapter, given either to the constructor or later through
 * setWidget; the one-argument constructor starts with no adapter.
 */
package com.solnenix.jalvazo.pelraro.config.preference;

import android.app.Activity;

import com.solnenix.jalvazo.ui.widget.ObjectListAdapter;

public abstract class WidgetBackedPreference extends BasePreference {
    private ObjectListAdapter widget;

    public WidgetBackedPreference(Activity activity) {
        this(activity, /*widget=*/null);
    }

    public void setWidget(ObjectListAdapter collection) {
        widget = collection;
    }

    public WidgetBackedPreference(Activity activity, ObjectListAdapter widget) {
        super(activity);
        this.widget = widget;
    }
}
