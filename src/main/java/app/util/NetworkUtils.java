/*
 * Groups stateless Android networking helpers. They compare SSIDs while ignoring case and
 * surrounding quotes, read the current Wi-Fi SSID and connectivity, and map signal strength and
 * security type to resources. They also check an HTTP server header and turn failures into
 * user-facing error text. Both error mappers test a Throwable in the same order: certificate,
 * empty response, then HTTP or parse failure, with a connection error as the fallback. Only
 * getErrorMessage can name the device.
 */
package app.util;

import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.HttpResponseException;
import com.google.gson.JsonSyntaxException;
import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.content.provider.ProviderReturnedNullException;
import com.solnenix.jalvazo.model.local.DeviceVO;

import java.nio.charset.IllegalCharsetNameException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

public abstract class NetworkUtils {

    public static boolean equalsSsid(String string1, String string2) {
        // Lowercasing with Locale.US makes the result independent of the device locale. A null
        // input stays null, so equalsQuotedSsid reports false.
        String s1 = string1 != null ? string1.toLowerCase(Locale.US) : null;
        String s2 = string2 != null ? string2.toLowerCase(Locale.US) : null;
        return equalsQuotedSsid(s1, s2);
    }

    public static String getWifiSsid(Context context) {
        Context appContext = context.getApplicationContext();
        WifiManager wifiManager = (WifiManager)appContext.getSystemService(Context.WIFI_SERVICE);
        // Android returns the SSID wrapped in double quotes when it decodes as UTF-8, which
        // equalsQuotedSsid tolerates.
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        String ssid = null;
        if(wifiInfo != null) {
            ssid = wifiInfo.getSSID();
        }
        return ssid;
    }

    public static int getWifiSignalIcon(int signal) {
        // Above 75 gives the full icon, 51 to 75 three quarters, 31 to 50 two quarters, and 30 or
        // less the empty icon; for example, 50 gives the two-quarter icon.
        if(signal > 75) {
            return R.drawable.ic_wi_fi_full;
        }
        if(signal > 50) {
            return R.drawable.ic_wi_fi_3of4;
        }
        if(signal > 30) {
            return R.drawable.ic_wi_fi_2of4;
        }
        return R.drawable.ic_wi_fi_0of4;
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        // No active network gives false instead of a null dereference.
        return networkInfo != null && networkInfo.isConnected();
    }

    public static boolean isJalvazoServer(HttpHeaders headers) {
        try {
            // A missing header, an empty list or a value that is not an ArrayList all throw, and
            // the catch then reports false.
            String server = (String)((ArrayList)Objects.requireNonNull(headers.get("server"))).get(0);
            // Both the prefix test and the substring test are case-sensitive.
            return server != null && (server.startsWith("lighttpd") || server.contains("jalvazo"));
        } catch(Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    public static int getWifiSecurityStringRes(String protocol) {
        // Matching is exact and case-sensitive, and any other value maps to the open string. A
        // null protocol throws NullPointerException from the switch.
        switch(protocol) {
            case "WEP":
                return R.string.wifi_security_wep;

            case "WPA2":
                return R.string.wifi_security_wpa2;

            case "WPAEnterprise":
                return R.string.wifi_security_wpa_enterprise;

            case "WPA":
                return R.string.wifi_security_wpa;

            default:
                return R.string.wifi_security_open;
        }
    }

    /**
     * Case-sensitive; only equalsSsid lowercases before calling this. Two names that are both
     * empty or null never count as equal.
     */
    public static boolean equalsQuotedSsid(String string1, String string2) {
        if(TextUtils.isEmpty(string1) && TextUtils.isEmpty(string2)) {
            return false;
        }

        if(TextUtils.isEmpty(string1) || TextUtils.isEmpty(string2)) {
            return false;
        }

        // A name counts as quoted only when it both starts and ends with a double quote. For
        // example, Home inside quotes (6 chars) and bare Home (4 chars) both give length 4, and
        // regionMatches then compares from offsets 1 and 0.
        boolean quoted1 = string1.charAt(0) == '"' && string1.charAt(string1.length() - 1) == '"';
        boolean quoted2 = string2.charAt(0) == '"' && string2.charAt(string2.length() - 1) == '"';
        int length1 = string1.length();
        if(quoted1) {
            length1 -= 2;
        }
        int length2 = string2.length();
        if(quoted2) {
            length2 -= 2;
        }
        if(length1 != length2) {
            return false;
        }

        int index1 = quoted1 ? 1 : 0;
        int index2 = quoted2 ? 1 : 0;
        return string1.regionMatches(index1, string2, index2, length2);
    }

    public static CharSequence getErrorMessage(Resources res, Throwable throwable, boolean forDevice, DeviceVO device) {
        if(throwable instanceof CertificateException) {
            return res.getText(R.string.error_certificate);
        }

        if(throwable instanceof ProviderReturnedNullException) {
            return res.getText(R.string.error_empty_response);
        }

        // Response, JSON parse and charset errors are reported as a bad reply from the device or
        // server, not as a failed connection.
        if((throwable instanceof HttpResponseException) || (throwable instanceof JsonSyntaxException) ||
                (throwable instanceof IllegalCharsetNameException)) {
            return res.getText(forDevice ? R.string.error_device_response : R.string.error_server_response);
        }

        if(forDevice) {
            // The named message is used only when a device with a non-empty name is passed. A null
            // throwable matches no instanceof test, so it also reaches this branch or the
            // connection message.
            return device != null && !TextUtils.isEmpty(device.name)
                    ? res.getString(R.string.error_connect_device_named, device.name)
                    : res.getText(R.string.error_connect_device);
        }

        return res.getText(R.string.error_connection);
    }

    public static int getErrorStringRes(Throwable throwable, boolean forDevice) {
        if(throwable instanceof CertificateException) {
            return R.string.error_certificate;
        }

        if(throwable instanceof ProviderReturnedNullException) {
            return R.string.error_empty_response;
        }

        if((throwable instanceof HttpResponseException) || (throwable instanceof JsonSyntaxException) ||
                (throwable instanceof IllegalCharsetNameException)) {
            return forDevice ? R.string.error_device_response : R.string.error_server_response;
        }

        return forDevice ? R.string.error_connect_device : R.string.error_connection;
    }
}
