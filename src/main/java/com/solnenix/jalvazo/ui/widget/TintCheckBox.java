/*
 * Check box built on FontCheckBox that loads a button drawable given by resource id through
 * ResourcesCompat with the context theme; its other two overrides only pass their arguments to the
 * superclass.
 */
package com.solnenix.jalvazo.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.solnenix.jalvazo.ui.widget.typeface.FontCheckBox;

public class TintCheckBox extends FontCheckBox {

    public TintCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setButtonDrawable(int resId) {
        // Resource id 0 means no drawable, and null is passed on to setButtonDrawable(Drawable).
        final Drawable old = resId != 0 ? androidx.core.content.res.ResourcesCompat.getDrawable(
                getResources(), resId, getContext().getTheme()) : null;
        this.setButtonDrawable(old);
    }

    @Override
    public void setCompoundDrawables(Drawable left, Drawable top, Drawable right, Drawable bottom) {
        super.setCompoundDrawables(left, top, right, bottom);
    }

    @Override
    public void setButtonDrawable(Drawable d) {
        super.setButtonDrawable(d);
    }
}
