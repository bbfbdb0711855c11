/*
 * Wraps the platform NotificationManager to post and cancel notifications and to hand out
 * increasing notification ids. On API 26 and later it also creates the product news channel when
 * that channel is missing. initNotificationCategories must run before anything is posted to that
 * channel, since on those versions a notification needs its channel to exist. The Kotlin
 * Intrinsics checks throw when a parameter that must be non-null is passed null.
 */
package com.solnenix.jalvazo.ui.notifications;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Reflection;

import util.Logger;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.annotation.Keep;

import com.solnenix.jalvazo.R;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import app.jalvazo.ui.ChannelType;

@Keep
public final class NotificationsManager {

    public static final Companion Companion = new Companion(null);
    private static final String TAG;
    static {
        // The log tag is the simple name of the platform NotificationManager class.
        String tag = Reflection.getOrCreateKotlinClass(NotificationManager.class).getSimpleName();
        Intrinsics.checkNotNull(tag);
        TAG = tag;
    }

    private NotificationManager notificationManager;
    private AtomicInteger notificationCounter;

    public NotificationsManager(NotificationManager notificationManager) {
        Intrinsics.checkNotNullParameter(notificationManager, "notificationManager");
        this.notificationManager = notificationManager;
        // Ids start from zero, so the first call to getNextNotificationId returns 1.
        notificationCounter = new AtomicInteger(0);
    }

    private final boolean channelExists(ChannelType channelType) {
        return channelExists(channelType.getId());
    }

    private final void deleteOldNotificationChannels() {
        Logger.debug(TAG, "Checking old notification channels...");
    }

    private final void initProductNewsChannel(Context context) {
        // The channel uses default importance with lights and vibration off; its user-visible name
        // comes from a string resource.
        NotificationChannel notificationChannel = new NotificationChannel(
                ChannelType.PRODUCT_NEWS.getId(),
                context.getString(R.string.notification_channel_product_news),
                NotificationManager.IMPORTANCE_DEFAULT);
        notificationChannel.enableLights(false);
        notificationChannel.enableVibration(false);
        notificationManager.createNotificationChannel(notificationChannel);
    }

    public final void cancelNotification(int id) {
        notificationManager.cancel(id);
    }

    public final int getNextNotificationId() {
        // incrementAndGet keeps ids unique even across threads; for example, three calls return 1,
        // 2 and 3.
        return notificationCounter.incrementAndGet();
    }

    public final NotificationManager getNotificationManager() {
        return this.notificationManager;
    }

    public final void initNotificationCategories(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");

        // Notification channels exist only from API 26, so on older versions nothing is created.
        if (Build.VERSION.SDK_INT >= 26) {
            Logger.debug(TAG, "Initializing notification categories");

            // Creation is skipped when a channel with the product news id is already registered,
            // so repeated calls do not recreate it.
            if (!channelExists(ChannelType.PRODUCT_NEWS)) {
                initProductNewsChannel(context);
            }

            deleteOldNotificationChannels();
        }
    }

    public final void setNotificationManager(NotificationManager notificationManager) {
        Intrinsics.checkNotNullParameter(notificationManager, "<set-?>");
        this.notificationManager = notificationManager;
    }

    public final int showNotification(int id, Notification notification) {
        Intrinsics.checkNotNullParameter(notification, "notification");
        notificationManager.notify(id, notification);
        // Returns the id it was given, so callers can keep it for a later cancelNotification.
        return id;
    }

    private final boolean channelExists(String channelId) {
        Object obj;
        // A linear scan over all registered channels. The loop leaves obj null when no id matches,
        // so the result is true only for an exact id match.
        List<NotificationChannel> notificationChannels = notificationManager.getNotificationChannels();
        Intrinsics.checkNotNullExpressionValue(notificationChannels, "getNotificationChannels(...)");
        Iterator<NotificationChannel> it = notificationChannels.iterator();
        while (true) {
            if (!it.hasNext()) {
                obj = null;
                break;
            }
            obj = it.next();
            if (Intrinsics.areEqual(((NotificationChannel) obj).getId(), channelId)) {
                break;
            }
        }
        return obj != null;
    }

    public static final class Companion {

        private Companion() {
        }

        public /* synthetic */ Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }
}
