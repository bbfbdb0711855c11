/*
 * Implements a switch preference whose row uses a custom widget layout holding either a framework
 * Switch or an AppCompat SwitchCompat, and keeps that widget in step with the stored checked
 * state. On each bind, onBindView detaches the listener, sets the widget to isChecked and the
 * on/off texts, then reattaches one shared listener. User toggles go through that listener, which
 * asks the change listener before committing through setChecked. The row is then colored and its
 * enabled state is applied recursively.
 */
package com.solnenix.jalvazo.ui.preference;

import app.util.PreferenceStyler;

import android.content.Context;
import android.preference.SwitchPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.Switch;

import androidx.appcompat.widget.SwitchCompat;

import com.solnenix.jalvazo.R;

/** SwitchPreference that binds both Switch and SwitchCompat widgets **/
public class SwitchPreferenceCompat extends SwitchPreference {

    /**
     * A single instance is shared by every bound widget; setOnCheckedChangeListener replaces any
     * earlier listener, so rebinding never stacks listeners.
     */
    private final CheckedChangeListener switchListener = new CheckedChangeListener();

    /**
     * Applied to the whole row on each bind; starts as true.
     */
    private boolean widgetsEnabled = true;

    public SwitchPreferenceCompat(Context context) {
        super(context);
        initWidgetLayout();
    }

    public SwitchPreferenceCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
        initWidgetLayout();
    }

    public SwitchPreferenceCompat(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initWidgetLayout();
    }

    public SwitchPreferenceCompat(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initWidgetLayout();
    }

    private void applyEnabledRecursive(View view, boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for(int i = 0; i < group.getChildCount(); i++) {
                applyEnabledRecursive(group.getChildAt(i), enabled);
            }
        }
    }

    private void initWidgetLayout() {
        // Replaces the default switch widget with a layout that onBindView searches for
        // R.id.switchWidget.
        setWidgetLayoutResource(R.layout.apps_icons_preference_widget_switchcompat);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        PreferenceStyler.applyPreferenceColors(this, view);

        View checkableView = view.findViewById(R.id.switchWidget);
        // If no view has that id, or it is not Checkable, syncing is skipped and only colors and
        // the enabled state are applied.
        if (checkableView instanceof Checkable) {
            // Clearing the listener first stops the setChecked call below from being treated as a
            // user toggle and calling the change listener.
            if (checkableView instanceof Switch) {
                ((Switch) checkableView).setOnCheckedChangeListener(null);
            }
            if (checkableView instanceof SwitchCompat) {
                ((SwitchCompat) checkableView).setOnCheckedChangeListener(null);
            }

            ((Checkable) checkableView).setChecked(isChecked());

            // Texts and the listener are set only for Switch and SwitchCompat; any other Checkable
            // is only given the checked state above.
            if (checkableView instanceof Switch) {
                final Switch switchView = (Switch) checkableView;
                switchView.setTextOn(getSwitchTextOn());
                switchView.setTextOff(getSwitchTextOff());
                switchView.setOnCheckedChangeListener(switchListener);
            }

            if (checkableView instanceof SwitchCompat) {
                final SwitchCompat switchView = (SwitchCompat) checkableView;
                switchView.setTextOn(getSwitchTextOn());
                switchView.setTextOff(getSwitchTextOff());
                switchView.setOnCheckedChangeListener(switchListener);
            }
        }

        applyEnabledRecursive(view, widgetsEnabled);
    }

    private final class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        /** Syncs {@link CompoundButton} state and triggers corresponding preference change listener */
        public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
            if (!callChangeListener(checked)) {
                // Listener rejected the change, revert the button.
                compoundButton.setChecked(!checked);
                return;
            }

            // Reached only when the change listener accepts; updates and persists the preference's
            // checked state.
            SwitchPreferenceCompat.this.setChecked(checked);
        }
    }
}
