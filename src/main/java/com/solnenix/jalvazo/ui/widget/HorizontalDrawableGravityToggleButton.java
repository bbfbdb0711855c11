/*
 * Draws a toggle button's button drawable at a spot chosen by the view's own gravity on both axes,
 * inside the padded content area. It draws this over the normal toggle-button content.
 * setButtonDrawable stores the drawable and wires up its callback, state and visibility.
 * drawableStateChanged and drawableHotspotChanged keep it in sync with the view afterwards. onDraw
 * recomputes the drawable's bounds on every frame before super.onDraw, then draws the drawable
 * after it.
 */
package com.solnenix.jalvazo.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ToggleButton;

import androidx.annotation.Nullable;

public class HorizontalDrawableGravityToggleButton extends ToggleButton {
    /**
     * The drawable this class positions and draws itself; setButtonDrawable keeps it here and does
     * not pass it to super, and null means nothing extra is drawn.
     */
    private Drawable buttonDrawable;

    public HorizontalDrawableGravityToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void drawableHotspotChanged(float x, float y) {
        // Moving the hotspot with the touch point lets ripple-style feedback in the drawable start
        // where the finger is.
        super.drawableHotspotChanged(x, y);

        if (buttonDrawable != null) {
            buttonDrawable.setHotspot(x, y);
        }
    }

    @Override
    protected void drawableStateChanged() {
        // Pressed and checked changes arrive here; the drawable takes the new state and the view
        // redraws, because the drawable may now look different.
        super.drawableStateChanged();
        if (buttonDrawable != null) {
            int[] drawableState = getDrawableState();
            buttonDrawable.setState(drawableState);
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (buttonDrawable != null) {
            // Gravity is split into its vertical and horizontal parts so each switch below only
            // compares values for one axis.
            final int verticalGravity = getGravity() & Gravity.VERTICAL_GRAVITY_MASK;
            final int horizontalGravity = getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK;
            final int buttonHeight = buttonDrawable.getIntrinsicHeight();
            final int buttonWidth = buttonDrawable.getIntrinsicWidth();
            // Width and height of the content area inside the padding, which is the box the
            // drawable is placed in.
            final int width = getWidth() - getPaddingLeft() - getPaddingRight();
            final int height = getHeight() - getPaddingTop() - getPaddingBottom();

            int y = 0, x = 0;
            // Any vertical gravity other than the two cases keeps y at 0, the top of the content
            // area; e.g. height 100, drawable 40, CENTER_VERTICAL gives y 30, then padding top 8
            // makes it 38.
            switch (verticalGravity) {
                case Gravity.CENTER_VERTICAL:
                    y = (height - buttonHeight) / 2;
                    break;
                case Gravity.BOTTOM:
                    y = height - buttonHeight;
                    break;
            }
            y += getPaddingTop();

            // LEFT and any value not listed leave x at 0; e.g. width 200, drawable 48, RIGHT gives
            // x 152, and padding left 16 makes it 168.
            switch (horizontalGravity) {
                case Gravity.CENTER_HORIZONTAL:
                    x = (width - buttonWidth) / 2;
                    break;
                case Gravity.LEFT:
                    break;
                case Gravity.RIGHT:
                    x = width - buttonWidth;
                    break;
            }
            x += getPaddingLeft();

            buttonDrawable.setBounds(x, y, x + buttonWidth, y + buttonHeight);

            Drawable background = getBackground();
            if (background != null) {
                // The background's hotspot bounds are set to the drawable's box so its touch
                // feedback stays within the drawable.
                background.setHotspotBounds(x, y, x + buttonWidth, y + buttonHeight);
            }
        }
        super.onDraw(canvas);
        if (buttonDrawable != null) {
            final int scrollX = getScrollX();
            final int scrollY = getScrollY();
            // The canvas arrives already shifted by the scroll offset, so translating by it and
            // back keeps the drawable fixed in the view instead of scrolling with the text.
            if (scrollX == 0 && scrollY == 0) {
                buttonDrawable.draw(canvas);
            } else {
                canvas.translate(scrollX, scrollY);
                buttonDrawable.draw(canvas);
                canvas.translate(-scrollX, -scrollY);
            }
        }
    }

    @Override
    public void setButtonDrawable(@Nullable Drawable d) {
        // Setting the same drawable again does nothing; the old one loses its callback and
        // scheduled work so it no longer redraws this view.
        if (buttonDrawable != d) {
            if (buttonDrawable != null) {
                buttonDrawable.setCallback(null);
                unscheduleDrawable(buttonDrawable);
            }
            buttonDrawable = d;
            if (d != null) {
                d.setCallback(this);
                if (d.isStateful()) {
                    d.setState(getDrawableState());
                }
                // The drawable is made visible only while the view itself is VISIBLE.
                d.setVisible(getVisibility() == VISIBLE, false);
                // The minimum height becomes the drawable's intrinsic height so the drawable is
                // not cut off.
                setMinHeight(d.getIntrinsicHeight());
            }
        }
    }
}
