/*
 * Stand-in for Firebase Cloud Messaging and Crashlytics: the real clients need the google-services
 * configuration and Google's servers, which are not here. The push host calls the service's
 * onMessageReceived and onNewToken; topics are kept; recorded exceptions go to the log.
 */
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {
    open fun onMessageReceived(message: RemoteMessage) {}

    open fun onNewToken(token: String) {}

    override fun onBind(intent: Intent?): IBinder? = null
}

class RemoteMessage(val from: String?, val data: Map<String, String>, val notification: Notification?) {
    class Notification(val body: String?)
}

class FirebaseMessaging private constructor() {
    val topics = mutableSetOf<String>()

    fun subscribeToTopic(topic: String) {
        topics.add(topic)
    }

    companion object {
        private val instance = FirebaseMessaging()

        fun getInstance() = instance
    }
}
