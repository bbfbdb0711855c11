/*
 * Remembers the last clickable and pressed flags the view reports and hands their combination to a
 * PressFeedbackHelper for that view on every change. onDrawableStateChanged reapplies the current
 * value without changing either flag.
 */
package com.solnenix.jalvazo.ui.widget;

import android.view.View;

/**
 * Pressed feedback for a view that reports its clickable and pressed state itself: the pressed
 * filter is shown only while the view is both pressed and clickable.
 */
final class PressFeedback {
    private final PressFeedbackHelper helper;
    private boolean clickable;
    private boolean pressed;

    PressFeedback(final View view) {
        helper = new PressFeedbackHelper(view);
    }

    /**
     * Each setter updates one flag and reapplies the combination, so the order in which the view
     * reports them does not matter.
     */
    void setClickable(final boolean clickable) {
        this.clickable = clickable;
        helper.applyPressedFilter(pressed && clickable);
    }

    void setPressed(final boolean pressed) {
        this.pressed = pressed;
        helper.applyPressedFilter(pressed && clickable);
    }

    void onDrawableStateChanged() {
        helper.applyPressedFilter(pressed && clickable);
    }
}
