/*
 * An empty abstract type with no members.
 */
package com.solnenix.jalvazo.pelraro.config.preference;

public abstract class PreferenceMarker {}
