/*
 * An abstract class with an empty body; only a subclass can be instantiated.
 */
package com.solnenix.jalvazo.model.device;

public abstract class DeviceToken {
}
