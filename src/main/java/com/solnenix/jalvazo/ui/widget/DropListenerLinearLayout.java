/*
 * A LinearLayout that, while in edit mode, relays the touches it intercepts to registered drag
 * listeners. Every move goes to each listener. A lift goes to the listeners in order until one
 * claims it, and that claim ends edit mode. Changes of edit mode are reported to a single
 * EditModeListener. Nothing is relayed unless that listener is set, at least one drag listener
 * exists and edit mode is on. Events are only observed here, and the layout's normal interception
 * result is always returned.
 */
package com.solnenix.jalvazo.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import grid.EditableGridView;

public class DropListenerLinearLayout extends LinearLayout {

    /**
     * Registration order decides which listener gets the first claim on a release.
     */
    private final List dragListeners = new LinkedList();

    private EditableGridView.EditModeListener editModeListener;
    private boolean                           editMode;

    public DropListenerLinearLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public void addDragListener(DragListener dragListener) {
        dragListeners.add(dragListener);
    }

    public boolean isEditMode() {
        return editMode;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (editModeListener != null && !dragListeners.isEmpty() && isEditMode()) {
            final int actionMasked = event.getActionMasked();
            if (actionMasked == MotionEvent.ACTION_UP) {
                for (Iterator iter = dragListeners.iterator(); iter.hasNext(); ) {
                    DragListener dragListener = (DragListener) iter.next();
                    if (dragListener.onRelease(event)) {
                        setEditMode(false);
                        break;
                    }
                }
            } else if (actionMasked == MotionEvent.ACTION_MOVE) {
                for (Iterator iter = dragListeners.iterator(); iter.hasNext(); ) {
                    DragListener dragListener = (DragListener) iter.next();
                    dragListener.onDrag(event);
                }
            }
        }
        return super.onInterceptTouchEvent(event);
    }

    public void setEditMode(boolean editMode) {
        // Only a real change is stored and reported, so repeated calls with the same value fire no
        // callback.
        if (this.editMode != editMode) {
            this.editMode = editMode;
            EditableGridView.EditModeListener editModeListener = this.editModeListener;
            if (editModeListener != null) {
                editModeListener.onEditModeChanged(editMode);
            }
        }
    }

    public void setOnEditModeChangeListener(EditableGridView.EditModeListener editModeListener) {
        this.editModeListener = editModeListener;
    }

    public interface DragListener {

        boolean onRelease(MotionEvent paramMotionEvent);

        boolean onDrag(MotionEvent paramMotionEvent);
    }
}
