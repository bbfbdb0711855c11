package com.solnenix.jalvazo.ui.widget;

import android.animation.Animator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import app.compat.ViewAnimationCompat;

/**
 * An image view that plays a circular reveal from its center when a new non-null image is set
 * while the view is attached to a window. Every setImageDrawable call goes through
 * setDrawableAnimated with animation on.
 */
public class RevealImageView extends AppCompatImageView {
    /**
     * Tracked from the attach and detach callbacks; the reveal starts only while this is true.
     */
    private boolean attached;

    public RevealImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void startReveal() {
        final int cx = getWidth() / 2;
        final int cy = getHeight() / 2;
        final float initialRadius = 0;
        final int dw = getWidth();
        final int dh = getHeight();
        // The end radius is the larger side, e.g. a 200x100 view reveals from (100, 50) out to
        // radius 200; a zero-size view skips the animation.
        final float maxRadius = (float)Math.max(dw, dh);
        if (maxRadius != 0) {
            final Animator anim = ViewAnimationCompat.createCircularReveal(this, cx, cy, initialRadius, maxRadius);
            anim.start();
        }
    }

    public void setDrawableAnimated(Drawable drawable, boolean animate) {
        // Setting the same drawable again does nothing, so no reveal replays.
        if (getDrawable() == drawable) {
            return;
        }

        // Clearing the image or passing animate false swaps it without a reveal.
        if (drawable != null && animate && attached) {
            startReveal();
        }

        // Calls super directly because this class's setImageDrawable would route back here.
        super.setImageDrawable(drawable);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        attached = false;
    }

    @Override
    public void setImageDrawable(@Nullable Drawable drawable) {
        setDrawableAnimated(drawable, true);
    }
}
