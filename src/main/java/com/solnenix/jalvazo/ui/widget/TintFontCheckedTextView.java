/*
 * Checked text view built on FontCheckedTextView whose check-mark and compound-drawable setters
 * are overridden only to call the superclass unchanged, so it behaves exactly as its parent does.
 */
package com.solnenix.jalvazo.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.solnenix.jalvazo.ui.widget.typeface.FontCheckedTextView;

public class TintFontCheckedTextView extends FontCheckedTextView {

    public TintFontCheckedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setCheckMarkDrawable(Drawable d) {
        super.setCheckMarkDrawable(d);
    }

    @Override
    public void setCompoundDrawables(Drawable left, Drawable top, Drawable right, Drawable bottom) {
        super.setCompoundDrawables(left, top, right, bottom);
    }

}
