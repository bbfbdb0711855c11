package app.util;

import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import androidx.annotation.DrawableRes;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import com.solnenix.jalvazo.R;

public abstract class DrawableUtils {

    /**
     * @param resources a resources instance
     * @param resId a resource ID
     * @param theme the theme used to resolve the resources
     * @return a new drawable for the given resource id tinted with a fixed color resource
     */
    public static Drawable getTintedDrawable(final Resources resources, @DrawableRes final int resId, final Resources.Theme theme) {

        // Gets the drawable
        final Drawable drawable = ResourcesCompat.getDrawable(resources, resId, theme);

        // If the resource yields no drawable, null is returned and no tint is applied.
        if (drawable == null) {
            return null;
        }

        // Applies the tint
        final Drawable tintedDrawable = applyTint(drawable,
                ResourcesCompat.getColor(resources, R.color.drawable_tint, theme), new Rect());

        // Returns the tinted drawable
        return tintedDrawable;
    }

    public static void clearFilters(final Drawable drawable) {

        if (drawable != null) {
            // Null is ignored. This disables bitmap filtering and dithering and removes any color
            // filter.
            drawable.setFilterBitmap(false);
            drawable.setDither(false);
            drawable.setColorFilter(null);
        }
    }

    /**
     * @param drawable a drawable
     * @param color a color
     * @param tmpBounds a temporary rect
     * @return a new drawable with a new tinted drawable
     */
    public static Drawable applyTint(final Drawable drawable, final int color, final Rect tmpBounds) {

        Drawable result = drawable;

        if (drawable != null) {
            // Ensures bounds are copied and set
            drawable.copyBounds(tmpBounds);
            // mutate() keeps the tint from reaching other drawables that share this one's state.
            // Bounds are captured first and set on the wrapper.
            result = DrawableCompat.wrap(drawable.mutate());
            result.setBounds(tmpBounds);

            // A null drawable is returned unchanged, with no tint.
            DrawableCompat.setTint(result, color);
        }

        return result;
    }
}
