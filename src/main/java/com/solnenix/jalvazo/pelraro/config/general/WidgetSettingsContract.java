/*
 * Empty abstract class declaring no members; it only names a type.
 */
package com.solnenix.jalvazo.pelraro.config.general;

public abstract class WidgetSettingsContract {
}
