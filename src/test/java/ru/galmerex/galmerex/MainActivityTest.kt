package ru.galmerex.galmerex

import android.Manifest
import android.app.NotificationManager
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
}
