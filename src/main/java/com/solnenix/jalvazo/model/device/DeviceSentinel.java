/*
 * An empty abstract class; it declares no fields, constructors or methods.
 */
package com.solnenix.jalvazo.model.device;

public abstract class DeviceSentinel {
}
