/*
 * Follows the vertical motion of one gesture on the view it is attached to. ACTION_DOWN stores the
 * start point; each move larger than the touch slop shifts that reference point, marks a drag and
 * may change the direction; UP or CANCEL ends the drag. Subclasses override the two protected
 * hooks, which fire only when the state or direction actually changes. Returning false leaves
 * every event to the view.
 */
package com.solnenix.jalvazo.ui.widget;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Watches the touches on a scrolling view and reports when the user starts and stops dragging it
 * and which way the finger moves. It never consumes the events, so the view still scrolls.
 */
public class ScrollStateListener implements View.OnTouchListener {

    /** No drag in progress. */
    public static final int STATE_IDLE = 0;
    /** The user is dragging the content. */
    public static final int STATE_DRAGGING = 1;

    /**
     * No movement beyond the slop since the last ACTION_DOWN.
     */
    public static final int DIRECTION_NONE = 0;
    /** The finger moves down: the content scrolls back towards its top. */
    public static final int DIRECTION_UP = 1;
    /** The finger moves up: the content scrolls further down. */
    public static final int DIRECTION_DOWN = 2;

    /**
     * Scaled touch slop in pixels, read once from the context's ViewConfiguration.
     */
    private final int touchSlop;

    private int state = STATE_IDLE;
    private int direction = DIRECTION_NONE;
    /**
     * Y of the last point counted as a move. Distances are measured from here rather than from the
     * down point, so each step must exceed the slop on its own. With a slop of 16, for example, a
     * finger at 100 that moves to 110 is ignored, and a move to 120 counts (dy 20) and sets lastY
     * to 120.
     */
    private float lastY;

    public ScrollStateListener(Context context) {
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    protected void onScrollStateChanged(int state) {
    }

    protected void onDirectionChanged(int direction) {
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getY();
                // Direction resets with each new gesture without calling onDirectionChanged, so
                // the first real move always reports a direction. The state is left as it is.
                direction = DIRECTION_NONE;
                break;
            case MotionEvent.ACTION_MOVE: {
                final float dy = ev.getY() - lastY;
                // Movements within the touch slop are neither a drag nor a direction change.
                if (Math.abs(dy) > touchSlop) {
                    lastY = ev.getY();
                    setState(STATE_DRAGGING);
                    // Screen y grows downward, so a positive dy means the finger moved down.
                    final int newDirection = dy > 0 ? DIRECTION_UP : DIRECTION_DOWN;
                    if (newDirection != direction) {
                        direction = newDirection;
                        onDirectionChanged(newDirection);
                    }
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setState(STATE_IDLE);
                break;
            default:
                break;
        }
        return false;
    }

    private void setState(int newState) {
        if (state != newState) {
            state = newState;
            // Called only on an actual change, so the many moves of one drag report DRAGGING once.
            onScrollStateChanged(newState);
        }
    }
}
