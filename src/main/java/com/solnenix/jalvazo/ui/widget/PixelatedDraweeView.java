/*
 * Turns off dithering and bitmap filtering on the drawables a Fresco drawee view shows. When the
 * final image is set, the shared DrawableProperties are applied to the top-level drawable.
 * pixelateDrawable then walks the drawable tree: forwarding wrappers through their current
 * drawable, layer arrays through their private mLayers field, and animated drawables down to the
 * paint of their bitmap backend, all read by reflection. A drawable set directly has its filters
 * cleared first.
 */
package com.solnenix.jalvazo.ui.widget;

import app.util.DrawableUtils;
import util.Logger;
import app.util.ReflectionUtils;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.facebook.drawee.drawable.ArrayDrawable;
import com.facebook.drawee.drawable.DrawableProperties;
import com.facebook.drawee.drawable.ForwardingDrawable;
import com.facebook.fresco.animation.backend.AnimationBackendDelegateWithInactivityCheck;
import com.facebook.fresco.animation.bitmap.BitmapAnimationBackend;
import com.facebook.fresco.animation.drawable.AnimatedDrawable2;
import com.facebook.imagepipeline.image.ImageInfo;

/**
 * Disables dithering and bitmap filtering so that pixel art is displayed in a real pixel-style.
 */
public abstract class PixelatedDraweeView extends SimpleDraweeView2 {

    /**
     * Applied to the top-level drawable; initPixelation fills it in from the constructor before
     * any image arrives.
     */
    private final DrawableProperties pixelator = new DrawableProperties();

    public PixelatedDraweeView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initPixelation();
    }

    /**
     * Any other drawable type is left unchanged, which ends the recursion.
     */
    private void pixelateDrawable(final Drawable drawable) {
        if (drawable instanceof ForwardingDrawable) {
            pixelateDrawable(drawable.getCurrent());
        } else if (drawable instanceof AnimatedDrawable2) {
            pixelateAnimation(drawable);
        } else if (drawable instanceof ArrayDrawable) {
            pixelateLayers((ArrayDrawable) drawable);
        }
    }

    private void pixelateLayers(final ArrayDrawable layersDrawable) {

        try {
            // Reads the layer array by field name; if the lookup or cast fails the exception is
            // logged and no layer is changed.
            final Drawable[] layers = (Drawable[]) ReflectionUtils.getFieldValue(layersDrawable, "mLayers");
            if (layers != null) {
                for (final Drawable layer : layers) {
                    pixelateDrawable(layer);
                }
            }
        } catch (final Exception e) {
            Logger.warn("PixelatedSimpleDraweeView", "Failed to obtain ArrayDrawable#mLayers", e);
        }
    }

    private void initPixelation() {
        pixelator.setDither(false);
        pixelator.setFilterBitmap(false);
    }

    private void pixelateAnimation(final Drawable animatedDrawable) {
        try {
            // Two levels of wrapping: the drawable's backend is a delegate whose own
            // mAnimationBackend is the bitmap backend holding the paint. A failed lookup or cast,
            // or a null paint, lands in the catch and logs a warning.
            final AnimationBackendDelegateWithInactivityCheck animationBackendDelegateWithInactivityCheck =
                    (AnimationBackendDelegateWithInactivityCheck) ReflectionUtils.getFieldValue(animatedDrawable, "mAnimationBackend");
            final BitmapAnimationBackend bitmapAnimationBackend =
                    (BitmapAnimationBackend) ReflectionUtils.getFieldValue(animationBackendDelegateWithInactivityCheck, "mAnimationBackend");
            final Paint paint = (Paint) ReflectionUtils.getFieldValue(bitmapAnimationBackend, "paint");
            paint.setDither(false);
            paint.setFilterBitmap(false);
            paint.setColorFilter(null);
            // Redraws so the new paint settings show at once.
            animatedDrawable.invalidateSelf();
        } catch (final Exception e) {
            Logger.warn("PixelatedSimpleDraweeView", "Failed to obtain AnimatedDrawable#mPaint", e);
        }
    }

    @Override
    public void onFinalImageSet(final String id, final Object imageInfo, final Animatable animatable) {
        // Any imageInfo that is not ImageInfo throws ClassCastException here.
        notifyFinalImageSet(id, (ImageInfo) imageInfo, animatable);
    }

    @Override
    public void notifyFinalImageSet(final String id, final ImageInfo imageInfo, final Animatable animatable) {
        super.notifyFinalImageSet(id, imageInfo, animatable);
        // Properties go on the top level first, then the walk reaches the drawables nested below
        // it.
        com.facebook.drawee.drawable.DrawableUtils.setDrawableProperties(getTopLevelDrawable(), pixelator);
        pixelateDrawable(getTopLevelDrawable());
    }

    @Override
    public void setImageDrawable(final Drawable drawable) {
        DrawableUtils.clearFilters(drawable);
        super.setImageDrawable(drawable);
    }
}
