/*
 * Shows a seek bar dialog that names the current scroll speed with a label from a string array
 * instead of a number. Each value change, from updateValue or from dragging the bar, runs labelFor
 * and passes the label to setSummary. setSummary updates the row summary and, while the dialog is
 * bound, the label inside the dialog.
 */
package com.solnenix.jalvazo.ui.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solnenix.jalvazo.R;

import app.icons.editor.SeekBarPreference;

/** Seek bar preference that shows a scroll speed label for the current value. */
public class ScrollSpeedPreference extends SeekBarPreference {

    private final String[] labels;
    private TextView valueLabel;

    @Override
    protected void setDialogLayout() {
        setDialogLayoutResource(R.layout.apps_icons_preference_scroll_speed);
    }

    public ScrollSpeedPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        labels = context.getResources().getStringArray(R.array.scroll_speed_labels);
    }

    /**
     * Maps progress to a label by proportion. With a max of 100 and four labels, progress 60 gives
     * 0.6 × 4 = 2.4, which is index 2. Progress 100 is special-cased to the last index because the
     * formula would give 4 % 4 = 0, the first label.
     */
    private CharSequence labelFor(int progress) {
        int ix;
        if (progress == getMaxValue()) {
            ix = labels.length - 1;
        } else {
            ix = (int)((((float) progress / getMaxValue()) * labels.length) % labels.length);
        }
        return labels[ix];
    }

    private void updateLabel(int progress) {
        setSummary(labelFor(progress));
    }

    @Override
    public void updateValue(int seekValue, boolean notifyChanged) {
        super.updateValue(seekValue, notifyChanged);
        updateLabel(seekValue);
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        valueLabel = (TextView) view.findViewById(android.R.id.summary);
        valueLabel.setText(labelFor(getValue()));
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
        super.onProgressChanged(seekBar, i, fromUser);
        updateLabel(i);
    }

    @Override
    public void setSummary(CharSequence summary) {
        super.setSummary(summary);
        if (valueLabel != null) {
            valueLabel.setText(summary);
        }
    }
}
