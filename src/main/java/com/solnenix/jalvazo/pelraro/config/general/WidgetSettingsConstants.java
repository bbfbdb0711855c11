/*
 * Empty abstract class with no fields or methods; only the type exists.
 */
package com.solnenix.jalvazo.pelraro.config.general;

public abstract class WidgetSettingsConstants {
}
