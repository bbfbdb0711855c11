/*
 * Declares an abstract class with no members that cannot be created directly.
 */
package com.solnenix.jalvazo.model.device;

public abstract class DeviceStub {
}
