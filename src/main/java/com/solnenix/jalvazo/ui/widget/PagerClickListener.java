/*
 * Touch listener that follows one gesture from down to up. It calls onPageClick with the touched
 * ViewPager when the finger never moved more than 10 pixels horizontally. Vertical movement counts
 * only if horizontalOnly is false. It returns false for every event, so the pager still handles
 * each one.
 */
package com.solnenix.jalvazo.ui.widget;

import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Reports a click on the pager when the touch did not move further than a small threshold.
 */
public abstract class PagerClickListener implements View.OnTouchListener {

    private boolean horizontalOnly = true;

    private float downX;

    private float downY;

    private boolean moved;

    @Override
    public boolean onTouch(final View v, final MotionEvent event) {
        final int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                moved = false;
                break;

            case MotionEvent.ACTION_MOVE:
                final float moveToX = event.getX();
                final float moveToY = event.getY();
                // Once set, moved stays true until the next down event, even if the finger comes
                // back.
                if (Math.abs(moveToX - downX) > 10) {
                    moved = true;
                } else if (!horizontalOnly && Math.abs(moveToY - downY) > 10) {
                    moved = true;
                }
                break;

            case MotionEvent.ACTION_UP:
                if (!moved) {
                    // The cast requires this listener to be attached to a ViewPager.
                    onPageClick((ViewPager) v);
                }
                break;

            default:
                break;
        }

        return false;
    }

    public abstract void onPageClick(ViewPager v);
}
