/*
 * Hands the service a Firebase RemoteMessage built from a Bundle and checks the notifications
 * posted through Robolectric's NotificationManager. A message carrying a url is posted on the
 * product news channel, which the app's start already made, with a content intent that opens the
 * url. A message without one posts nothing.
 */
package com.solnenix.jalvazo.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.net.Uri;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Cloud messages: one with a notification and a link is shown on the channel the app's start made; the link opens on tap. */
@RunWith(RobolectricTestRunner.class)
public class CloudMessagingServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * gcm.n.title and gcm.n.body are the notification title and body keys RemoteMessage reads;
     * "url" is added as data only when given.
     */
    private static RemoteMessage message(String url) {
        Bundle bundle = new Bundle();
        bundle.putString("gcm.n.title", "New in the store");
        bundle.putString("gcm.n.body", "A clock with weather");
        if (url != null) bundle.putString("url", url);
        return new RemoteMessage(bundle);
    }

    @Test
    public void messageWithALinkPostsTheNotificationThatOpensIt() {
        // The channel must exist before the service is created, so it comes from the app's start
        // and not from the service.
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("channel_product_news"));
        CloudMessagingService service = Robolectric.buildService(CloudMessagingService.class).create().get();
        service.onMessageReceived(message("https://store.example/app/7"));

        // The first of all notifications posted in this test.
        Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("New in the store", String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals("A clock with weather", String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertEquals("channel_product_news", shown.getChannelId());
        // The tap intent carries the link as its data URI.
        assertEquals(Uri.parse("https://store.example/app/7"), shadowOf(shown.contentIntent).getSavedIntent().getData());
    }

    @Test
    public void messageWithoutALinkIsOnlyLogged() {
        // With no url the message ends with no notification posted.
        Robolectric.buildService(CloudMessagingService.class).create().get().onMessageReceived(message(null));
        assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
    }
}
