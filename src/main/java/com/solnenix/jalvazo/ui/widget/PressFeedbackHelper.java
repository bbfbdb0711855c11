package com.solnenix.jalvazo.ui.widget;

import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.solnenix.jalvazo.ui.RippleUtils;

final class PressFeedbackHelper {
    private final View view;
    private final ColorFilter pressedFilter;

    PressFeedbackHelper(final View view) {
        this.view = view;
        // translucent white
        pressedFilter = new PorterDuffColorFilter(0x44FFFFFF, PorterDuff.Mode.SRC_ATOP);
    }

    protected void refreshPressedState() {
        // Make sure the pressed filter is not applied to NON clickable views
        applyPressedFilter(view.isPressed() && view.isClickable());
    }

    public void setFocusableState(final boolean focusable) {
        view.setFocusable(focusable);
    }

    /**
     * Applies the pressed color filter over background drawable or ImageView drawable
     *
     * @param filterIsEnabled boolean to switch on or switch off pressed filter
     */
    public void applyPressedFilter(final boolean filterIsEnabled) {

        final Drawable viewBackgroundDrawable = view.getBackground();
        // Ripple backgrounds are left untouched and keep their own feedback. Passing false sets
        // null, which also drops any other filter set earlier.
        if (viewBackgroundDrawable != null && !RippleUtils.isRippleDrawable(viewBackgroundDrawable)) {
            viewBackgroundDrawable.setColorFilter(filterIsEnabled ? pressedFilter : null);
        }

        // An ImageView gets the filter on its image too, so background and image may both be
        // tinted.
        if (view instanceof ImageView) {
            ((ImageView) view).setColorFilter(filterIsEnabled ? pressedFilter : null);
        }
    }
}
