/*
 * Makes sure a device app has an editable widget name setting and reads that name back.
 * ensureTitleSettings adds a string schema property stored under "_title", puts a title descriptor
 * first in the descriptor list, and fills each widget's "_title" setting with the app title when
 * it is missing or empty. Each step first checks for an existing entry with the same id, so
 * repeated calls add nothing twice. getWidgetTitle returns the widget's "_title" setting, or the
 * app title when there is none.
 */
package com.solnenix.jalvazo.pelraro.config.general;

import com.solnenix.jalvazo.model.device.DeviceApp;
import com.solnenix.jalvazo.model.device.DeviceAppWidget;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class WidgetTitleHelper {

    /**
     * Shared id of the title schema property and the title descriptor, used by both duplicate
     * checks.
     */
    private static final String titleId = "http://com.jalvazo.base/_title";

    public static void ensureTitleSettings(DeviceApp app) {
        addTitleSchema(app);
        addTitleDescriptor(app);
        addTitleToWidgets(app);
    }

    /**
     * Creates the descriptor list if the app has none; the title descriptor goes to index 0 so it
     * comes first, and is added only when no descriptor already has the title id.
     */
    private static void addTitleDescriptor(DeviceApp app) {
        List<WidgetSettingsDescriptor> descriptors = app.getSettingsDescriptor();
        if (descriptors == null) {
            descriptors = new ArrayList<>(1);
            app.setSettingsDescriptor(descriptors);
        }

        int size = descriptors.size();

        for (int index = 0; index < size; index += 1) {
            WidgetSettingsDescriptor settingsDescriptor = descriptors.get(index);
            String id = settingsDescriptor.getId();
            if (titleId.equals(id)) {
                return;
            }
        }
        WidgetSettingsDescriptor titleDescriptor = new WidgetSettingsDescriptor(titleId, "Name");
        descriptors.add(0, titleDescriptor);
    }

    /**
     * Creates a schema and a property map when they are missing. The duplicate check compares
     * property ids, not keys, so a "_title" entry with another id is replaced by the put at the
     * end.
     */
    private static void addTitleSchema(DeviceApp app) {
        WidgetSettingsSchema widgetSettingsSchema = app.getSettingsSchema();
        if (widgetSettingsSchema == null) {
            widgetSettingsSchema = new WidgetSettingsSchema("http://com.jalvazo.base", "http://json-schema.org/draft-04/schema");
            app.setSettingsSchema(widgetSettingsSchema);
        }

        Map<String, WidgetSettingsSchemaProperty> appSettings = widgetSettingsSchema.getProperties();
        if (appSettings == null) {
            appSettings = new HashMap<>(1);
            widgetSettingsSchema.setProperties(appSettings);
        }

        for (WidgetSettingsSchemaProperty settingsProperty : appSettings.values()) {
            String id = settingsProperty.getId();
            if (titleId.equals(id)) {
                return;
            }
        }

        WidgetSettingsSchemaProperty title = new WidgetSettingsSchemaProperty();
        title.setId(titleId);
        title.setType("string");
        title.setFormat("widget_name");
        // The app title is stored as the "hint" of the new property.
        title.put("hint", app.getTitle());
        appSettings.put("_title", title);
    }

    private static void addTitleToWidgets(DeviceApp app) {
        List<DeviceAppWidget> widgets = app.getWidgets();
        if (widgets == null || widgets.isEmpty()) {
            return;
        }

        int size = widgets.size();
        for (int index = 0; index < size; index += 1) {
            addTitleToWidgetSettings(app, widgets.get(index));
        }
    }

    /**
     * A missing, non-string or empty "_title" is replaced with the app title; a settings map of
     * capacity 1 is created if the widget has none.
     */
    private static void addTitleToWidgetSettings(DeviceApp deviceApp, DeviceAppWidget widget) {
        Map<String, Object> widgetSettings = widget.getSettings();
        if (widgetSettings == null) {
            widgetSettings = new androidx.collection.ArrayMap(1);
            widget.setSettings(widgetSettings);
        }
        Object value = widgetSettings.get("_title");
        if (!(value instanceof String) || ((String) value).isEmpty()) {
            widgetSettings.put("_title", deviceApp.getTitle());
        }
    }

    /**
     * Falls back to the app title when settings are null or empty, when "_title" is not a String,
     * or when it is empty; for example {"_title": ""} gives the app title.
     */
    public static String getWidgetTitle(DeviceApp deviceApp, DeviceAppWidget appWidget) {
        Map<String, Object> widgetSettings = appWidget.getSettings();
        if (widgetSettings == null || widgetSettings.isEmpty()) {
            return deviceApp.getTitle();
        }
        Object name = widgetSettings.get("_title");
        if (!(name instanceof String)) {
            return deviceApp.getTitle();
        }
        String value = (String) name;
        if (value.isEmpty()) {
            return deviceApp.getTitle();
        }
        return value;
    }
}
