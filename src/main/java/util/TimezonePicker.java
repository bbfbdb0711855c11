/*
 * Decides whether a time zone id may be sent to a device by passing its DeviceInfo to
 * VersionChecks.isInfoFirmware1025.
 */
package util;

import app.util.VersionChecks;

import com.solnenix.jalvazo.model.device.DeviceInfo;

/**
 * Decides whether a device takes a time zone id along with the time zone offset.
 */
public final class TimezonePicker {

    private TimezonePicker() {
    }

    /** Time zone ids are understood from firmware 1.0.25 on. */
    public static boolean isTimeZoneIdSupported(final DeviceInfo deviceInfo) {
        return VersionChecks.isInfoFirmware1025(deviceInfo);
    }
}
