// Stand-in for the unserved Firebase Cloud Messaging library (com.google.firebase:firebase-messaging):
// only the members the app calls. Without Google Play services nothing delivers messages; a caller
// hands a RemoteMessage to onMessageReceived itself.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {

    /** A message arrived. */
    public void onMessageReceived(RemoteMessage message) {
    }

    /** Messages were deleted on the server before they could be delivered. */
    public void onDeletedMessages() {
    }

    /** A new registration token was issued. */
    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The library returns a binder here; this stub binds nothing.
        return null;
    }
}
