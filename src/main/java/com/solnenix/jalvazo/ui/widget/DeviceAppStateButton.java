/*
 * Abstract button holding one DeviceAppState that passes each change of state to the subclass's
 * updateState.
 */
package com.solnenix.jalvazo.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.solnenix.jalvazo.model.device.DeviceAppState;
import com.solnenix.jalvazo.ui.widget.typeface.FontButton;

import java.util.Objects;

public abstract class DeviceAppStateButton extends FontButton {

    private DeviceAppState state;

    public DeviceAppStateButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    protected abstract void updateState(DeviceAppState deviceAppState);

    public DeviceAppState getState() {
        return state;
    }

    public void setState(DeviceAppState state) {
        // Since state starts as null, setState(null) never calls updateState, so the subclass look
        // is not applied until a non-null state arrives.
        if (!Objects.equals(this.state, state)) {
            this.state = state;
            updateState(state);
        }
    }
}
