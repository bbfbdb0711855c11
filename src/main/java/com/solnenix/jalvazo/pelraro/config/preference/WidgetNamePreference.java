package com.solnenix.jalvazo.pelraro.config.preference;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.solnenix.jalvazo.pelraro.config.general.WidgetSettingsSchemaProperty;

/**
 * Represents a widget name preference.
 */
public class WidgetNamePreference extends TextValuePreference {

    // region Construction
    /**
     * Creates a new instance.
     * @param activity          An instance of {@link Activity}.
     * @param schemaProperty    Instance of {@link WidgetSettingsSchemaProperty} corresponding to the preference.
     */
    public WidgetNamePreference(@NonNull final Activity activity,
                                @NonNull final WidgetSettingsSchemaProperty schemaProperty) {
        super(activity, schemaProperty);
        // Set for every widget name preference. The schema property is passed on to the parent
        // unchanged.
        setUseHintIfEmpty(true);
    }
    // endregion

    // region TextValuePreference Implementation
    @Override
    protected String getScreenName() {
        // A constant, so every instance returns the same screen name.
        return "Widget Settings Widget Name";
    }
    // endregion
}
