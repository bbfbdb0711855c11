/*
 * An empty abstract base type with no members or behaviour.
 */
package com.solnenix.jalvazo.pelraro.config.icon;

public abstract class IconBase {
}
