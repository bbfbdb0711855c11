/*
 * Reads and sets the layout's offset from where it sat at the last size change as a whole-number
 * percentage of its own width or height. The base position is captured in onSizeChanged. Each
 * getter divides the offset by the current size, and each setter multiplies by it. A width or
 * height of zero makes the getter return 0 and the setter do nothing.
 */
package com.solnenix.jalvazo.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * LinearLayout allowing to set its position as a percentage of its own size
 */
public abstract class FractionPositionLayout extends LinearLayout {

    private float baseX;
    private float baseY;

    public FractionPositionLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public final int getFractionX() {
        final float right = getWidth();
        // Example: width 400, base x 0, current x 100 gives 25; the int cast truncates toward
        // zero.
        return right == 0 ? 0 : (int) (100 * (getX() - baseX) / right);
    }

    public final int getFractionY() {
        final float bottom = getHeight();
        return bottom == 0 ? 0 : (int) (100 * (getY() - baseY) / bottom);
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The base is recorded only here, so later setX or setY calls do not move it.
        baseX = getX();
        baseY = getY();
    }

    public final void setFractionX(final int fractionX) {
        final float right = getWidth();
        if (right != 0) {
            setX(fractionX * right / 100f + baseX);
        }
    }

    public final void setFractionY(final int fractionY) {
        final float bottom = getHeight();
        if (bottom != 0) {
            setY(fractionY * bottom / 100f + baseY);
        }
    }
}
