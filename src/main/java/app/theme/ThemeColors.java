/*
 * Static helpers that resolve theme attributes into colors or color state lists, and blend or test
 * colors. Attributes are resolved through ThemeAttributes, and a resolved value names a color
 * resource when its resourceId is nonzero; otherwise it carries the color inline in data, which
 * the private helpers at the end decode. The blending methods composite an overlay onto a base
 * color with ColorUtils, after scaling the overlay's alpha where asked.
 */
package app.theme;

import app.resources.ThemeAttributes;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;

import androidx.annotation.AttrRes;
import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

public abstract class ThemeColors {
    public static int getThemeColorOrDefault(Context context, @AttrRes int attrId, @ColorInt int defaultColor) {
        // A null result means the attribute did not resolve, and only then is the default used.
        Integer coloInt = resolveThemeColor(context, attrId);
        return coloInt != null ? coloInt : defaultColor;
    }

    @ColorInt
    public static int getColorOrThrow(Context context, @AttrRes int attrId, String errorMessageComponent) {
        // Unlike the variants that take a default, a missing attribute fails inside
        // ThemeAttributes.resolveOrThrow, with the given text in the error.
        return getColorFromTypedValue(context, ThemeAttributes.resolveOrThrow(context, attrId, errorMessageComponent));
    }

    @ColorInt
    public static int getViewThemeColor(View view, @AttrRes int attrId) {
        return getColorFromTypedValue(view.getContext(), ThemeAttributes.resolveOrThrowFromView(view, attrId));
    }

    @ColorInt
    public static int getViewThemeColorOrDefault(View view, @AttrRes int attrId, @ColorInt int defaultColor) {
        // Uses the view's context, so a view with its own theme gets that theme's value.
        return getThemeColorOrDefault(view.getContext(), attrId, defaultColor);
    }

    @Nullable
    @ColorInt
    public static Integer resolveThemeColor(Context context, @AttrRes int attrId) {
        TypedValue typedValue = ThemeAttributes.resolve(context, attrId);
        return typedValue != null ? getColorFromTypedValue(context, typedValue) : null;
    }

    @Nullable
    public static ColorStateList getThemeColorStateList(Context context, @AttrRes int attrId, @Nullable ColorStateList defaultColorStateList) {
        TypedValue typedValue = ThemeAttributes.resolve(context, attrId);
        // An inline value of 0 still gives a state list of that color here; only an unresolved
        // attribute falls back to the default.
        ColorStateList colorStateList = typedValue != null ? getColorStateListFromTypedValue(context, typedValue) : null;
        return colorStateList != null ? colorStateList : defaultColorStateList;
    }

    @Nullable
    public static ColorStateList resolveThemeColorStateList(Context context, @AttrRes int attrId) {
        TypedValue typedValue = ThemeAttributes.resolve(context, attrId);
        if (typedValue == null) {
            return null;
        }
        // Unlike getThemeColorStateList, an inline value of 0 with no resource gives null here.
        return typedValue.resourceId != 0 ? ContextCompat.getColorStateList(context, typedValue.resourceId) : typedValue.data != 0 ? ColorStateList.valueOf(typedValue.data) : null;
    }

    @ColorInt
    public static int overlayColor(@ColorInt int baseColor, @ColorInt int overlayColor) {
        // The overlay is drawn over the base, so a fully opaque overlay returns the overlay
        // itself.
        return ColorUtils.compositeColors(overlayColor, baseColor);
    }

    @ColorInt
    public static int overlayWithAlpha(@ColorInt int baseColor, @ColorInt int overlayColor, float multiplierAlpha) {
        // Example: an overlay alpha of 200 with a multiplier of 0.5 becomes 100 before
        // compositing.
        int color = ColorUtils.setAlphaComponent(overlayColor, Math.round(Color.alpha(overlayColor) * multiplierAlpha));
        return overlayColor(baseColor, color);
    }

    @ColorInt
    public static int withAlphaFactor(@ColorInt int colorInt, int newAlpha) {
        // Integer math scales the existing alpha: alpha 128 with newAlpha 128 gives 16384/255 =
        // 64, and newAlpha 255 keeps the alpha unchanged.
        return ColorUtils.setAlphaComponent(colorInt, Color.alpha(colorInt) * newAlpha / 255);
    }

    @ColorInt
    public static int blendViewThemeColors(View view, @AttrRes int baseColorAttr, @AttrRes int overlayColorAttr, float multiplierAlpha) {
        return overlayWithAlpha(getViewThemeColor(view, baseColorAttr), getViewThemeColor(view, overlayColorAttr), multiplierAlpha);
    }

    public static boolean isLightColor(@ColorInt int color) {
        // A color value of exactly 0 counts as not light before luminance is checked; otherwise
        // luminance must exceed one half.
        return color != 0 && ColorUtils.calculateLuminance(color) > 0.5d;
    }

    @ColorInt
    private static int getColorFromTypedValue(@NonNull Context context, @NonNull TypedValue typedValue) {
        // A nonzero resourceId is looked up as a color resource; otherwise data already holds the
        // color.
        return typedValue.resourceId != 0 ? ContextCompat.getColor(context, typedValue.resourceId) : typedValue.data;
    }

    @Nullable
    private static ColorStateList getColorStateListFromTypedValue(@NonNull Context context, @NonNull TypedValue typedValue) {
        return typedValue.resourceId != 0 ? ContextCompat.getColorStateList(context, typedValue.resourceId) : ColorStateList.valueOf(typedValue.data);
    }
}
