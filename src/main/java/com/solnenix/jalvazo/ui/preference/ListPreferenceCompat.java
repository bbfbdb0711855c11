/*
 * Extends the platform list preference so the summary shows the label of the selected entry
 * whenever a value is set, and so the whole row can be greyed out. setViewsEnabled stores a flag
 * and asks for a redraw. onBindView applies the shared colors and then sets that flag on the row
 * and every descendant view.
 */
package com.solnenix.jalvazo.ui.preference;

import app.util.PreferenceStyler;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class ListPreferenceCompat extends ListPreference {

    private boolean viewsEnabled = true;

    public ListPreferenceCompat(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    public ListPreferenceCompat(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ListPreferenceCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListPreferenceCompat(Context context) {
        super(context);
    }

    /**
     * Walks the view tree depth-first, giving each view the same enabled state.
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
        // Only a real change calls notifyChanged, so repeated calls with the same value cause no
        // redraw.
        if (viewsEnabled != enabled) {
            viewsEnabled = enabled;
            notifyChanged();
        }
    }

    @Override
    public void setValue(String value) {
        super.setValue(value);
        // getEntry gives the label matching the new value, or null when the value is not among the
        // entry values, which leaves the summary empty.
        setSummary(getEntry());
    }

    @Override
    public void setValueIndex(int index) {
        super.setValueIndex(index);
        setSummary(getEntry());
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        PreferenceStyler.applyPreferenceColors(this, view);
        applyEnabledRecursive(view, viewsEnabled);
    }
}
