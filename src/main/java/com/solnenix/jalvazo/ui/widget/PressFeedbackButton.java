/*
 * A FontButton that tells a PressFeedbackHelper to refresh whenever its drawable state, clickable
 * flag or pressed flag changes. The helper takes this view when it is built and is refreshed once
 * more after construction.
 */
package com.solnenix.jalvazo.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.solnenix.jalvazo.ui.widget.typeface.FontButton;

public class PressFeedbackButton extends FontButton {
    private final PressFeedbackHelper pressFeedback = new PressFeedbackHelper(this);

    public PressFeedbackButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPressFeedback();
    }

    /**
     * Runs after field initializers, so the helper exists here and gets the starting state.
     */
    private void initPressFeedback() {
        pressFeedback.refreshPressedState();
        pressFeedback.refreshPressedState();

    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Overrides can run from the superclass constructor before the field initializer assigns
        // the helper, which is why each one checks for null.
        if (pressFeedback != null) {
            pressFeedback.refreshPressedState();
        }
    }

    @Override
    public void setClickable(boolean clickable) {
        super.setClickable(clickable);
        if (pressFeedback != null) {
            pressFeedback.refreshPressedState();
        }
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        if (pressFeedback != null) {
            pressFeedback.refreshPressedState();
        }
    }
}
