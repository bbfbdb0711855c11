/*
 * A ViewAnimator button that inflates its own children and switches between child 0, which holds
 * the label, and child 1, shown while refreshing. Clicks reach the stored listener only while
 * child 0 is shown.
 */
package com.solnenix.jalvazo.ui.widget;

import app.util.ViewUtils;
import res.StyleableAttrs;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;
import android.widget.ViewAnimator;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solnenix.jalvazo.R;

public class ProgressButton extends ViewAnimator {
    private TextView label;
    /**
     * Kept here instead of being passed to super, so performClick decides when it runs.
     */
    private OnClickListener clickListener;

    public ProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(@NonNull Context context, AttributeSet attrs) {
        setClickable(true);
        final LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated children are attached to this view, which supplies the displayed children and
        // the label.
        inflater.inflate(R.layout.component_progress_button, this);
        label = (TextView)findViewById(R.id.textView);
        if (attrs != null) {
            // The label text comes from index 0 of the PROGRESS_BUTTON attributes, but only when
            // attributes were given.
            final TypedArray ta = context.obtainStyledAttributes(attrs, StyleableAttrs.PROGRESS_BUTTON);
            label.setText(ta.getText(0));
            ta.recycle();
        }
    }

    @Override
    public boolean performClick() {
        // The superclass still runs for its usual click side effects; its result is ignored.
        super.performClick();

        // No listener or a refreshing state, any child other than 0, reports the click as not
        // handled.
        if (clickListener == null || getDisplayedChild() != 0) {
            return false;
        }

        clickListener.onClick(this);

        return true;
    }

    @Override
    public void setOnClickListener(@Nullable OnClickListener l) {
        clickListener = l;
    }

    public void setRefreshing(boolean refreshing) {
        // Shows child 1 while refreshing and child 0 otherwise.
        ViewUtils.setDisplayedChildIfChanged(this, refreshing ? 1 : 0);
    }

    public void setText(CharSequence text) {
        label.setText(text);
    }
}
