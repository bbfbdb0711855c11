/*
 * Creates circular reveal animators centred on a view: the hide animator shrinks the circle from
 * the view's larger side to zero radius, and the show animator grows it from zero to that size.
 */
package com.solnenix.jalvazo.ui.widget;

import android.animation.Animator;
import android.view.View;

import app.compat.ViewAnimationCompat;

public abstract class CircularRevealAnimators extends EmptyWidgetBase {

    public static Animator createHideReveal(final View view) {
        // start in center
        final int cx = view.getWidth() / 2;
        // Width and height are read at call time, so on a view not yet laid out both are 0 and the
        // circle never grows past zero.
        final int cy = view.getHeight() / 2;

        // initial radius covers the whole view
        final float initialRadius = Math.max(view.getWidth(), view.getHeight());

        // The larger side as radius more than covers the corners: for 200 by 100 the centre is
        // (100, 50), the farthest corner is about 112 away, and the radius is 200.
        final Animator anim = ViewAnimationCompat.createCircularReveal(view, cx, cy, initialRadius, 0);
        return anim;
    }

    public static Animator createShowReveal(final View view) {
        // start in center
        final int cx = view.getWidth() / 2;
        final int cy = view.getHeight() / 2;

        // final radius covers the whole view
        final float finalRadius = Math.max(view.getWidth(), view.getHeight());

        final Animator anim = ViewAnimationCompat.createCircularReveal(view, cx, cy, 0, finalRadius);
        return anim;
    }
}
