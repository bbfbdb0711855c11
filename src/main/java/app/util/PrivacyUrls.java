/*
 * Builds the HTTPS licenses page URL for a device from its host field.
 */
package app.util;

import com.solnenix.jalvazo.model.local.DeviceVO;

public abstract class PrivacyUrls {

    public static String licensesUrl(final DeviceVO deviceVO) {
        return "https://".concat(deviceVO.host).concat("/api/v1/privacy/licenses");
    }
}
