/*
 * Base fragment that exposes a device app and widget from a container restored from saved state;
 * both getters return null until such state exists.
 */
package com.solnenix.jalvazo.ui;

import android.os.Bundle;

import com.solnenix.jalvazo.model.device.DeviceApp;
import com.solnenix.jalvazo.model.device.DeviceAppAndWidgetContainer;
import com.solnenix.jalvazo.model.device.DeviceAppWidget;

public abstract class PelraRoBaseFragment extends BaseFragment {
    private DeviceAppAndWidgetContainer widgetContainer;

    /**
     * @return device app, can return null
     */
    public DeviceApp getDeviceApp() {
        return widgetContainer != null ? widgetContainer.app : null;
    }

    /**
     * @return widget, can return null
     */
    public DeviceAppWidget getDeviceAppWidget() {
        return widgetContainer != null ? widgetContainer.widget : null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only restored from saved state; on first creation the container and both getters stay
        // null.
        if (savedInstanceState != null) {
            widgetContainer = savedInstanceState.getParcelable(".extras.EXTRA_WIDGET_CONTAINER");
        }
    }
}
