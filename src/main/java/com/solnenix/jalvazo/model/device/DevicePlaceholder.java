/*
 * Declares an abstract class with an empty body, so it holds no state.
 */
package com.solnenix.jalvazo.model.device;

public abstract class DevicePlaceholder {
}
