package com.solnenix.jalvazo.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Disables filtering when scaling pixel-art or very small images, to show each pixel clearly
 */
public abstract class NoFilterImageView extends AppCompatImageView {

    public NoFilterImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setImageDrawable(final Drawable drawable) {
        // Null clears the image. Flags are set before super so the first draw is already
        // unfiltered.
        if (drawable != null) {
            drawable.setFilterBitmap(false);
            drawable.setDither(false);
        }
        super.setImageDrawable(drawable);
    }
}
