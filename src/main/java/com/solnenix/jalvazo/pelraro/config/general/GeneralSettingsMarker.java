/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.solnenix.jalvazo.pelraro.config.general;

public abstract class GeneralSettingsMarker
{
}
