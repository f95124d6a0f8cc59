/*
 * Builds a local notification for each message passed to onMessageReceived, on the app's base
 * channel, and whenever a new registration token is issued it subscribes the device to the common
 * topic.
 */
package ru.galmerex.galmerex

import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.util.Random

class FirebaseService: FirebaseMessagingService() {
    val TAG = "FirebaseService"
    val COMMON_TOPIC_NAME = "notifications"

    override fun onMessageReceived(message: RemoteMessage) {
        message.from?.let { Log.d(TAG, it) }

        val builder = NotificationCompat.Builder(this, getString(R.string.base_notification_channel_id))
            .setSmallIcon(R.drawable.round_icon)
            .setContentTitle("Galmerex")
            .setColor(0xFF00FF00.toInt())
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)

        // A fresh random id for each message means a new notification is posted instead of
        // replacing the previous one.
        val notificationId = Random().nextInt()


        if (message.data.isNotEmpty()) {
            Log.d(TAG, message.data.toString())
            builder.setContentText(message.data["content"])
        }

        // When both parts are present the notification body wins: data content "a" with body "b"
        // shows "b".
        message.notification?.let {
            Log.d(TAG, "Message Notification Body: ${it.body}")
            builder.setContentText(it.body)
        }

        with(NotificationManagerCompat.from(this)) {
            notify(notificationId, builder.build())
        }
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Log.d(TAG, "TOKEN: $token")

        with(FirebaseMessaging.getInstance()) {
            this.subscribeToTopic(COMMON_TOPIC_NAME)
        }
    }
}
