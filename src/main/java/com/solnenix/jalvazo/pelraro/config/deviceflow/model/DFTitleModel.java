/*
 * Holds the header text for the device-flow settings page: the title comes from the schema's
 * "title_text" entry and the subtitle is the version string passed in unchanged. Change
 * notifications fire once, after both are set.
 */
package com.solnenix.jalvazo.pelraro.config.deviceflow.model;

import app.util.ConversionUtils;

import androidx.databinding.BaseObservable;

import com.solnenix.jalvazo.pelraro.config.general.WidgetSettingsSchemaProperty;

/**
 * View model to display title and subtitle of the setting page.
 */
public class DFTitleModel extends BaseObservable {
    private String title;
    private String subtitle;

    public DFTitleModel(final WidgetSettingsSchemaProperty schema, final String version) {
        title = ConversionUtils.toStringOrNull(schema.get("title_text"));
        subtitle = version;

        notifyPropertyChanged(8);
        notifyPropertyChanged(2);
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getTitle() {
        return title;
    }
}
