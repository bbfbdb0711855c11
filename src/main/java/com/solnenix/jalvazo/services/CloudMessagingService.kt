/*
 * Receives cloud push messages and turns each one that has a notification payload and a "url" data
 * entry into a system notification. onMessageReceived filters the message, showNotification posts
 * it, and buildNotification assembles the title, body, tag, tap action, sound and optional
 * picture. A SupervisorJob is created in onCreate and cancelled in onDestroy. Token refreshes and
 * deleted-message callbacks are only logged.
 */
package com.solnenix.jalvazo.services

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.RingtoneManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.PendingIntentCompat
import app.jalvazo.ui.ChannelType
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.solnenix.jalvazo.R
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import util.Logger
import app.util.StoreLauncher
import java.io.IOException
import java.net.URL

class CloudMessagingService : FirebaseMessagingService() {

    private var scope: Job? = null

    private fun showNotification(message: RemoteMessage) {
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // notificationId is never changed here, so every notification is posted with id 0 and
        // replaces the one shown before it.
        notificationManager.notify(notificationId, buildNotification(message))
    }

    private fun buildNotification(message: RemoteMessage?): Notification? {
        if (message?.notification == null) {
            return null
        }

        val notificationData: RemoteMessage.Notification = message.notification!!
        val url = message.data["url"]
        // A message without a channel id goes to the product news channel.
        val channelId: String = notificationData.channelId ?: ChannelType.PRODUCT_NEWS.id

        val builder = NotificationCompat.Builder(this, channelId)
        builder.setSmallIcon(R.drawable.ic_jalvazo)
                .setContentTitle(notificationData.title)
                .setContentText(notificationData.body)
                .setSubText(notificationData.tag)
        builder.setAutoCancel(true)

        if (url != null) {
            // Tapping opens the view intent built for the url. The PendingIntent uses request code
            // 1, is immutable on API 23 and up, and is one-shot on every level, so it can be sent
            // only once.
            val intent = PendingIntentCompat.getActivity(
                    this,
                    1,
                    StoreLauncher.INSTANCE.createViewIntent(url),
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_ONE_SHOT else PendingIntent.FLAG_ONE_SHOT,
                    false
            )

            builder.setContentIntent(intent)
        }

        // Any sound value in the payload picks the device's default notification sound. Only a
        // missing value makes the notification silent.
        if (notificationData.sound == null) {
            builder.setSound(null)
        } else {
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
        }

        if (notificationData.imageUrl != null) {
            try {
                // The image is downloaded with a blocking stream read on the calling thread. An
                // IOException is logged, and the notification is still built without a picture.
                val bitmap = BitmapFactory.decodeStream(URL(notificationData.imageUrl.toString()).openStream())
                // Passing null to bigLargeIcon hides the thumbnail while the notification is
                // expanded. setLargeIcon shows the same bitmap when it is collapsed.
                builder.setStyle(NotificationCompat.BigPictureStyle().bigPicture(bitmap).bigLargeIcon(null as Bitmap?))
                builder.setLargeIcon(bitmap)
            } catch (e: IOException) {
                Logger.e(TAG, "Can't load image ${notificationData.imageUrl}", e)
            }
        }
        return builder.build()
    }

    override fun onDeletedMessages() {
        super.onDeletedMessages()

        Logger.d(TAG, "Deleted messages")
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)

        Logger.d(TAG, "Received message: $message")
        // A message that lacks either a notification payload or a url data entry is logged and
        // then dropped.
        if (message.notification != null && message.data["url"] != null) {
            showNotification(message)
        }
    }

    override fun onCreate() {
        super.onCreate()
        scope = SupervisorJob()
    }

    override fun onDestroy() {
        scope?.cancel()
        super.onDestroy()
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Logger.d(TAG, "GCM Token: $token")
    }

    companion object {
        private val TAG = CloudMessagingService::class.simpleName!!
        private var notificationId = 0
    }
}
