/*
 * Declares an empty abstract class with no fields or methods, which cannot be instantiated
 * directly.
 */
package com.solnenix.jalvazo.pelraro.config.preference;

public abstract class AbstractPreferenceFrame {
}
