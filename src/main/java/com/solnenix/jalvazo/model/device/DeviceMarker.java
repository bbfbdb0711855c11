/*
 * Defines an abstract class with no fields or methods, usable only through subclasses.
 */
package com.solnenix.jalvazo.model.device;

public abstract class DeviceMarker {
}
