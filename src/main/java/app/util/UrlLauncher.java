package app.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import kotlin.jvm.internal.Intrinsics;
import com.solnenix.jalvazo.R;

public final class UrlLauncher {
    public static final UrlLauncher INSTANCE = new UrlLauncher();

    private UrlLauncher() {
    }

    public final void openUrl(final Activity activity, final String url) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(url, "url");
        // The 0 passed here is replaced, because i2 = 4 has bit 4 set and so selects the default
        // no-app message.
        openUrlOrToastDefault(this, activity, url, 0, 4, null);
    }

    public static void openUrlOrToastDefault(UrlLauncher urlLauncher, Activity activity, String str, int i, int i2, Object obj) {
        // Any i2 without bit 4 keeps the caller's message id in i.
        if ((i2 & 4) != 0) {
            i = R.string.error_no_app_to_open;
        }
        urlLauncher.openUrlOrToast(activity, str, i);
    }

    public final void openUrlOrToast(final Activity activity, final String url, final int messageResId) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(url, "url");
        try {
            activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
        } catch (ActivityNotFoundException unused) {
            // Duration 0 is the short toast length.
            Toast.makeText(activity, messageResId, 0).show();
        }
    }

    public final void openStorePage(final Activity activity, final String packageName) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(packageName, "packageName");
        try {
            activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException unused) {
            // The web fallback goes through the same default-message path as openUrl.
            openUrlOrToastDefault(this, activity, "https://play.google.com/store/apps/details?id=" + packageName, 0, 4, null);
        }
    }
}
