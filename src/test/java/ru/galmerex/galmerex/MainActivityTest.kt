/*
 * Starts MainActivity against the stub server and checks its start-up: title, drawer items in
 * order, notification channel and location permission request. It also checks that sharing waits
 * for storage permission before sending the screen with the app's appendix.
 */
package ru.galmerex.galmerex

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import com.google.android.material.navigation.NavigationView
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.galmerex.galmerex.stubs.ApiServer

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * One stub server per test instance, closed after each test.
     */
    private val server = ApiServer()

    @After
    fun stop() = server.close()

    @Test
    fun startsOnHomeWithDrawerChannelAndLocationRequest() {
        val activity = startApp(server)

        assertEquals("Качество воздуха", activity.supportActionBar!!.title.toString())
        val menu = activity.findViewById<NavigationView>(R.id.nav_view).menu
        assertEquals(
            listOf(R.id.nav_home, R.id.nav_notification, R.id.nav_info, R.id.nav_settings, R.id.nav_about),
            (0 until menu.size()).map { menu.getItem(it).itemId }
        )
        val notificationManager = activity.getSystemService(NotificationManager::class.java)
        assertNotNull(notificationManager.getNotificationChannel("galmerex_notifications"))
        assertArrayEquals(
            arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION),
            shadowOf(activity).lastRequestedPermission.requestedPermissions
        )
    }

    @Test
    fun shareAsksForStorageThenSharesTheScreenWithTheAppendix() {
        val activity = startLoaded(server)
        activity.findViewById<View>(R.id.toolbarShare).performClick()
        assertArrayEquals(
            arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
            shadowOf(activity).lastRequestedPermission.requestedPermissions
        )
        // Drains the activity's started intents until none are left and keeps the sends; each call
        // sees only intents started since the previous call.
        fun shares() = generateSequence { shadowOf(activity).nextStartedActivity }.filter { it.action == Intent.ACTION_SEND }.toList()
        assertEquals(listOf<Intent>(), shares())

        // The grant is delivered by calling the result callback directly; exactly one send must
        // follow, whose text is the appendix after two line breaks with nothing before.
        activity.onRequestPermissionsResult(REQUEST_STORAGE_PERMISSION_CODE, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_GRANTED))
        val shared = shares().single()
        assertEquals("\n\nОтправлено из приложения Galmerex", shared.getStringExtra(Intent.EXTRA_TEXT))
    }
}
