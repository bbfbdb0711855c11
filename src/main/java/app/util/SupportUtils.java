/*
 * Opens an email composer for support with attachments taken from a SupportPayload, and writes a
 * plain-text report about the phone, the app, the WebView and an optional connected device.
 * sendSupportEmail passes the payload's text, then the log path, then the file path to
 * LMFileProvider.buildFileUri, and sets the resulting URIs as either one stream or a list.
 * writeDeviceReport builds the whole report in memory and hands it to the caller's Writer in a
 * single write. A LogAttachment carries either a pair of paths (ofPaths) or an error message
 * (ofError), and the report prints only the message.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solnenix.jalvazo.content.provider.LMFileProvider;
import com.solnenix.jalvazo.helpers.AnalyticsUtils;
import com.solnenix.jalvazo.model.device.DeviceInfo;
import com.solnenix.jalvazo.model.device.DeviceInfoBluetooth;
import com.solnenix.jalvazo.model.device.DeviceInfoInfo;
import com.solnenix.jalvazo.model.device.DeviceInfoMemory;
import com.solnenix.jalvazo.model.device.DeviceInfoWifi;
import com.solnenix.jalvazo.model.local.DeviceVO;

import webview.WebViewProvider;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import util.Logger;

public abstract class SupportUtils {

    public static void sendSupportEmail (@NonNull Activity activity, @Nullable SupportPayload supportPayload) {
        // The list stays null when there is no payload, so the composer opens with no attachments.
        ArrayList<Uri> uris = null;
        if (supportPayload != null) {
            uris = new ArrayList<>(2);
            String text = supportPayload.getText();
            if (text != null) uris.add(LMFileProvider.buildFileUri(text));

            LogAttachment logAttachment = supportPayload.getAttachment();
            if (logAttachment != null) {
                // Empty or missing paths are skipped, so an attachment made by ofError, which sets
                // neither path, adds nothing here.
                String log = LogAttachment.getLogPath(SupportPayload.peekAttachment(supportPayload));
                if (!TextUtils.isEmpty(log)) uris.add(LMFileProvider.buildFileUri(log));

                String attachStr = logAttachment.getFilePath();
                if (!TextUtils.isEmpty(attachStr)) uris.add(LMFileProvider.buildFileUri(attachStr));
            }
        }
        // The flag passed here is true only when two or more attachments were collected, which is
        // the same case that uses the list extra below.
        Intent intent = BrowserHelper.createEmailIntent("support@glowbox.example", "Glowbox support", null, uris != null && uris.size() > 1);
        if (uris != null) {
            // One URI goes in as a single Parcelable and several go in as a list, while an empty
            // list adds no extra at all.
            if (uris.size() == 1) intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
            else if (!uris.isEmpty()) intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        // The analytics event is sent only when tryStartActivity reports success.
        if (BrowserHelper.tryStartActivity(activity, intent)) {
            AnalyticsUtils.trackEvent(AnalyticsUtils.getTracker(activity), "Support", "Support Email Composer Opened");
        }
    }

    public static String valueOrUnknown(String value) {
        return TextUtils.isEmpty(value) ? "Unknown" : value;
    }

    public static void writeDeviceReport(Context context, Writer writer, DeviceVO device, DeviceInfo deviceInfo, LogAttachment attachment) throws IOException {
        StringBuilder sb = new StringBuilder(512);
        sb.append("Client Device: ").append(Build.BRAND).append(' ').append(Build.MODEL).append(" (").append(Build.DEVICE).append(')').append('\n');
        sb.append("Client OS: ").append(Build.VERSION.RELEASE).append(" (API level ").append(Build.VERSION.SDK_INT).append(')').append('\n');
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            sb.append("Client Version: ").append(packageInfo.versionName).append(" (").append(packageInfo.versionCode).append(')').append('\n');
        } catch (PackageManager.NameNotFoundException ex) {
            Logger.logException("SupportUtils", ex);
        }
        PackageInfo webViewPackage = WebViewProvider.getWebViewPackage(context);
        String webViewVersion = webViewPackage == null ? "Unknown" : webViewPackage.versionName;
        sb.append("WebView Version: ").append(webViewVersion).append("\n");

        // A null device skips this whole section. An offline device shows only its name, serial
        // number and "Not Available". The address needs the device online, and the hardware lines
        // also need a non-null deviceInfo.
        if (device != null) {
            sb.append('\n');
            sb.append("Glowbox Name: ").append(valueOrUnknown(device.name)).append('\n');
            sb.append("SN: ").append(valueOrUnknown(device.serialNumber)).append('\n');
            sb.append("State: ").append(device.online ? "Ready" : "Not Available").append('\n');
            if (device.online) {
                sb.append("IP: ").append(valueOrUnknown(device.host)).append('\n');
                if (deviceInfo != null) {
                    DeviceInfoInfo info = deviceInfo.getInfo();
                    if (info != null) {
                        sb.append("Firmware Version: ").append(valueOrUnknown(info.getSoftwareVersion())).append('\n');
                        sb.append("Model: ").append(valueOrUnknown(info.getModel())).append('\n');
                    }
                    DeviceInfoMemory memory = deviceInfo.getMemory();
                    if (memory != null) {
                        sb.append("Capacity: ").append(ByteFormatter.humanReadableByteCount(memory.getTotalFlash(), false, true)).append('\n');
                        sb.append("Available: ").append(ByteFormatter.humanReadableByteCount(memory.getFreeFlash(), false, true)).append('\n');
                        sb.append("Total RAM: ").append(ByteFormatter.humanReadableByteCount(memory.getTotalRam(), false, true)).append('\n');
                        sb.append("Free RAM: ").append(ByteFormatter.humanReadableByteCount(memory.getFreeRam(), false, true)).append('\n');
                    } else {
                        sb.append("Capacity: ").append("Unknown").append('\n');
                        sb.append("Available: ").append("Unknown").append('\n');
                        sb.append("Total RAM: ").append("Unknown").append('\n');
                        sb.append("Free RAM: ").append("Unknown").append('\n');
                    }
                    sb.append("Wi-Fi MAC: ");
                    DeviceInfoWifi wifi = deviceInfo.getWifi();
                    // Once deviceInfo exists, the Wi-Fi and Bluetooth lines are always printed,
                    // falling back to Unknown for a missing block or an empty address.
                    if (wifi != null) sb.append(valueOrUnknown(wifi.getAddress()));
                    else sb.append("Unknown");
                    sb.append('\n');

                    sb.append("Bluetooth MAC: ");
                    DeviceInfoBluetooth bluetooth = deviceInfo.getBluetooth();
                    if (bluetooth != null) sb.append(valueOrUnknown(bluetooth.getAddress()));
                    else sb.append("Unknown");
                    sb.append('\n');
                }
            }
        }
        if (attachment != null) {
            String attErrMsg = attachment.getErrorMessage();
            if (!TextUtils.isEmpty(attErrMsg)) {
                // sb already holds the phone lines at this point, so a blank line always separates
                // the error message from them.
                if (sb.length() != 0) sb.append('\n');
                sb.append(attErrMsg);
            }
        }
        // The writer receives the report in one call and is neither flushed nor closed here.
        writer.write(sb.toString());
    }

    /**
     * Holds what sendSupportEmail attaches: a text value and an optional LogAttachment, either of
     * which may be null.
     */
    public static final class SupportPayload {

        private String text;
        private LogAttachment attachment;

        static LogAttachment peekAttachment(SupportPayload payload) { return payload.attachment; }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public LogAttachment getAttachment() {
            return attachment;
        }

        public void setAttachment(LogAttachment attachment) {
            this.attachment = attachment;
        }
    }

    /**
     * Holds either the paths of a log and another file, or an exception with a prefixed message;
     * each factory sets one group of fields and leaves the other null.
     */
    public static final class LogAttachment {

        private Exception exception;
        private String logPath;
        private String errorMessage;
        private String filePath;

        static String getLogPath(LogAttachment logAttachment) { return logAttachment.logPath; }

        public static LogAttachment ofPaths(String filePath, String logPath) {
            LogAttachment logAttachment = new LogAttachment();
            logAttachment.filePath = filePath;
            logAttachment.logPath = logPath;
            return logAttachment;
        }

        public static LogAttachment ofError(Exception exception, String errorMessage) {
            LogAttachment logAttachment = new LogAttachment();
            logAttachment.exception = exception;
            // The fixed prefix is added here, so an ofError message never comes back bare, and a
            // null message becomes the prefix followed by "null".
            logAttachment.errorMessage = "Failed to attach Glowbox logs: " + errorMessage;
            return logAttachment;
        }

        public Exception getException() {
            return exception;
        }

        public String getErrorMessage() {
            return errorMessage;
        }

        public String getFilePath() {
            return filePath;
        }
    }
}
