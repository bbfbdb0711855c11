/*
 * Declares an empty abstract base type with no members or behavior.
 */
package com.solnenix.jalvazo.pelraro.config.preference;

public abstract class PreferenceBase {

}
