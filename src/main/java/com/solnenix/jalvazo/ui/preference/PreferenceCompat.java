/*
 * Provides a plain preference row with shared coloring and a switch that enables or disables every
 * view in the row. setViewsEnabled records the state and calls notifyChanged only when the state
 * changes. onBindView then colors the row and applies the state recursively, so the state is
 * restored on each bind.
 */
package com.solnenix.jalvazo.ui.preference;

import app.util.PreferenceStyler;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class PreferenceCompat extends Preference {

    private boolean viewsEnabled = true;

    public PreferenceCompat(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    public PreferenceCompat(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public PreferenceCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PreferenceCompat(Context context) {
        super(context);
    }

    /**
     * Recurses into view groups so nested children, such as the title, summary and widget area,
     * get the same state.
     */
    private void applyEnabledRecursive(View view, boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for(int i = 0; i < group.getChildCount(); i++) {
                applyEnabledRecursive(group.getChildAt(i), enabled);
            }
        }
    }

    public void setViewsEnabled(boolean enabled) {
        // An unchanged value returns early without a redraw.
        if (viewsEnabled != enabled) {
            viewsEnabled = enabled;
            notifyChanged();
        }
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        PreferenceStyler.applyPreferenceColors(this, view);
        applyEnabledRecursive(view, viewsEnabled);
    }
}
