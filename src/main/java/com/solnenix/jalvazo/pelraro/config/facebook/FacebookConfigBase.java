/*
 * Declares an empty abstract class with no fields, constructors or methods.
 */
package com.solnenix.jalvazo.pelraro.config.facebook;

public abstract class FacebookConfigBase {
}
