package com.solnenix.jalvazo.pelraro.config.general;

/**
 * Abstract class with no helpers; its body is empty.
 */
public abstract class WidgetSettingsUtils {
}
