/*
 * ViewPager subclass whose swiping can be turned off from a layout attribute or from
 * setSwipeEnabled. While swiping is disabled, move events are neither intercepted nor handled, and
 * every other action still goes to the superclass.
 */
package com.solnenix.jalvazo.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;

import res.StyleableAttrs;

/**
 * Allows to disable swipes.
 */
public abstract class SwipeableViewPager extends com.doctoror.circularviewpager.CircularViewPager {

    private boolean swipeEnabled = true;

    public SwipeableViewPager(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        if (attrs != null) {
            final TypedArray a = context.obtainStyledAttributes(attrs, StyleableAttrs.SWIPEABLE_VIEW_PAGER);
            if (a != null) {
                // Reads index 0 of the styleable array; the default is the field's initial value,
                // true.
                swipeEnabled = a.getBoolean(0, swipeEnabled);
                a.recycle();
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(final MotionEvent ev) {
        // Returning false for a move tells the parent not to intercept, so child views keep
        // getting the gesture.
        return swipeEnabled || ev.getActionMasked() != MotionEvent.ACTION_MOVE
                ? super.onInterceptTouchEvent(ev)
                : false;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent ev) {
        return swipeEnabled || ev.getActionMasked() != MotionEvent.ACTION_MOVE
                ? super.onTouchEvent(ev)
                : false;
    }

    public final void setSwipeEnabled(final boolean swipeEnabled) {
        this.swipeEnabled = swipeEnabled;
    }
}
