/*
 * Tells whether a drawable is a RippleDrawable by delegating to a nested helper class; a null
 * drawable gives false through instanceof.
 */
package com.solnenix.jalvazo.ui;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;

public abstract class RippleUtils {
    public static boolean isRippleDrawable(Drawable drawable) {
        return RippleDrawableCheck.isRippleDrawable(drawable);
    }

    private static abstract class RippleDrawableCheck {
        public static boolean isRippleDrawable(Drawable drawable) {
            return drawable instanceof RippleDrawable;
        }
    }
}
