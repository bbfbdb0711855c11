/*
 * Declares an empty abstract class with no members; it cannot be instantiated directly.
 */
package com.solnenix.jalvazo.model.device;

public abstract class DeviceAnchor {
}
