/*
 * Extends the sliding drawer so it can also be hidden completely by view animations, separately
 * from being opened or closed. setHidden cancels every running animation, closes an open drawer
 * first when hiding, and then plays a hide or show animation. The listener callbacks switch
 * visibility to VISIBLE when a show animation starts and to GONE when a hide animation ends. The
 * drawer's own open and close events pass through this class, so a close can trigger hiding and
 * both events reach an optional listener. Hidden and opened state survive state saving and are
 * restored without visible animation.
 */
package com.solnenix.jalvazo.ui.widget;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.solnenix.jalvazo.R;

public class HidableSlidingDrawer extends SlidingDrawer implements
        Animation.AnimationListener, SlidingDrawer.OnDrawerCloseListener, SlidingDrawer.OnDrawerOpenListener {
    /**
     * Holds the drawer's hidden and opened flags on top of the parent's state. Both flags are
     * written and read as ints in the same order, so that order must stay in step.
     */
    public static class SavedState extends View.BaseSavedState {

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(hidden ? 1 : 0);
            out.writeInt(opened ? 1 : 0);
        }

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            hidden = in.readInt() != 0;
            opened = in.readInt() != 0;
        }

        @Override
        public String toString() {
            return "SavedState [mHidden=" + hidden + ", mOpened=" + opened + "]";
        }

        boolean hidden;
        boolean opened;
        /**
         * Rebuilds the saved state from a parcel through the private constructor.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    public interface HidableSlidingDrawerListener {
        void onDrawerOpened();

        void onDrawerClosed();
    }

    private Animation hideAnimation;
    private Animation showAnimation;
    private Animation instantHideAnimation;
    private Animation instantShowAnimation;
    /**
     * Holds the requested state, which is updated immediately in setHidden rather than when the
     * animation finishes.
     */
    private boolean hidden;
    private boolean hideWhenClosed;
    private HidableSlidingDrawerListener listener;

    public HidableSlidingDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAnimations(context);
    }

    private void prepareAnimation(Animation animation) {
        // Keeps the final transformation applied after the animation ends. The listener lets this
        // class change visibility at the animation's start and end.
        animation.setFillAfter(true);
        animation.setAnimationListener(this);
    }

    private void initAnimations(Context context) {
        // The drawer reports to itself, so outside code should register through
        // setHidableSlidingDrawerListener; replacing these listeners would stop hide-on-close and
        // event forwarding.
        setOnDrawerCloseListener(this);
        setOnDrawerOpenListener(this);
        showAnimation = AnimationUtils.loadAnimation(context, R.anim.collapse_down);
        hideAnimation = AnimationUtils.loadAnimation(context, R.anim.collapse_up);
        // These are separate instances, so setting the duration to zero changes only the instant
        // copies and leaves the animated ones alone.
        instantShowAnimation = AnimationUtils.loadAnimation(context, R.anim.collapse_down);
        instantHideAnimation = AnimationUtils.loadAnimation(context, R.anim.collapse_up);
        instantShowAnimation.setDuration(0);
        instantHideAnimation.setDuration(0);
        prepareAnimation(showAnimation);
        prepareAnimation(hideAnimation);
        prepareAnimation(instantShowAnimation);
        prepareAnimation(instantHideAnimation);
    }

    public boolean setHidden(boolean hidden) {
        return setHidden(hidden, false);
    }

    public boolean setHidden(boolean hidden, boolean instant) {
        // An unchanged state is a no-op that returns false. For example, the second of two
        // setHidden(true) calls does nothing and returns false.
        if (hidden != this.hidden) {
            this.hidden = hidden;
            showAnimation.cancel();
            hideAnimation.cancel();
            instantShowAnimation.cancel();
            instantHideAnimation.cancel();
            stopDrawerAnimation();
            if (hidden) {
                // an opened drawer is closed before it is hidden
                if (isOpened()) {
                    if (instant) {
                        close();
                    } else {
                        animateClose();
                    }
                }
                // The hide animation plays only from VISIBLE. An already GONE or INVISIBLE drawer
                // keeps its visibility.
                if (getVisibility() == VISIBLE) {
                    startAnimation(instant ? instantHideAnimation : hideAnimation);
                }
            } else {
                // Showing always animates. onAnimationStart makes the drawer VISIBLE before the
                // animation runs.
                startAnimation(instant ? instantShowAnimation : showAnimation);
            }
            return true;
        }
        return false;
    }

    @Override
    public void onDrawerClose() {
        if (hideWhenClosed) {
            setHidden(true);
        }
        if (listener != null) {
            listener.onDrawerClosed();
        }
    }

    @Override
    public void onDrawerOpen() {
        if (listener != null) {
            listener.onDrawerOpened();
        }
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Any other animation that ends here is one of the two show animations.
        if (animation == hideAnimation || animation == instantHideAnimation) {
            setVisibility(GONE);
        } else {
            finishShowAnimation();
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
        if (animation == showAnimation || animation == instantShowAnimation) {
            setVisibility(VISIBLE);
        }
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());

        // Applying the hidden flag instantly avoids a visible animation on recreation. A freshly
        // built drawer starts unhidden, so restoring false changes nothing.
        setHidden(ss.hidden, true);
        if (ss.opened) {
            open();
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);

        ss.hidden = hidden;
        ss.opened = isOpened();

        return ss;
    }

    public void setHidableSlidingDrawerListener(HidableSlidingDrawerListener listener) {
        this.listener = listener;
    }

    /**
     * Turning this on hides a closed drawer at once with animation. Turning it off does not unhide
     * the drawer.
     */
    public void setHideWhenClosed(boolean hideWhenClosed) {
        this.hideWhenClosed = hideWhenClosed;
        if (hideWhenClosed && !isOpened()) {
            setHidden(true);
        }
    }
}
