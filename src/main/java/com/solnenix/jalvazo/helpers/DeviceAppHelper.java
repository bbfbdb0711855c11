/*
 * Looks up the first widget of the app with a given package name in a list of device apps.
 */
package com.solnenix.jalvazo.helpers;

import com.solnenix.jalvazo.model.device.DeviceApp;
import com.solnenix.jalvazo.model.device.DeviceAppWidget;

import java.util.List;

public abstract class DeviceAppHelper {

    public static DeviceAppWidget findAppWidget(List<DeviceApp> apps, String packageName) {
        DeviceAppWidget widget = null;
        // The loop has no break, so if several apps share the name, the last one with widgets
        // wins; the result is null when no app matches or none has widgets.
        for (DeviceApp app : apps) {
            if (app.getPackageName().equals(packageName) && (app.getWidgets() != null && !app.getWidgets().isEmpty())) {
                widget = app.getWidgets().get(0);
            }
        }
        return widget;
    }
}
