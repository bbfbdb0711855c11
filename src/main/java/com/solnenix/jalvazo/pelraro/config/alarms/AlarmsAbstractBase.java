/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.solnenix.jalvazo.pelraro.config.alarms;

public abstract class AlarmsAbstractBase
{
}
