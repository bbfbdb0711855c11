/*
 * Static helpers that look up an attribute in a context's theme. resolve returns null when the
 * attribute is missing, and the OrThrow variants turn that case into an IllegalArgumentException
 * that names the component.
 */
package app.resources;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;

import androidx.annotation.AttrRes;
import androidx.annotation.Nullable;

/**
 * Resolves theme attributes to their TypedValue.
 */
public abstract class ThemeAttributes {

    // Null when the theme does not define the attribute.
    @Nullable
    public static TypedValue resolve(Context context, @AttrRes int attrId) {
        TypedValue typedValue = new TypedValue();
        // resolveRefs is true, so a value that points to another resource is followed to its final
        // value.
        return context.getTheme().resolveAttribute(attrId, typedValue, true) ? typedValue : null;
    }

    public static TypedValue resolveOrThrow(Context context, @AttrRes int attrId, String errorMessageComponent) {
        TypedValue typedValue = resolve(context, attrId);
        if (typedValue == null) {
            throw new IllegalArgumentException(String.format(
                    "%1$s requires a value for the %2$s attribute to be set in your app theme.",
                    errorMessageComponent, context.getResources().getResourceName(attrId)));
        }
        return typedValue;
    }

    public static TypedValue resolveOrThrowFromView(View view, @AttrRes int attrId) {
        // The message names the view's class as the component.
        return resolveOrThrow(view.getContext(), attrId, view.getClass().getCanonicalName());
    }
}
