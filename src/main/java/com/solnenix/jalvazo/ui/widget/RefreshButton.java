/*
 * A ViewAnimator button that inflates its own children and shows child 1 while refreshing and
 * child 0 otherwise. Its stored click listener runs only while child 0 is shown.
 */
package com.solnenix.jalvazo.ui.widget;

import app.util.ViewUtils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ViewAnimator;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solnenix.jalvazo.R;

public final class RefreshButton extends ViewAnimator {
    /**
     * Held here instead of in the superclass so performClick can skip it while refreshing.
     */
    private OnClickListener clickListener;

    public RefreshButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(@NonNull Context context) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        // The inflated children are attached to this view and become its animator children.
        inflater.inflate(R.layout.layout_refresh_button, this);
        setClickable(true);
    }

    @Override
    public boolean performClick() {
        // Superclass click handling still runs; its return value is not used.
        super.performClick();

        // Clicks are reported as unhandled when there is no listener or child 0 is not showing.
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
        ViewUtils.setDisplayedChildIfChanged(this, refreshing ? 1 : 0);
    }
}
