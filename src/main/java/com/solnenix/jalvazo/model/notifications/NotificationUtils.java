/*
 * Decides whether a posted status bar notification should be dropped, checking the rules in a
 * fixed order. It drops null input, service or system categories, non-clearable notifications
 * other than calls, a fixed list of package names, event-category notifications without ticker
 * text, and notifications with neither title nor text. The first rule that matches returns true,
 * and only a notification that passes every check returns false. A separate helper tests whether a
 * package name equals one specific package.
 */
package com.solnenix.jalvazo.model.notifications;

import android.app.Notification;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import java.util.Objects;

public abstract class NotificationUtils {
    /**
     * Compared by exact equality, not as prefixes: "com.android" matches only that package, not
     * "com.android.phone".
     */
    private static final String[] IGNORED_PACKAGES =
        {   "android",
            "com.android",
            "com.android.vending",
            "com.android.systemui",
            "com.android.settings",
            "com.android.providers.downloads",
            "com.android.chrome"
        };

    public static boolean shouldIgnore(StatusBarNotification statusBarNotification) {
        if(statusBarNotification == null) {
            return true;
        }
        // The category may be null, which is why each comparison goes through Objects.equals.
        String category = statusBarNotification.getNotification().category;
        // Standard categories
        if(Objects.equals(category, Notification.CATEGORY_SERVICE)) {
            return true;
        } else if(Objects.equals(category, Notification.CATEGORY_SYSTEM)) {
            return true;
        } else if(!statusBarNotification.isClearable()
            && !Objects.equals(category, Notification.CATEGORY_CALL)) {
            // Ignore ongoing
            return true;
        }

        for(String packageName : IGNORED_PACKAGES) {
            if(statusBarNotification.getPackageName().equals(packageName)) {
                return true;
            }
        }

        if(Objects.equals(category, Notification.CATEGORY_EVENT)) {
            // A notification in the event category is kept only when it has ticker text.
            if(statusBarNotification.getNotification().tickerText == null) {
                return true;
            }
        }

        if(hasNoContent(statusBarNotification)) {
            return true;
        }

        return false;
    }

    /**
     * Exact string match; a null package name returns false.
     */
    public static boolean isViber(String packageName) {
        return Objects.equals("com.viber.voip", packageName);
    }

    public static boolean hasNoContent(StatusBarNotification notification) {
        Notification originalNotification = notification.getNotification();
        Bundle extras = originalNotification.extras;
        // A missing title or text defaults to an empty string, so an absent key counts as no
        // content. Whitespace-only text is not empty and counts as content.
        String title = extras.getCharSequence(Notification.EXTRA_TITLE, "").toString();
        String text = extras.getCharSequence(Notification.EXTRA_TEXT, "").toString();
        return title.isEmpty() && text.isEmpty();
    }
}
