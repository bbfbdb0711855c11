/*
 * Abstract class with no members, so it has nothing to instantiate or use.
 */
package com.solnenix.jalvazo.ui.device.widgets.schedule;

public abstract class ScheduleConstants {
}
