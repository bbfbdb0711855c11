/*
 * Resolves a single theme attribute to a drawable or an integer by obtaining a one-element
 * styled-attribute array and reading index 0.
 */
package app.util;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public abstract class ThemeUtils {

    @Nullable
    public static Drawable getThemeDrawable(@NonNull Resources.Theme theme, @AttrRes int themeRes) {
        int[] attr = new int[] {themeRes};
        TypedArray ta = theme.obtainStyledAttributes(attr);

        try {
            return ta.getDrawable(0);
        } finally {
            // recycle runs in finally, after the value is read, so the TypedArray is released even
            // when reading it throws.
            ta.recycle();
        }
    }

    public static int getThemeInteger (@NonNull Resources.Theme theme, @AttrRes int themeRes) {
        int[] attr = new int[] {themeRes};
        TypedArray ta = theme.obtainStyledAttributes(attr);

        try {
            // When the attribute is not set, the result is 0.
            return ta.getInteger(0, 0);
        } finally {
            ta.recycle();
        }
    }
}
