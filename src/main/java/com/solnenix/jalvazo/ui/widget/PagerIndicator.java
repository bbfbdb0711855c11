/*
 * Draws a row of dots, one per page, with the current page's dot drawn using a second drawable.
 * setMax sets the page count, pulls the current index back into range and asks for a new layout.
 * setCurrent moves the highlight and rejects indexes outside the count. onMeasure sizes the view
 * from the dot size and spacing. onDraw shrinks the dots when the content area is too small to fit
 * them. Both skip their own work when the count is 0.
 */
package com.solnenix.jalvazo.ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;

import com.solnenix.jalvazo.R;

public class PagerIndicator extends View {
    /**
     * Reused for the content area on each draw so onDraw does not allocate.
     */
    private final Rect bounds = new Rect();
    /**
     * Index of the highlighted dot; setMax keeps it below count and resets it to 0 when count
     * becomes 0.
     */
    private int current;
    private int count;
    /**
     * Spacing and size are 8dp each, converted to pixels for the current display density.
     */
    private float dotSpacing;
    private float dotSize;
    private Drawable dotDrawable;
    private Drawable currentDrawable;

    public PagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        initResources(context);
    }

    private void initResources(Context context) {
        final Resources res = context.getResources();
        final DisplayMetrics metrics = res.getDisplayMetrics();
        dotSpacing = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, metrics);
        dotSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, metrics);
        dotDrawable = ResourcesCompat.getDrawable(res, R.drawable.bg_page_indicator_dot, context.getTheme());
        currentDrawable = ResourcesCompat.getDrawable(res, R.drawable.bg_page_indicator_dot_light, context.getTheme());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);


        // With no pages nothing is drawn.
        if (count != 0) {
            bounds.set(getPaddingLeft(), getPaddingTop(),
                    getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());

            final int totalWidth = bounds.right - bounds.left;
            final int totalHeight = bounds.bottom - bounds.top;

            int dotSize = (int)this.dotSize;
            // Dots are no taller than the content area.
            if (dotSize > totalHeight) {
                dotSize = totalHeight;
            }
            // The row needs count dots plus count + 1 gaps; e.g. 5 dots of 16px with 16px gaps
            // need 80 + 96 = 176, so a 150px width shrinks dots to (150 - 96) / 5 = 10.
            if (count * dotSize + (count * dotSpacing + dotSpacing) > totalWidth) {
                dotSize = (int)((totalWidth - (count * dotSpacing + dotSpacing)) / count);
            }
            // The first dot starts one gap in from the left padding edge.
            final int x = (int)(bounds.left + dotSpacing);
            // Centers the dot within the content height; e.g. height 32 and dot 16 give y 8.
            final int y = (int)((totalHeight - dotSize) / 2f);

            int cx = x;

            for (int i = 0; i < count; i++) {
                // Only the dot at the current index uses the highlight drawable.
                final Drawable drawable = i == current ? currentDrawable : dotDrawable;

                drawable.setBounds(cx, y, cx + dotSize, y + dotSize);
                drawable.draw(canvas);

                // Each step moves one dot plus one gap to the right.
                cx += dotSize + dotSpacing;
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With no pages the view falls back to the default View measurement.
        if (count == 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        int w;
        int h;
        int dw;
        int dh;

        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        switch (widthMode) {
            case MeasureSpec.EXACTLY:
                // We were told exactly how wide we want to be.
                dw = widthSize;
                break;
            case MeasureSpec.AT_MOST:
                // We can't be larger than this.
                dw = (int)(dotSize * count + dotSpacing * (count + 1));
                int minWidth = getSuggestedMinimumWidth();
                if (dw < minWidth) {
                    dw = minWidth;
                }
                if (dw > widthSize) {
                    dw = widthSize;
                }
                break;
            case MeasureSpec.UNSPECIFIED:
            default:
                // Be as big as you want to be.
                dw = (int)(dotSize * count + dotSpacing * (count + 1));
                int minWidth1 = getSuggestedMinimumWidth();
                if (dw < minWidth1) {
                    dw = minWidth1;
                }

        }

        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        switch (heightMode) {
            case MeasureSpec.EXACTLY:
                // We were told exactly how tall we want to be.
                dh = heightSize;
                break;
            case MeasureSpec.AT_MOST:
                // We can't be larger than this.
                dh = (int)(dotSize + dotSpacing);
                int minHeight = getSuggestedMinimumHeight();
                if (dh < minHeight) {
                    dh = minHeight;
                }
                if (dh > heightSize) {
                    dh = heightSize;
                }
                break;
            case MeasureSpec.UNSPECIFIED:
            default:
                // Be as big as you want to be.
                dh = (int)(dotSize + dotSpacing);
                int minHeight1 = getSuggestedMinimumHeight();
                if (dh < minHeight1) {
                    dh = minHeight1;
                }
        }

        w = dw;
        h = dh;

        setMeasuredDimension(w, h);
    }

    public final void setCurrent(int current) {
        // Valid indexes are 0 to count - 1, so with count 0 every value throws.
        if (current < 0 || current >= count) {
            throw new IllegalArgumentException("current must be in range [0:" + count + ")");
        }
        if (current != this.current) {
            this.current = current;
            invalidate();
        }
    }

    public final void setMax(int max) {
        if (max < 0) {
            throw new IllegalArgumentException("max can't be less than zero");
        }
        if (max != count) {
            // Shrinking the count pulls current back to the last page, or to 0 when there are
            // none; layout is requested because the measured width depends on the count.
            count = max;
            if (max == 0) {
                current = 0;
            } else if (current >= max) {
                current = max - 1;
            }
            requestLayout();
            invalidate();
        }
    }
}
