/*
 * Extends the seek bar preference with a check box in its dialog. When the box is checked the seek
 * bar is disabled and true is reported instead of a number; when it is unchecked the seek bar
 * progress is reported and persisted. checked holds the live state, and savedChecked holds the
 * state when the dialog opened, used both to detect a change and to restore the box on reset. With
 * a negative button each toggle is applied at once; without one, changes are applied in
 * persistIfChanged.
 */
package com.solnenix.jalvazo.ui.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;

import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.ui.widget.typeface.FontTextView;

import app.icons.editor.SeekBarPreference;

import res.StyleableAttrs;

/**
 * A {@link Preference} that displays a checkBox view and a seekBar that take integer as value.
 *
 */
public class CheckBoxSeekBarDialogPreference extends SeekBarPreference implements CompoundButton.OnCheckedChangeListener {

    private boolean checked;
    private boolean savedChecked;

    private CompoundButton checkBox;
    private CharSequence checkBoxText;

    public CheckBoxSeekBarDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray ta = context.obtainStyledAttributes(attrs, StyleableAttrs.CheckBoxSeekBarDialogPreference);
        // Index 0 is the first attribute of the styleable array and becomes the check box label;
        // it may be null when not set in XML.
        checkBoxText = ta.getText(0);
        ta.recycle();
    }

    public boolean getChecked() {
        return checked;
    }

    public boolean getSavedChecked() {
        return savedChecked;
    }

    public void setChecked(boolean checked) {
        // While the dialog is open the saved state is left alone, so a programmatic change is
        // still compared against the state at opening.
        if (!isDialogOpen()) {
            this.savedChecked = checked;
        }

        if (this.checked != checked) {
            this.checked = checked;
            // The box exists only after the dialog view is bound; before that only the field
            // changes.
            if(checkBox != null){
                checkBox.setChecked(checked);
            }
        }
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        // Records the state at opening as the baseline for persistIfChanged and resetProgress.
        savedChecked = checked;

        checkBox = (CompoundButton) view.findViewById(android.R.id.checkbox);
        valueView = (FontTextView) view.findViewById(R.id.value);

        checkBox.setText(checkBoxText);
        checkBox.setOnCheckedChangeListener(this);
        // Because the listener is already attached, this runs onCheckedChanged when the state
        // differs, which also sets whether the seek bar is enabled.
        checkBox.setChecked(checked);

        refreshSummary();
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean enabled) {
        this.checked = enabled;
        getSeekBar().setEnabled(!enabled);

        if (isNegativeEnabled()) {
            if (enabled) {
                // When checked, the Boolean true is offered to listeners and nothing is persisted
                // here, so the stored integer keeps its old value.
                if (callChangeListener(true)) {
                    notifyChanged();
                }
            } else {
                int newValue = getSeekBar().getProgress();
                if (callChangeListener(newValue)) {
                    persistInt(newValue);
                    notifyChanged();
                }
            }
        }
    }

    @Override
    protected void persistIfChanged() {
        // Nothing is written when neither the box nor the seek bar changed; for example, opening
        // and closing with the box untouched and the progress unchanged makes no call.
        if (!isNegativeEnabled() && (checked != savedChecked || hasPendingChange())) {
            if (checked) {
                if (callChangeListener(true)) {
                    notifyChanged();
                }
            } else {
                int newValue = getSeekBar().getProgress();
                if (callChangeListener(newValue)) {
                    persistInt(newValue);
                    notifyChanged();
                }
            }
        }
    }

    @Override
    protected void resetProgress() {
        super.resetProgress();
        // Requires the dialog view to be bound. Setting the box back fires onCheckedChanged when
        // the state differs, which restores checked and the seek bar's enabled state.
        checkBox.setChecked(savedChecked);
    }

    /** True when the dialog shows a negative (cancel) button. */
    private boolean isNegativeEnabled() {
        return getNegativeButtonText() != null;
    }

    @Override
    protected void setDialogLayout() {
        setDialogLayoutResource(R.layout.check_box_seek_bar_preference_dialog_layout);
    }
}
