/*
 * Declares an empty abstract base type that adds no fields or behaviour.
 */
package com.solnenix.jalvazo.pelraro.config.preference;

public abstract class PreferenceSeparator {}
