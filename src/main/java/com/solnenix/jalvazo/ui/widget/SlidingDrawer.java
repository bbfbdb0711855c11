/*
 * Lays out a handle and a content view vertically, with the content directly below the handle and
 * sized to fill the height below the opened handle. The expanded flag decides where onLayout puts
 * the handle; during a drag or a slide, layout is skipped and moveHandle shifts both children by
 * offsets instead. A touch that starts on the handle is intercepted and tracked with a
 * VelocityTracker. On release, animateTo runs a ValueAnimator to the open or closed position, and
 * openDrawer or closeDrawer then sets the resting state, the content's visibility and the
 * listeners' notification. stopDrawerAnimation cancels any running slide, so only one slide is
 * active at a time.
 */
package com.solnenix.jalvazo.ui.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;

/**
 * Drawer that slides its content up from the bottom. The handle stays visible at the bottom while
 * the drawer is closed; dragging or tapping it opens the content above it. Children are named with
 * the android:handle and android:content attributes; android:topOffset and android:bottomOffset
 * shift the opened and closed positions of the handle.
 */
public class SlidingDrawer extends ViewGroup {

    public interface OnDrawerOpenListener {
        void onDrawerOpen();
    }

    public interface OnDrawerCloseListener {
        void onDrawerClose();
    }

    /**
     * The TypedArray getters in the constructor use the indices of this array, so its order must
     * match them.
     */
    private static final int[] ATTRS = {
            android.R.attr.bottomOffset, android.R.attr.topOffset, android.R.attr.handle, android.R.attr.content
    };
    private static final long ANIMATION_DURATION = 250;

    private final int handleId;
    private final int contentId;
    private final int topOffset;
    private final int bottomOffset;
    private final int touchSlop;
    private final int minFlingVelocity;

    private View handle;
    private View content;
    private boolean expanded;
    private boolean tracking;
    private boolean dragged;
    private float downY;
    private int downTop;
    private VelocityTracker velocityTracker;
    private ValueAnimator animator;
    private OnDrawerOpenListener openListener;
    private OnDrawerCloseListener closeListener;

    public SlidingDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
        bottomOffset = a.getDimensionPixelSize(0, 0);
        topOffset = a.getDimensionPixelSize(1, 0);
        handleId = a.getResourceId(2, 0);
        contentId = a.getResourceId(3, 0);
        a.recycle();
        // A value of 0 means the attribute was missing. onFinishInflate checks the ids again
        // against the actual children.
        if (handleId == 0 || contentId == 0) {
            throw new IllegalArgumentException("The handle and content attributes are required and must refer to children");
        }
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        handle = findViewById(handleId);
        content = findViewById(contentId);
        if (handle == null || content == null) {
            throw new IllegalArgumentException("The handle and content attributes must refer to children of the drawer");
        }
        // The drawer starts closed with its content hidden.
        content.setVisibility(GONE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // The handle is measured with the drawer's own specs. The content gets exactly the full
        // width and the height from the opened handle's bottom to the drawer's bottom: with height
        // 1000, handle 80 and topOffset 40, for example, that is 880. Math.max keeps the height
        // from going negative.
        measureChild(handle, widthMeasureSpec, heightMeasureSpec);
        int contentHeight = Math.max(0, height - handle.getMeasuredHeight() - topOffset);
        content.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.EXACTLY));
        // Takes the size the parent offers, whatever the spec mode.
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // A layout pass during a drag or slide would snap the children back to their resting
        // position and undo the offsets applied by moveHandle.
        if (tracking || isMoving()) {
            return;
        }
        // When closed, the handle's bottom sits bottomOffset above the drawer's bottom; with
        // height 1000, handle 80 and bottomOffset 0, for example, the top is 920. The handle is
        // centered horizontally, and the content starts right under it.
        int handleTop = expanded ? topOffset : closedTop(b - t);
        int width = r - l;
        int handleWidth = handle.getMeasuredWidth();
        int handleLeft = (width - handleWidth) / 2;
        handle.layout(handleLeft, handleTop, handleLeft + handleWidth, handleTop + handle.getMeasuredHeight());
        int contentTop = handleTop + handle.getMeasuredHeight();
        content.layout(0, contentTop, content.getMeasuredWidth(), contentTop + content.getMeasuredHeight());
    }

    private int closedTop(int height) {
        return height - handle.getMeasuredHeight() - bottomOffset;
    }

    /**
     * Moves handle and content so that the handle's top is at top, kept between the opened and
     * closed positions.
     */
    private void moveHandle(int top) {
        // Clamps between the opened and closed tops. With topOffset 40 and a closed top of 920,
        // for example, 1000 becomes 920 and 10 becomes 40. Both children move by the same delta,
        // so the content stays attached to the handle.
        int clamped = Math.max(topOffset, Math.min(closedTop(getHeight()), top));
        int delta = clamped - handle.getTop();
        if (delta != 0) {
            handle.offsetTopAndBottom(delta);
            content.offsetTopAndBottom(delta);
            invalidate();
        }
    }

    public boolean isOpened() {
        return expanded;
    }

    public boolean isMoving() {
        // Non-null only from the start of a slide in animateTo until that slide ends or is
        // cancelled.
        return animator != null;
    }

    public void open() {
        // Jumps straight to the resting state; the listener fires only if the state actually
        // changes.
        stopDrawerAnimation();
        openDrawer();
    }

    public void close() {
        stopDrawerAnimation();
        closeDrawer();
    }

    public void animateOpen() {
        // Shown before the slide starts so the content is visible as it rises. Closing keeps it
        // visible until closeDrawer hides it at the end.
        content.setVisibility(VISIBLE);
        animateTo(true);
    }

    public void animateClose() {
        animateTo(false);
    }

    /**
     * Ends a running slide at once: the drawer goes back to the resting place of its current
     * state, and the slide's end is not reported.
     */
    public void stopDrawerAnimation() {
        ValueAnimator running = animator;
        if (running != null) {
            // Cleared before cancel, because cancel also runs the end listener; that listener then
            // sees a different animator and does nothing, so no open or close is reported.
            animator = null;
            running.cancel();
            // Content that was shown for the slide is hidden again if the drawer rests closed, and
            // the layout request returns the children to the resting position of the current
            // state.
            if (!expanded) {
                content.setVisibility(GONE);
            }
            requestLayout();
        }
    }

    /**
     * Called by subclasses when an animation that showed the whole drawer has ended: the drawer
     * drops it, unless another one has started since, and lays its children out at rest.
     */
    protected void finishShowAnimation() {
        // Captured now so the posted check can tell whether a different animation was set in the
        // meantime.
        final Animation finished = getAnimation();
        post(new Runnable() {
            @Override
            public void run() {
                if (getAnimation() == finished) {
                    clearAnimation();
                }
                requestLayout();
            }
        });
    }

    private void animateTo(final boolean open) {
        stopDrawerAnimation();
        // Starts from the handle's current top, so a slide after a drag continues from where the
        // finger let go.
        int target = open ? topOffset : closedTop(getHeight());
        final ValueAnimator slide = ValueAnimator.ofInt(handle.getTop(), target);
        slide.setDuration(ANIMATION_DURATION);
        slide.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                moveHandle((Integer) animation.getAnimatedValue());
            }
        });
        slide.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // A cancelled slide was already taken off by stopDrawerAnimation.
                if (animator == slide) {
                    animator = null;
                    if (open) {
                        openDrawer();
                    } else {
                        closeDrawer();
                    }
                }
            }
        });
        // Stored before start so isMoving is already true for the first update, and onLayout skips
        // its pass.
        animator = slide;
        slide.start();
    }

    private void openDrawer() {
        // The layout request lets the next pass place the children at rest for the new state. The
        // listener fires only on an actual transition.
        content.setVisibility(VISIBLE);
        requestLayout();
        if (!expanded) {
            expanded = true;
            if (openListener != null) {
                openListener.onDrawerOpen();
            }
        }
    }

    private void closeDrawer() {
        content.setVisibility(GONE);
        requestLayout();
        if (expanded) {
            expanded = false;
            if (closeListener != null) {
                closeListener.onDrawerClose();
            }
        }
    }

    public void setOnDrawerOpenListener(OnDrawerOpenListener listener) {
        openListener = listener;
    }

    public void setOnDrawerCloseListener(OnDrawerCloseListener listener) {
        closeListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            int x = (int) event.getX();
            int y = (int) event.getY();
            // Only a down event inside the handle's bounds is taken over. Returning true sends the
            // rest of the gesture to onTouchEvent; touches elsewhere go on to the children.
            if (x >= handle.getLeft() && x < handle.getRight() && y >= handle.getTop() && y < handle.getBottom()) {
                stopDrawerAnimation();
                tracking = true;
                dragged = false;
                downY = event.getY();
                downTop = handle.getTop();
                // The content is shown as soon as the handle is touched, so it is visible while
                // being dragged.
                content.setVisibility(VISIBLE);
                velocityTracker = VelocityTracker.obtain();
                velocityTracker.addMovement(event);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without a tracked gesture, the event is left unhandled.
        if (!tracking) {
            return false;
        }
        velocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                float dy = event.getY() - downY;
                // Once the slop is passed, dragged stays true, so later movement back within the
                // slop still moves the handle. The position is relative to the down point: with
                // downTop 920 and the finger 300 pixels higher, for example, the target is 620.
                if (dragged || Math.abs(dy) > touchSlop) {
                    dragged = true;
                    moveHandle(downTop + (int) dy);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Units of 1000 give pixels per second; a negative value means upward movement.
                velocityTracker.computeCurrentVelocity(1000);
                float velocity = velocityTracker.getYVelocity();
                velocityTracker.recycle();
                velocityTracker = null;
                tracking = false;
                boolean open;
                if (!dragged) {
                    // A tap toggles the drawer.
                    open = !expanded;
                } else if (Math.abs(velocity) > minFlingVelocity) {
                    // A fling goes the way it was thrown: upward opens.
                    open = velocity < 0;
                } else {
                    // A slow release settles on the nearer end.
                    open = handle.getTop() < (topOffset + closedTop(getHeight())) / 2;
                }
                // Every release ends in a slide, which stops at once if the handle is already at
                // the target.
                animateTo(open);
                break;
        }
        return true;
    }
}
