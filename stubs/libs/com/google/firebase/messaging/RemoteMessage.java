// Stand-in for the unserved Firebase Cloud Messaging library (com.google.firebase:firebase-messaging):
// only the members the app calls. Like the library's, a message is read from the Bundle of the
// delivered intent: "gcm.n.*" keys make up the notification payload, other keys (except the
// library's "google." / "gcm." / "from" / "message_type" / "collapse_key") are the data payload.
package com.google.firebase.messaging;

import android.net.Uri;
import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {

    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    /** The data payload. */
    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof String && !key.startsWith("google.") && !key.startsWith("gcm.")
                    && !key.equals("from") && !key.equals("message_type") && !key.equals("collapse_key")) {
                data.put(key, (String) value);
            }
        }
        return Collections.unmodifiableMap(data);
    }

    /** The notification payload, or null when the message carries none. */
    public Notification getNotification() {
        for (String key : bundle.keySet()) {
            // Any "gcm.n." key makes a notification here, while the library requires "gcm.n.e" to
            // be "1".
            if (key.startsWith("gcm.n.")) {
                return new Notification(bundle);
            }
        }
        return null;
    }

    public static class Notification {
        private final String title;
        private final String body;
        private final String tag;
        private final String sound;
        private final String channelId;
        private final String imageUrl;

        Notification(Bundle bundle) {
            title = bundle.getString("gcm.n.title");
            body = bundle.getString("gcm.n.body");
            tag = bundle.getString("gcm.n.tag");
            sound = bundle.getString("gcm.n.sound2", bundle.getString("gcm.n.sound"));
            channelId = bundle.getString("gcm.n.android_channel_id");
            imageUrl = bundle.getString("gcm.n.image");
        }

        public String getTitle() { return title; }

        public String getBody() { return body; }

        public String getTag() { return tag; }

        public String getSound() { return sound; }

        public String getChannelId() { return channelId; }

        public Uri getImageUrl() { return imageUrl != null ? Uri.parse(imageUrl) : null; }
    }
}
