/*
 * A toolbar that can be offset from its laid-out position by a whole-number percentage of its own
 * size. Each size change records the current x and y as the zero point. The getters and setters
 * convert between that offset and the percentage, and they do nothing when the size is still zero.
 */
package com.solnenix.jalvazo.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.Toolbar;

/**
 * Toolbar based view that allows to specify the view position using fractions. Fraction is an
 * x and y position expressed as a percentage of the view bounds.
 */
public class FractionToolbar extends Toolbar {

    private float baseX;
    private float baseY;

    public FractionToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final int getFractionX() {
        final float width = getWidth();
        if (width == 0) {
            return 0;
        }
        // The result is truncated toward zero; for example, a width of 300 with x 50 past the base
        // gives 100*50/300 = 16.
        return (int) (100 * (getX() - baseX) / width);
    }

    public final int getFractionY() {
        final float height = getHeight();
        if (height == 0) {
            return 0;
        }
        return (int) (100 * (getY() - baseY) / height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // getX includes any translation, so an offset still applied when the size changes becomes
        // part of the new base.
        this.baseX = getX();
        this.baseY = getY();
    }

    public final void setFractionX(int fractionX) {
        final float width = getWidth();
        if (width == 0) {
            return;
        }
        // The width is a float, so the division is not integer division; 50 on a width of 300
        // moves the view 150 from the base.
        setX(width * fractionX / 100 + baseX);
    }

    public final void setFractionY(int fractionY) {
        final float height = getHeight();
        if (height == 0) {
            return;
        }
        setY(height * fractionY / 100 + baseY);
    }
}
