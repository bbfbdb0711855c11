/*
 * Animates one or more padding sides of a view with integer values. ofPadding sets the values, the
 * target view and the side mask, and the update listener added in the constructor writes each
 * animated value to the selected sides. setTargetView must have been called before the animation
 * runs, because the listener reads targetRef on every frame.
 */
package app.compat;

import android.animation.ValueAnimator;
import android.view.View;

import java.lang.ref.WeakReference;

public final class PaddingAnimator extends ValueAnimator {

    // Sides to animate: 1 left, 2 top, 4 right, 8 bottom.
    private int paddingMask;
    /**
     * Weak so that a running animator does not keep the view reachable; once the view is
     * collected, updates do nothing.
     */
    private WeakReference targetRef;
    private final AnimatorUpdateListener updateListener =
        new AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(final ValueAnimator animator) {
                final View view = (View) targetRef.get();
                if (view != null) {
                    // The Integer cast relies on the values having been set through setIntValues,
                    // as ofPadding does.
                    final int value = (Integer) animator.getAnimatedValue();
                    // Example: mask 0x05 and value 12 set left and right padding to 12, while top
                    // and bottom keep their current values.
                    view.setPadding((paddingMask & 0x01) == 0x01 ? value : view.getPaddingLeft(),
                            (paddingMask & 0x02) == 0x02 ? value : view.getPaddingTop(),
                            (paddingMask & 0x04) == 0x04 ? value : view.getPaddingRight(),
                            (paddingMask & 0x08) == 0x08 ? value : view.getPaddingBottom());
                }
            }
        };

    public PaddingAnimator() {
        this.addUpdateListener(updateListener);
    }

    public static PaddingAnimator ofPadding(View target, int paddingMask, int... values) {
        final PaddingAnimator animator = new PaddingAnimator();
        animator.setIntValues(values);
        animator.setTargetView(target);
        animator.paddingMask = paddingMask;
        return animator;
    }

    public void setTargetView(final View target) {
        if (this.targetRef != null) {
            this.targetRef.clear();
        }
        this.targetRef = new WeakReference(target);
    }
}
