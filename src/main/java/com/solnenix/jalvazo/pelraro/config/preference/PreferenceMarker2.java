/*
 * An empty abstract class with no fields or methods.
 */
package com.solnenix.jalvazo.pelraro.config.preference;

public abstract class PreferenceMarker2 {
}
