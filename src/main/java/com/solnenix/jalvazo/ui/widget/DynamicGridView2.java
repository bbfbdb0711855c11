/*
 * An editable grid that records which item position a touch began on and can end edit mode from a
 * tap. When stopEditModeOnTouch is set, a gesture that starts while edit mode is on ends edit mode
 * on lift, provided the finger stayed within 10 of the down point on both axes or the touch began
 * on no item. All tracking happens before the grid's own handling, which always receives the
 * event.
 */
package com.solnenix.jalvazo.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import grid.EditableGridView;

/**
 * Dynamic grid that remembers if the touch event happens on an item.
 */
public class DynamicGridView2 extends EditableGridView {

    private boolean wasEditModeOnTouch;
    private boolean stopEditModeOnTouch;
    /**
     * Set on every down from pointToPosition, which returns -1 for a point on no item; the value
     * stays until the next down.
     */
    private int     touchedChildIndex = -1;
    private float touchDownX;
    private float touchDownY;
    private boolean moved;

    public DynamicGridView2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returns the position of the touched child, or -1 if none was touched.
     */
    public int getTouchedChildPosition() {
        return touchedChildIndex;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final float x, y;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (stopEditModeOnTouch) {
                    // A gesture that began outside edit mode cannot end it on lift, even if edit
                    // mode was switched on during that gesture.
                    wasEditModeOnTouch = isEditMode();
                    moved = false;
                }
                touchDownX = event.getX();
                touchDownY = event.getY();
                touchedChildIndex = pointToPosition((int) touchDownX, (int) touchDownY);
                break;
            case MotionEvent.ACTION_UP:
                if (stopEditModeOnTouch && isEditMode() && wasEditModeOnTouch
                        && (!moved || touchedChildIndex == -1)) {
                    stopEditMode();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (stopEditModeOnTouch && isEditMode()) {
                    x = event.getX();
                    y = event.getY();
                    // Either axis beyond 10 counts as a drag; for example, a down at (100,100)
                    // followed by a move to (105,112) sets moved, because 12 > 10.
                    if (Math.abs(x - touchDownX) > 10 || Math.abs(y - touchDownY) > 10) {
                        moved = true;
                    }
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    public void setStopEditModeOnTouch(boolean stopEditModeOnTouch) {
        this.stopEditModeOnTouch = stopEditModeOnTouch;
    }
}
