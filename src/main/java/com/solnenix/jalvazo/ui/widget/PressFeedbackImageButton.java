/*
 * Image button that forwards its clickable state, pressed state and drawable state changes to a
 * PressFeedback helper bound to this view.
 */
package com.solnenix.jalvazo.ui.widget;

import android.content.Context;
import androidx.appcompat.widget.AppCompatImageButton;
import android.util.AttributeSet;

public class PressFeedbackImageButton extends AppCompatImageButton {

    private final PressFeedback feedback = new PressFeedback(this);

    public PressFeedbackImageButton(Context context) {
        super(context);
        syncFeedbackState();
    }

    public PressFeedbackImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        syncFeedbackState();
    }

    public PressFeedbackImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        syncFeedbackState();
    }

    /**
     * Java runs field initializers only after the super constructor returns, so any state set
     * during it never reached feedback. Each constructor calls this to copy the current clickable
     * and pressed values across.
     */
    private void syncFeedbackState() {
        feedback.setClickable(isClickable());
        feedback.setPressed(isPressed());
    }

    // the super constructor may call these overrides before the field is initialized
    @Override
    public void setClickable(boolean clickable) {
        super.setClickable(clickable);
        if (feedback != null) {
            feedback.setClickable(clickable);
        }
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        if (feedback != null) {
            feedback.setPressed(pressed);
        }
    }

    /**
     * The helper is notified only after super.drawableStateChanged() has updated the view's own
     * drawables.
     */
    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (feedback != null) {
            feedback.onDrawableStateChanged();
        }
    }

}
