/*
 * Button whose font can come from a layout attribute or be set later by asset path or resource id.
 * The constructor passes its attributes to TypefaceHelper, which calls back into
 * setTypeface(String) when a path is present.
 */
package com.solnenix.jalvazo.ui.widget.typeface;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import app.fonts.FontLoader;

public class FontButton extends AppCompatButton implements TypefaceHelper.TypefaceTarget {

    public FontButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Runs after the base constructor, so the view is fully built before a font is applied.
        applyTypeface(attrs);
    }

    private void applyTypeface(AttributeSet attrs) {
        TypefaceHelper.applyTypeface(attrs, this);
    }

    @Override
    public void setTypeface(String path) {
        setTypeface(FontLoader.fromAsset(getContext(), path));
    }

    public void setTypeface(int resId) {
        setTypeface(FontLoader.fromResource(getContext(), resId));
    }
}
