/*
 * Static helpers that pass URLs and e-mail to other apps through implicit intents. The three open
 * methods all build an ACTION_VIEW intent in openUri, and sendEmail builds a single-recipient
 * intent with createEmailIntent. Every launch goes through tryStartActivity, and the open and send
 * methods discard its boolean result.
 */
package app.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens web pages and e-mail composers in other apps. When no app handles the intent, nothing
 * happens.
 */
public final class BrowserHelper {

    private BrowserHelper() {
    }

    public static void openUrl(final Context context, final String url) {
        // Uri.parse does not validate its input, so the text reaches the intent as given.
        openUri(context, Uri.parse(url));
    }

    public static void openUrl(final Context context, final Uri uri) {
        openUri(context, uri);
    }

    public static void open(final Context context, final Uri uri) {
        openUri(context, uri);
    }

    public static void openUri(final Context context, final Uri uri) {
        tryStartActivity(context, new Intent(Intent.ACTION_VIEW, uri));
    }

    public static void sendEmail(final Context context, final String to, final String subject, final String body) {
        tryStartActivity(context, createEmailIntent(to, subject, body, false));
    }

    /**
     * Builds an e-mail intent to one address. {@code multipleAttachments} chooses
     * ACTION_SEND_MULTIPLE (a list in EXTRA_STREAM) over ACTION_SEND (one Uri in EXTRA_STREAM).
     */
    public static Intent createEmailIntent(final String to, final String subject, final String body,
                                           final boolean multipleAttachments) {
        final Intent intent = new Intent(multipleAttachments ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);
        // message/rfc822 limits the apps offered to ones that handle e-mail.
        intent.setType("message/rfc822");
        // EXTRA_EMAIL takes an array of addresses, so the single recipient is wrapped in one.
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        // A null body leaves EXTRA_TEXT unset; no attachment is added here, so callers must put
        // EXTRA_STREAM themselves.
        if (body != null) {
            intent.putExtra(Intent.EXTRA_TEXT, body);
        }
        return intent;
    }

    /** Starts the activity; returns false when no app handles the intent. */
    public static boolean tryStartActivity(final Context context, final Intent intent) {
        try {
            context.startActivity(intent);
            return true;
        } catch (final ActivityNotFoundException e) {
            return false;
        }
    }
}
