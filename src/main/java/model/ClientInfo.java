/*
 * Immutable holder of app, OS, device type and locale. toString joins them into the User-Agent
 * string.
 */
package model;

import java.util.Locale;

/**
 * Describes this client to the server; toString() gives the User-Agent value.
 */
public final class ClientInfo {

    /**
     * The constant names appear verbatim in the User-Agent, so renaming them changes what the
     * server receives.
     */
    public enum DeviceType {
        Phone,
        Tablet
    }

    private final String appName;
    private final String appVersion;
    private final DeviceType deviceType;
    private final String osName;
    private final String osVersion;
    private final Locale locale;

    public ClientInfo(String appName, String appVersion, DeviceType deviceType, String osName,
                      String osVersion, Locale locale) {
        this.appName = appName;
        this.appVersion = appVersion;
        this.deviceType = deviceType;
        this.osName = osName;
        this.osVersion = osVersion;
        this.locale = locale;
    }

    /**
     * For example "MyApp/2.10.4 (Android 14; Phone; en_US)".
     */
    @Override
    public String toString() {
        // A null field appears as the text "null". The locale prints in Locale.toString form,
        // language_COUNTRY, such as en_US.
        return appName + "/" + appVersion
                + " (" + osName + " " + osVersion + "; " + deviceType + "; " + locale + ")";
    }
}
