package com.solnenix.jalvazo.ui.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.drawee.view.SimpleDraweeView;

import javax.annotation.concurrent.NotThreadSafe;

/**
 * Forwarding to externalListener is unsynchronized; use the view from one thread.
 */
@NotThreadSafe
public class SimpleDraweeView2 extends SimpleDraweeView implements g1.d_2 {
    private g1.d_2 externalListener;

    public SimpleDraweeView2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void animateTransform(Matrix matrix) {
        // The matrix is ignored; only a redraw is requested.
        invalidate();
    }

    @Override
    public void b(String id, Object callerContext) {
        // The cast assumes an M1.l_2 here; any other type throws ClassCastException.
        notifyOnSubmit(id, (M1.l_2)callerContext);
    }

    @Override
    public void c(String id, Object imageInfo, Animatable animatable) {
        notifyFinalImageSet(id, (M1.l_2)imageInfo, animatable);
    }

    /**
     * Only forwarded, and dropped when no external listener is set.
     */
    @Override
    public void d(String id, Throwable throwable) {
        if (externalListener != null) externalListener.d(id, throwable);
    }

    @Override
    public void e(String id) {
        if (externalListener != null) externalListener.e(id);
    }

    @Override
    public void f(@NonNull String id, Object callerContext) {
        if (externalListener != null) externalListener.f(id, callerContext);
    }

    @Override
    public void g(String id, Throwable throwable) {
        if (externalListener != null) externalListener.g(id, throwable);
    }

    @Override
    public void q(@Nullable Uri uri, @Nullable Object callerContext) {
        // Builds a controller from this view's builder with the caller context, the uri and the
        // current controller.
        final m1.d_2 controllerBuilder = getControllerBuilder()
                .A(callerContext)
                .a(uri)
                .b(getController());
        // Only builders that are c1.e_2 get this view registered through B and z(true); others are
        // built as they are.
        if (controllerBuilder instanceof c1.e_2) {
            final g1.b_2 listenerSetter = (c1.e_2)controllerBuilder;
            listenerSetter.B(this);
            listenerSetter.z(true);
        }
        setController(controllerBuilder.build());
    }

    public void notifyFinalImageSet(String id, @Nullable M1.l_2 imageInfo, @Nullable Animatable animatable) {
        if (externalListener != null) {
            externalListener.c(id, imageInfo, animatable);
        }
    }

    /**
     * Replaces any earlier listener; null stops forwarding.
     */
    public void setExternalListener(g1.d_2 listener) {
        this.externalListener = listener;
    }

    @Override
    public void setImageURI(Uri uri) {
        // Plain URI loads go through q with no caller context.
        q(uri, null);
    }

    public void notifyOnSubmit(@NonNull String id, M1.l_2 callerContext) {
        if (externalListener != null) {
            externalListener.b(id, callerContext);
        }
    }
}
