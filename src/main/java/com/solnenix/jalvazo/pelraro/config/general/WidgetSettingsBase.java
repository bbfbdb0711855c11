/*
 * Empty abstract class with no members; it only names a type.
 */
package com.solnenix.jalvazo.pelraro.config.general;

public abstract class WidgetSettingsBase {
}
