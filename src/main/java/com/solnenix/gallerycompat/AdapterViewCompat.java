/*
 * Narrows a gallery to the calls the frame adapter needs, so it works against this interface;
 * GalleryCompat2 meets it with the methods it inherits from View and AdapterView.
 */
package com.solnenix.gallerycompat;

import android.view.View;
import android.view.ViewTreeObserver;

/**
 * The adapter-view calls the frame adapter makes on its gallery: visible children, selection and
 * enabled state.
 */
public interface AdapterViewCompat {

    int getChildCount();

    View getChildAt(int index);

    int getFirstVisiblePosition();

    int getLastVisiblePosition();

    void setSelection(int position);

    void setEnabled(boolean enabled);

    ViewTreeObserver getViewTreeObserver();
}
