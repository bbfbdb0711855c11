/*
 * Wraps the platform Gallery so its selection callbacks carry a byUser flag. Touch-down and any
 * key-down set a shared flag, both setSelection forms clear it, and the wrapped listener reads it
 * whenever the gallery reports a selection. The flag is not reset after a report, so each report
 * gets whatever the last input or setSelection call left. A fling that settles on an item after
 * the finger lifts therefore still counts as by user.
 */
package com.solnenix.gallerycompat;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;

/**
 * Horizontal gallery whose selection listener is told whether the selection came from the user
 * (touch or keys) or from a setSelection call.
 */
public class GalleryCompat2 extends Gallery implements AdapterViewCompat {

    /**
     * Set by touch and key input, cleared by setSelection; read when the selection is reported.
     */
    private boolean selectingByUser;

    public GalleryCompat2(final Context context) {
        super(context);
    }

    public GalleryCompat2(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public GalleryCompat2(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public interface OnItemSelectedListener {
        void onItemSelected(GalleryCompat2 gallery, View view, int position, long id, boolean byUser);

        void onNothingSelected(GalleryCompat2 gallery, boolean byUser);
    }

    /**
     * A null listener clears the platform listener. Otherwise the given one is wrapped in an
     * adapter that passes this gallery in place of the parent and adds the flag.
     */
    public void setOnItemSelectedListener(final OnItemSelectedListener listener) {
        if (listener == null) {
            super.setOnItemSelectedListener(null);
            return;
        }
        super.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
                // The flag is read at report time, not at input time, so a setSelection call made
                // in between changes the answer.
                listener.onItemSelected(GalleryCompat2.this, view, position, id, selectingByUser);
            }

            @Override
            public void onNothingSelected(final AdapterView<?> parent) {
                listener.onNothingSelected(GalleryCompat2.this, selectingByUser);
            }
        });
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // Only ACTION_DOWN sets the flag, once per gesture; move, up and cancel events leave it as
        // it is.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            selectingByUser = true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Every key sets the flag, including keys the gallery ignores.
        selectingByUser = true;
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void setSelection(final int position) {
        // The flag is cleared before super runs, so any selection report that super.setSelection
        // causes reads false.
        selectingByUser = false;
        super.setSelection(position);
    }

    @Override
    public void setSelection(final int position, final boolean animate) {
        // Same as the one-argument form: the flag must be cleared before super runs.
        selectingByUser = false;
        super.setSelection(position, animate);
    }
}
