/*
 * Changes each drawable in place as it is set, turning off filtering and dithering before
 * AppCompatImageView receives it.
 */
package com.solnenix.jalvazo.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image view for pixel art: its drawable is drawn without dithering or bitmap filtering, so scaled
 * pixels keep hard edges.
 */
public class PixelatedImageView extends AppCompatImageView {

    public PixelatedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setImageDrawable(@Nullable Drawable drawable) {
        // A null drawable clears the image and is passed on unchanged.
        if (drawable != null) {
            // Set before calling super so the very first draw already uses these settings.
            drawable.setFilterBitmap(false);
            drawable.setDither(false);
        }
        super.setImageDrawable(drawable);
    }
}
