/*
 * Tracks one image's state for a view and forwards state changes and failures to registered
 * listeners, but only while visible. setVisible(true) creates three helpers once and registers
 * them with drawableFactory; setVisible(false) unregisters them again. The a callback stores the
 * new state and, on SUCCESS, copies the drawable's bounds into the imageInfo field through
 * updateBounds. reset clears the listeners, hides and calls w on imageInfo.
 */
package drawee;

import O1.c_2;
import O1.e_2;

import android.graphics.Rect;

import c1.d_2;

import e1.b_2;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import x1.g_2;
import x1.i_2;
import x1.j_2;
import x1.k_2;
import x1.n_2;

public class DraweeListener implements i_2 {

    private final W0.c_2 config;
    private final j_2 imageInfo;
    private final d_2 drawableFactory;
    private boolean visible;
    private List listeners;
    private b_2 imageListener;
    private e1.a_2 imageLoader;
    private c_2 imageListenerGroup;

    public DraweeListener(W0.c_2 config, d_2 drawableFactory) {
        this.config = config;
        this.drawableFactory = drawableFactory;
        // imageInfo is created once here and is shared with the helpers built in initDrawables, so
        // their results land in this same object.
        this.imageInfo = new j_2(k_2.DRAWEE);
    }

    /**
     * Each helper is created only on first use and reused afterwards, so repeated visibility
     * toggles register the same objects each time.
     */
    private void initDrawables() {
        if (imageListener == null) {
            imageListener = new b_2(config, imageInfo, this);
        }

        if (imageLoader == null) {
            imageLoader = new e1.a_2(config, imageInfo);
        }

        if (imageListenerGroup == null) {
            imageListenerGroup = new c_2(new e_2[]{imageLoader});
        }
    }

    @Override
    public void a(j_2 imageInfo, x1.e_2 state) {
        // The parameter hides the field, so H and S act on the object passed in, and H runs before
        // the visibility check, so the state is stored even while hidden.
        imageInfo.H(state);
        if (!visible) {
            return;
        }
        if (listeners == null || listeners.isEmpty()) {
            return;
        }
        // Only SUCCESS updates the size, because that is the state in which a drawable is
        // expected.
        if (state == x1.e_2.SUCCESS) {
            updateBounds();
        }
        imageInfo.S();
        // registered listeners cannot be notified; the first one ends in a NullPointerException
        Iterator iterator = listeners.iterator();
        if (iterator.hasNext()) {
            android.support.v4.media.session.b_2.a(iterator.next());
            throw null;
        }
    }

    @Override
    public void b(j_2 imageInfo, n_2 failure) {
        if (!visible) {
            return;
        }
        if (listeners == null || listeners.isEmpty()) {
            return;
        }
        imageInfo.S();
        // registered listeners cannot be notified; the first one ends in a NullPointerException
        Iterator iterator = listeners.iterator();
        if (iterator.hasNext()) {
            android.support.v4.media.session.b_2.a(iterator.next());
            throw null;
        }
    }

    /**
     * Null listeners are ignored, and the list is created only on the first real add.
     */
    public void addListener(final g_2 listener) {
        if (listener == null) {
            return;
        }
        if (listeners == null) {
            // A copy-on-write list lets the callbacks iterate while other code adds or clears
            // listeners without a ConcurrentModificationException.
            listeners = new CopyOnWriteArrayList<>();
        }
        listeners.add(listener);
    }

    /**
     * Copies the width and height of the drawable's bounds into imageInfo; when the factory has no
     * drawable, the stored size stays as it was.
     */
    public void updateBounds() {
        m1.b_2 drawableInfo = drawableFactory.a();
        if (drawableInfo != null && drawableInfo.e() != null) {
            Rect rect = drawableInfo.e().getBounds();
            imageInfo.N(rect.width());
            imageInfo.M(rect.height());
        }
    }

    public void clearListeners() {
        if (listeners != null) {
            listeners.clear();
        }
    }

    /**
     * Hiding also unregisters the helpers from drawableFactory, so after reset no callbacks reach
     * this object until setVisible(true) is called again.
     */
    public void reset() {
        clearListeners();
        setVisible(false);
        imageInfo.w();
    }

    /**
     * The flag is set before registering, so callbacks that arrive during registration already see
     * the new visibility.
     */
    public void setVisible(boolean visible) {
        this.visible = visible;
        if (visible) {
            initDrawables();
            if (imageListener != null) {
                drawableFactory.k(imageListener);
            }
            if (imageListenerGroup != null) {
                drawableFactory.i0(imageListenerGroup);
            }
        } else {
            if (imageListener != null) {
                drawableFactory.S(imageListener);
            }
            if (imageListenerGroup != null) {
                drawableFactory.y0(imageListenerGroup);
            }
        }
    }
}
