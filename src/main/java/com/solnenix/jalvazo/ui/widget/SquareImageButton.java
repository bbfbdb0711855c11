/*
 * An image button that is measured a second time, with an exact spec of its larger side, so it
 * ends up square.
 */
package com.solnenix.jalvazo.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

public class SquareImageButton extends AppCompatImageButton {
    public SquareImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int w = getMeasuredWidth();
        final int h = getMeasuredHeight();
        // Equal sides keep the first result and skip the second pass.
        if (w != h) {
            if (w > h) {
                // E.g. 48 wide and 40 tall gives an exact 48 spec for both sides, so 48x48.
                final int spec = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
                super.onMeasure(spec, spec);
            } else {
                final int spec = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
                super.onMeasure(spec, spec);
            }
        }
    }
}
