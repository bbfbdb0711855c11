/*
 * Decides what a device supports from version strings: the firmware version on a DeviceVO, or the
 * software version inside a DeviceInfo. Every version check goes through isVersionAtLeast, which
 * compares dotted numbers segment by segment. A missing version, missing info or unparsable
 * segment makes a check answer false.
 */
package app.util;

import com.solnenix.jalvazo.model.device.DeviceInfo;
import com.solnenix.jalvazo.model.device.DeviceInfoInfo;
import com.solnenix.jalvazo.model.local.DeviceVO;
import util.Logger;

public abstract class VersionChecks {

    public static boolean isFirmware12(final DeviceVO deviceVO) {
        return isDeviceVersionAtLeast(deviceVO, "1.2");
    }

    public static boolean isFirmware13(final DeviceVO deviceVO) {
        return isDeviceVersionAtLeast(deviceVO, "1.3");
    }

    public static boolean isFirmware151(final DeviceVO deviceVO) {
        return isDeviceVersionAtLeast(deviceVO, "1.5.1");
    }

    public static boolean isFirmware205(final DeviceVO deviceVO) {
        return isDeviceVersionAtLeast(deviceVO, "2.0.5");
    }

    public static boolean isFirmware208(final DeviceVO deviceVO) {
        return isDeviceVersionAtLeast(deviceVO, "2.0.8");
    }

    public static boolean isFirmware202(final DeviceVO deviceVO) {
        return isDeviceVersionAtLeast(deviceVO, "2.0.2");
    }

    /**
     * Widget modes (auto, schedule, kiosk) exist on devices that report a known mode.
     */
    public static boolean supportsWidgetModes(final DeviceVO deviceVO) {
        // A null mode or the MODE_UNKNOWN value means no widget modes.
        return deviceVO.mode != null && !DeviceInfoInfo.MODE_UNKNOWN.equals(deviceVO.mode);
    }

    /**
     * The schedule is one of the widget modes.
     */
    public static boolean supportsSchedule(final DeviceVO deviceVO) {
        return supportsWidgetModes(deviceVO);
    }

    /**
     * The hardware generation is the major number of the firmware version: "2" for "2.0.8".
     */
    public static boolean isHardwareVersion(final DeviceVO deviceVO, final String hardwareVersion) {
        // Only the text before the first dot is compared, so "2.0.8" matches "2" but not "2.0".
        return deviceVO.firmwareVersion != null && deviceVO.firmwareVersion.split("\\.")[0].equals(hardwareVersion);
    }

    public static boolean isDeviceVersionAtLeast(final DeviceVO deviceVO, final String minVersion) {
        return deviceVO.firmwareVersion != null && isVersionAtLeast(deviceVO.firmwareVersion, minVersion);
    }

    public static boolean isInfoFirmware11(final DeviceInfo deviceInfo) {
        return isInfoVersionAtLeast(deviceInfo, "1.1");
    }

    public static boolean isInfoFirmware1025(final DeviceInfo deviceInfo) {
        return isInfoVersionAtLeast(deviceInfo, "1.0.25");
    }

    public static boolean isInfoVersionAtLeast(final DeviceInfo deviceInfo, final String minVersion) {

        final DeviceInfoInfo info = deviceInfo.getInfo();

        return info != null && isSoftwareVersionAtLeast(info, minVersion);
    }

    public static boolean isSoftwareVersionAtLeast(final DeviceInfoInfo info, final String minVersion) {

        final String softwareVersion = info.getSoftwareVersion();

        return softwareVersion != null && isVersionAtLeast(softwareVersion, minVersion);
    }

    public static boolean isVersionAtLeast(final String version, final String minVersion) {

        final String[] versionSegments = version.split("\\.");
        final String[] minVersionSegments = minVersion.split("\\.");

        // Only as many segments as the minimum has are compared, and extra segments in version are
        // ignored once the earlier ones are equal; for example, "2.0.8" against "2.0" compares 2 =
        // 2 and 0 = 0, then returns true.
        for (int i = 0; i < minVersionSegments.length; i++) {

            // A version shorter than the minimum fails, so "1.2" is not at least "1.2.0".
            if (versionSegments.length <= i) {
                return false;
            }

            final int minVersionSegment;
            final int versionSegment;
            try {
                // Segments are read as integers, so "1.10" is later than "1.9"; a non-numeric
                // segment such as "2b" is logged and the check answers false.
                minVersionSegment = Integer.parseInt(minVersionSegments[i]);
                versionSegment = Integer.parseInt(versionSegments[i]);
            } catch (final NumberFormatException e) {
                Logger.error("JalvaZoCompatibility", e);
                return false;
            }

            // The first differing segment decides: "1.5.1" against "1.3" stops at 5 > 3 and
            // returns true.
            if (versionSegment > minVersionSegment) {
                return true;
            } else if (versionSegment < minVersionSegment) {
                return false;
            }
        }

        // All compared segments are equal, so the minimum is met.
        return true;
    }
}
