/*
 * Declares an empty abstract class with no fields or methods to hold.
 */
package com.solnenix.jalvazo.model.notifications;

public abstract class CharacteristicConstants {
}
