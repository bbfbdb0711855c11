/*
 * Draws an optional overlay drawable on top of the view's image, in the same coordinate space as
 * the image so the two line up. Filtering and dithering are turned off on the overlay. The
 * constructor reads the overlay from a styled attribute through setOverlay. setDrawOverlay lets
 * subclasses hide or show it. onDraw first lets the superclass draw the image, then applies the
 * padding, the image matrix and an optional clip before drawing the overlay.
 */
package com.solnenix.jalvazo.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.compat.ImageViewCompat;
import res.StyleableAttrs;

public class OverlayPixelatedDraweeView extends PixelatedDraweeView {
    /**
     * Reused each frame when there is no image, so onDraw does not allocate a Rect.
     */
    private final Rect tmpBounds = new Rect();
    private Drawable overlay;
    /**
     * Set only through setDrawOverlay; the overlay is drawn only while this is true.
     */
    private boolean drawOverlay = true;

    public OverlayPixelatedDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPixelation();
        loadAttributes(context, attrs);
    }

    private void initPixelation() {
    }

    private void loadAttributes(@NonNull Context context, @Nullable AttributeSet attrs) {
        // The overlay is read from index 0 of the OVERLAY_PIXELATED attribute set, and the array
        // is recycled right after.
        final TypedArray ta = context.obtainStyledAttributes(attrs, StyleableAttrs.OVERLAY_PIXELATED);
        if (ta != null) {
            setOverlay(ta.getDrawable(0));
            ta.recycle();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (drawOverlay && overlay != null) {
            final Drawable drawable = getDrawable();
            Rect bounds;
            if (drawable != null) {
                // With an image, the overlay covers the image's own bounds; an image that is zero
                // wide or tall ends drawing here, before any canvas save.
                bounds = drawable.getBounds();
                int dw = bounds.right - bounds.left;
                int dh = bounds.bottom - bounds.top;

                if (dw == 0 || dh == 0) {
                    return; // nothing to draw
                }
            } else {
                // Without an image, the bounds run from the padding's left and top edge to the
                // canvas's width and height.
                bounds = tmpBounds;
                bounds.set(getPaddingLeft(), getPaddingTop(),
                        canvas.getWidth(), canvas.getHeight());
            }

            final Matrix matrix = getImageMatrix();

            final int paddingLeft = getPaddingLeft();
            final int paddingTop = getPaddingTop();
            final int paddingRight = getPaddingRight();
            final int paddingBottom = getPaddingBottom();

            // The count is taken before save so restoreToCount undoes the save, the clip, the
            // translate and the matrix together.
            final int saveCount = canvas.getSaveCount();

            canvas.save();

            // With crop-to-padding on, the overlay is clipped to the padded area, offset by the
            // scroll position.
            if (ImageViewCompat.isCropToPadding(this)) {
                final int left = getScrollX() + paddingLeft;
                final int top = getScrollY() + paddingTop;
                final int right = getScrollX() + getRight() - getLeft() - paddingRight;
                final int bottom = getScrollY() + getBottom() - getTop() - paddingBottom;
                canvas.clipRect(left, top, right, bottom);
            }

            // Padding then the image matrix are applied, the same way the image is placed, so
            // bounds taken from the image cover it exactly.
            canvas.translate(paddingLeft, paddingTop);
            canvas.concat(matrix);

            // A bitmap is drawn straight into the bounds with no paint, scaled to fit; any other
            // drawable gets the bounds and draws itself.
            if (overlay instanceof BitmapDrawable) {
                final Bitmap bitmap = ((BitmapDrawable)overlay).getBitmap();

                if (bitmap != null) {
                    canvas.drawBitmap(bitmap, null, bounds, null);
                }
            } else {
                overlay.setBounds(bounds);
                overlay.draw(canvas);
            }

            canvas.restoreToCount(saveCount);
        }
    }

    protected final void setDrawOverlay(boolean drawOverlay) {
        // Redraws only when the flag really changes.
        if (this.drawOverlay != drawOverlay) {
            this.drawOverlay = drawOverlay;
            invalidate();
        }
    }

    public final void setOverlay(Drawable overlay) {
        // With filtering and dithering off, a scaled overlay keeps hard pixel edges; a redraw is
        // needed only when the overlay is being shown.
        if (this.overlay != overlay) {
            this.overlay = overlay;
            if (overlay != null) {
                overlay.setDither(false);
                overlay.setFilterBitmap(false);
            }
            if (this.drawOverlay) {
                invalidate();
            }
        }
    }
}
