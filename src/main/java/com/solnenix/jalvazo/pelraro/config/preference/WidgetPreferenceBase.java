/*
 * Declares an empty abstract base type with no fields or methods.
 */
package com.solnenix.jalvazo.pelraro.config.preference;

public abstract class WidgetPreferenceBase {
}
