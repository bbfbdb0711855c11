/*
 * Reports the package that currently supplies the system WebView, or null before API 26, where the
 * platform has no call for it.
 */
package webview;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.webkit.WebView;

/**
 * Tells which package provides the system WebView.
 */
public final class WebViewProvider {

    private WebViewProvider() {
    }

    /** The current WebView package, or null when it is unknown (before Android 8.0, or none loaded). */
    public static PackageInfo getWebViewPackage(final Context context) {
        // The version check is needed because getCurrentWebViewPackage only exists from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return WebView.getCurrentWebViewPackage();
        }
        return null;
    }
}
