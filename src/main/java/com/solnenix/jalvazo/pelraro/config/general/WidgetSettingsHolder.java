package com.solnenix.jalvazo.pelraro.config.general;

/**
 * Abstract class with an empty body; holds no fields or methods.
 */
public abstract class WidgetSettingsHolder {
}
