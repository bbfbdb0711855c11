package app.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import kotlin.jvm.internal.Intrinsics;
import com.solnenix.jalvazo.R;

public final class StoreLauncher {
    public static final StoreLauncher INSTANCE = new StoreLauncher();

    private StoreLauncher() {
    }

    /**
     * When bit 4 of i2 is set, i is replaced by the no-app error string before delegating to
     * openUrl, and obj is not read; for example, i2 = 4 gives 4 & 4 = 4, so the default message is
     * used.
     */
    public static void openUrl$default(StoreLauncher storeLauncher, Activity activity, String str, int i, int i2, Object obj) {
        if ((i2 & 4) != 0) {
            i = R.string.error_no_app_to_open;
        }
        storeLauncher.openUrl(activity, str, i);
    }

    public final void openUrl(final Activity activity, final String url, final int messageResId) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(url, "url");
        try {
            activity.startActivity(createViewIntent(url));
        } catch (ActivityNotFoundException unused) {
            // Duration 0 is the short toast length.
            Toast.makeText(activity, messageResId, 0).show();
        }
    }

    public final void openMarket(final Activity activity, final String packageName) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(packageName, "packageName");
        try {
            activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException unused) {
            // The 0 passed here is discarded because i2 = 4, so the default error message shows if
            // the web URL cannot be opened either.
            openUrl$default(this, activity, "https://play.google.com/store/apps/details?id=" + packageName, 0, 4, null);
        }
    }

    public final void openPackageWithUrl(final Activity activity, final String packageName, final String url) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(packageName, "packageName");
        try {
            final Intent intent = new Intent("android.intent.action.VIEW");
            intent.setPackage(packageName);
            if (url != null) {
                // setDataAndNormalize normalizes the URI, such as lowercasing its scheme; with a
                // null url the intent carries only the action and the target package.
                intent.setDataAndNormalize(Uri.parse(url));
            }
            activity.startActivity(intent);
        } catch (ActivityNotFoundException unused) {
            openMarket(activity, packageName);
        }
    }

    public final Intent createViewIntent(final String url) {
        Intrinsics.checkNotNullParameter(url, "url");
        return new Intent("android.intent.action.VIEW", Uri.parse(url));
    }
}
