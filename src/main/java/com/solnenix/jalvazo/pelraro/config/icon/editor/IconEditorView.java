/*
 * An editable pixel grid view. Touch-down and drag events inside the grid become pixel
 * coordinates, which are passed to the controller's active tool. Controller callbacks redraw the
 * view: a pixel change invalidates that cell's rectangle, and a frame change swaps the displayed
 * grid. The other callbacks are ignored. The view registers with at most one controller at a time.
 */
package com.solnenix.jalvazo.pelraro.config.icon.editor;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;

import java.util.List;

public class IconEditorView extends IconView {

    private IconEditorController controller;

    private final IconEditorController.EditorListener mListener = new IconEditorController.EditorListener() {
        @Override
        public void onPixelChanged(int x, int y) {
            // Only the changed cell's rectangle is invalidated, not the whole view.
            invalidate(getPixelRect(x, y));
        }

        @Override
        public void onFramesReplaced(List<Frame> frames) {
        }

        @Override
        public void onFrameChanged(int index, Frame frame) {
            setCurrentIcon(frame.getPixels());
        }

        @Override
        public void onColorChanged(int color, boolean fromToolPicker) {
        }

        @Override
        public void onFrameAdded(int index, Frame frame) {
        }

        @Override
        public void onFrameRemoved(int index) {
        }

        @Override
        public void onToolChanged(IconEditorTool tool) {
        }
    };

    public IconEditorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled view consumes no touches, so they pass on to other handlers.
        if (!isEnabled()) {
            return false;
        }
        if (controller != null) {
            int action = event.getActionMasked();

            if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
                // Keeps a scrolling parent from taking over the gesture in the middle of a drag.
                getParent().requestDisallowInterceptTouchEvent(true);

                Point p = getPixelAt(event);
                if (p != null) {
                    // Cells outside the controller's current frame size are ignored.
                    if (p.x >= 0 && p.y >= 0 && p.x < controller.getWidth() && p.y < controller.getHeight()) {
                        if (action == MotionEvent.ACTION_DOWN) {
                            // The click sound plays once per gesture, on touch-down, not on every
                            // move.
                            playSoundEffect(SoundEffectConstants.CLICK);
                        }
                        controller.applyToolAt(p.x, p.y);
                    }
                }
                // Returning true for down and move, even outside the grid, keeps the rest of the
                // gesture coming to this view.
                return true;
            }
        }

        return super.onTouchEvent(event);
    }

    public void setIconEditorController(IconEditorController controller) {
        // Switching controllers first unregisters from the old one so it no longer redraws this
        // view. The new controller must be non-null.
        if (this.controller != controller) {
            if (this.controller != null) {
                this.controller.removeListener(mListener);
            }
            this.controller = controller;
            Frame frame = controller.getCurrentFrame();
            setCurrentIcon(frame != null ? frame.getPixels() : null);

            controller.addListener(mListener);
        }
    }
}
