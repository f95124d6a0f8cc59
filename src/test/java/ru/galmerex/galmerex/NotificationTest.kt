/*
 * Checks the notifications screen against the stub server. The drawer icon shows a dot while a
 * notification is newer than the stored read date. Opening the list stores the newest date and
 * clears the dot, and a row's share button sends its text with the app's appendix.
 */
package ru.galmerex.galmerex

import android.content.Intent
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import java.text.SimpleDateFormat
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.galmerex.galmerex.helpers.SharedPrefsHelper
import ru.galmerex.galmerex.stubs.ApiServer

@RunWith(RobolectricTestRunner::class)
class NotificationTest {
    private val server = ApiServer()
    /**
     * The newest notification time in the stub data, parsed with milliseconds.
     */
    private val newest = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").parse("2026-12-15T12:30:00.500")!!

    @After
    fun stop() = server.close()

    private fun MainActivity.notificationIcon() =
        shadowOf(findViewById<NavigationView>(R.id.nav_view).menu.getItem(1).icon).createdFromResId

    @Test
    fun listShowsDatesAndSharesAndOpeningItStoresTheNewestDateAndClearsTheIcon() {
        val activity = startLoaded(server)
        assertEquals(R.drawable.comment_dot, activity.notificationIcon())

        activity.openFromDrawer(R.id.nav_notification)
        assertEquals("Уведомления", activity.supportActionBar!!.title.toString())
        assertEquals(newest, SharedPrefsHelper.getLastReadNotificationDate(activity))
        assertEquals(R.drawable.comment, activity.notificationIcon())

        val list = activity.currentFragment().requireView() as RecyclerView
        val first = list.row(0).texts()
        // The first row's date is earlier than the second's, so rows are not listed newest first.
        assertTrue(first[0], first[0].startsWith("12/10/26"))
        assertEquals("Неблагоприятные метеоусловия в Норильске", first[1])
        assertTrue(list.row(1).texts()[0].startsWith("12/15/26"))

        list.row(0).findViewById<android.view.View>(R.id.notificationShareBtn).performClick()
        // The started activity wraps the send intent in EXTRA_INTENT, as a chooser does.
        val shared = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("Неблагоприятные метеоусловия в Норильске\n\nОтправлено из приложения Galmerex", shared.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun nothingNewerThanTheReadDateLeavesTheIconClear() {
        // A read date equal to the newest counts as read: the dot shows only for strictly newer
        // notifications.
        SharedPrefsHelper.setLastReadNotificationDate(RuntimeEnvironment.getApplication(), newest)

        assertEquals(R.drawable.comment, startLoaded(server).notificationIcon())
    }
}
