/*
 * Empty abstract base type with no members or behavior.
 */
package com.solnenix.jalvazo.pelraro.config.calendar;

public abstract class CalendarBase {
}
