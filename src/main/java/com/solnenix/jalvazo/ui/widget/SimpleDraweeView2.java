/*
 * A Fresco SimpleDraweeView that acts as its own ControllerListener and forwards each callback to
 * an optional external listener. setControllerFromUri builds the controller with this view
 * registered as listener and with animations auto-playing, and setImageURI goes through it. The
 * notify methods let other code send final-image and submit events to the same external listener.
 * The class is marked as not thread-safe, so the listener field is read and written without
 * synchronization.
 */
package com.solnenix.jalvazo.ui.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.drawee.controller.AbstractDraweeControllerBuilder;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.interfaces.SimpleDraweeControllerBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;

import javax.annotation.concurrent.NotThreadSafe;

@NotThreadSafe
public class SimpleDraweeView2 extends SimpleDraweeView implements ControllerListener {
    /**
     * Receives every forwarded callback; while null, the callbacks are dropped.
     */
    private ControllerListener externalListener;

    public SimpleDraweeView2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void animateTransform(Matrix matrix) {
        // The matrix is ignored; the view only redraws.
        invalidate();
    }

    @Override
    public void onSubmit(String id, Object callerContext) {
        // The caller context is forwarded as it is, whatever its type.
        if (externalListener != null) externalListener.onSubmit(id, callerContext);
    }

    @Override
    public void onFinalImageSet(String id, Object imageInfo, Animatable animatable) {
        // The image info is cast to ImageInfo, so any other non-null type throws
        // ClassCastException here.
        notifyFinalImageSet(id, (ImageInfo)imageInfo, animatable);
    }

    @Override
    public void onFailure(String id, Throwable throwable) {
        if (externalListener != null) externalListener.onFailure(id, throwable);
    }

    @Override
    public void onRelease(String id) {
        if (externalListener != null) externalListener.onRelease(id);
    }

    @Override
    public void onIntermediateImageSet(@NonNull String id, Object callerContext) {
        if (externalListener != null) externalListener.onIntermediateImageSet(id, callerContext);
    }

    @Override
    public void onIntermediateImageFailed(String id, Throwable throwable) {
        if (externalListener != null) externalListener.onIntermediateImageFailed(id, throwable);
    }

    public void setControllerFromUri(@Nullable Uri uri, @Nullable Object callerContext) {
        // The current controller is passed to the builder as the old one, together with the new
        // URI and caller context.
        final SimpleDraweeControllerBuilder controllerBuilder = getControllerBuilder()
                .setCallerContext(callerContext)
                .setUri(uri)
                .setOldController(getController());
        // Only AbstractDraweeControllerBuilders get this view as controller listener and
        // auto-played animations; others are built as they are.
        if (controllerBuilder instanceof AbstractDraweeControllerBuilder) {
            final AbstractDraweeControllerBuilder listenerSetter = (AbstractDraweeControllerBuilder)controllerBuilder;
            listenerSetter.setControllerListener(this);
            listenerSetter.setAutoPlayAnimations(true);
        }
        // The built controller replaces the current one on this view.
        setController(controllerBuilder.build());
    }

    public void notifyFinalImageSet(String id, @Nullable ImageInfo imageInfo, @Nullable Animatable animatable) {
        // Public so code outside the controller can also report a final image to the external
        // listener.
        if (externalListener != null) {
            externalListener.onFinalImageSet(id, imageInfo, animatable);
        }
    }

    public void setExternalListener(ControllerListener listener) {
        // Replaces any earlier listener; null turns forwarding off.
        this.externalListener = listener;
    }

    @Override
    public void setImageURI(Uri uri) {
        // Plain URI loads go through setControllerFromUri with no caller context.
        setControllerFromUri(uri, null);
    }

    public void notifyOnSubmit(@NonNull String id, ImageInfo callerContext) {
        // The ImageInfo argument named callerContext is passed on as the caller context of
        // onSubmit.
        if (externalListener != null) {
            externalListener.onSubmit(id, callerContext);
        }
    }
}
