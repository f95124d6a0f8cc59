/*
 * Builds FirebaseService in Robolectric and checks that a data-only message and a notification
 * message both end up as posted notifications, and that a new token subscribes to the
 * notifications topic.
 */
package ru.galmerex.galmerex

import android.app.Notification
import android.app.NotificationManager
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FirebaseServiceTest {
    @Test
    fun messagesPostNotificationsAndANewTokenSubscribesToTheTopic() {
        val service = Robolectric.buildService(FirebaseService::class.java).create().get()

        service.onMessageReceived(RemoteMessage("sender", mapOf("content" to "Режим НМУ"), null))
        // The first message carries its text in the data map under content, the second only in its
        // notification part; both texts must be posted, in any order, since sets are compared.
        service.onMessageReceived(RemoteMessage("sender", mapOf(), RemoteMessage.Notification("НМУ отменён")))
        val posted = shadowOf(service.getSystemService(NotificationManager::class.java)).allNotifications
        assertEquals(setOf("Режим НМУ", "НМУ отменён"), posted.map { it.extras.getCharSequence(Notification.EXTRA_TEXT).toString() }.toSet())

        service.onNewToken("token")
        assertTrue(FirebaseMessaging.getInstance().topics.contains("notifications"))
    }
}
