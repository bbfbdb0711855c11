/*
 * A ViewPager whose finger swiping can be switched off, either by a layout attribute read at
 * construction or later through setSwipeEnabled. While swiping is off, move events are refused
 * both in interception and in touch handling, so the pager never drags; down, up and other actions
 * still reach the ViewPager.
 */
package com.solnenix.jalvazo.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import res.StyleableAttrs;

public class DisableViewPagerClassic extends ViewPager {

    private boolean swipeEnabled = true;

    public DisableViewPagerClassic(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (null != attrs) {
            TypedArray a = context.obtainStyledAttributes(attrs, StyleableAttrs.disableViewPager);
            if (null != a) {
                // Index 0 of the styleable array holds the swipe flag; when the attribute is
                // absent, the default of true is kept.
                swipeEnabled = a.getBoolean(0, swipeEnabled);
                a.recycle();
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (!swipeEnabled && event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            return false;
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!swipeEnabled && event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            return false;
        }
        return super.onTouchEvent(event);
    }

    public final void setSwipeEnabled(boolean swipeEnabled) {
        this.swipeEnabled = swipeEnabled;
    }
}
