/*
 * Defines an empty abstract class carrying no state and no behavior.
 */
package com.solnenix.jalvazo.model.device;

public abstract class DeviceTag {
}
