/*
 * Drives the home screen in Robolectric against the stub server or the mock server. It covers the
 * list with its time, location row, PDK legend and city colours; time parsing; recreation
 * mid-load; settings flags; failure texts with retry; pull to refresh; the favourite star and
 * settings dialog; and the nearest city from a granted location. Answers are shaped by editing the
 * stub's index JSON before queueing it, or by a Dispatcher where a request must block.
 */
package ru.galmerex.galmerex

import android.Manifest
import android.graphics.drawable.ColorDrawable
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import java.text.SimpleDateFormat
import java.util.concurrent.CountDownLatch
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import ru.galmerex.galmerex.helpers.SharedPrefsHelper
import ru.galmerex.galmerex.ui.home.HomeFragment

@RunWith(RobolectricTestRunner::class)
class HomeTest : ServersTest() {
    private fun homeTexts(activity: MainActivity) = activity.findViewById<View>(R.id.home_linear_layout).texts()

    private fun cityNames(activity: MainActivity) = activity.cityRows().map { it.cityName.text.toString() }

    /**
     * Waits until the failed layout is visible before reading its description, so callers get the
     * text of the final state.
     */
    private fun failureText(activity: MainActivity): String? {
        idleUntil { activity.findViewById<View>(R.id.home_mode_failed).visibility == View.VISIBLE }
        return activity.findViewById<TextView>(R.id.failure_description).text.toString()
    }

    @Test
    fun listsTheIndexWithTimeLegendAndCitiesColouredByTheirWorstPost() {
        val activity = startLoaded(server)

        val texts = homeTexts(activity)
        // The first text is the server time as day, month name, weekday and HH:mm; the rest are
        // the location row, the legend and the cities in index order.
        assertTrue(texts[0], texts[0].matches(Regex("\\d{1,2} \\S+, \\S+, \\d\\d:\\d\\d")))
        assertEquals(
            listOf("Местоположение не определено", "Превышение ПДК", "< 1", "1–5", "5–10", "> 10", "Норильск", "Красноярск", "Ачинск"),
            texts.drop(1)
        )
        assertEquals(
            listOf(R.color.pdk2, R.color.pdk4, R.color.pdk3).map(::color),
            activity.cityRows().map { (it.sidePdkIndicator.background as ColorDrawable).color }
        )
        val menu = activity.findViewById<NavigationView>(R.id.nav_view).menu
        assertEquals("Главная", menu.getItem(0).title.toString())
        assertEquals("Полезно знать", menu.getItem(2).title.toString())
    }

    @Test
    fun serverTimeIsReadWithItsEightDigitFraction() {
        // The time carries an eight-digit fraction and a +0700 offset; the header must show the
        // same minute as a parse without the fraction, so the fraction must not stop the parse.
        mock.enqueue(MockResponse().setBody(indexJson(server) { it.addProperty("current_time", "2026-12-17T10:00:00.50000000+0700") }))
        val activity = startApp(mock.url("/api/v1/").toString())
        idleUntil { activity.cityRows().isNotEmpty() }

        val time = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse("2026-12-17T10:00:00+0700")
        // Both sides are formatted in the default locale and zone, so the check holds wherever the
        // test runs.
        assertEquals(SimpleDateFormat("d MMMM',' EE',' HH:mm").format(time), homeTexts(activity)[0])
    }

    @Test
    fun recreatingWhileTheIndexLoadsCancelsTheOldRequestAndLoadsAgain() {
        val index = indexJson(server)
        val arrived = CountDownLatch(1)
        val release = CountDownLatch(1)
        // Only the first request blocks until release; arrived tells the test it is in flight, and
        // every later request is answered at once.
        mock.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                if (arrived.count > 0) {
                    arrived.countDown()
                    release.await()
                }
                return MockResponse().setBody(index)
            }
        }
        // The activity is built directly, with the mock server's URL in this property, so the test
        // holds the controller it later recreates.
        System.setProperty("api.base.url", mock.url("/api/v1/").toString())
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        arrived.await()
        // Recreating while the first request hangs; the new activity's own request loads the list,
        // then release lets the old answer come back.
        controller.recreate()
        idleUntil { controller.get().cityRows().isNotEmpty() }
        release.countDown()
        // The sleep gives the released answer time to arrive and idleUntil { true } runs what it
        // posted; the list must still be the visible mode.
        Thread.sleep(500)
        idleUntil { true }

        assertEquals(View.VISIBLE, controller.get().findViewById<View>(R.id.home_mode_list).visibility)
    }

    @Test
    fun settingsHideTheTimeAndTheLocationRows() {
        mock.enqueue(MockResponse().setBody(indexJson(server) {
            it.getAsJsonObject("settings").addProperty("show_time", false)
            it.getAsJsonObject("settings").addProperty("show_geolocation", false)
        }))
        val activity = startApp(mock.url("/api/v1/").toString())
        idleUntil { activity.cityRows().isNotEmpty() }

        // With both flags false the time and location rows are gone, so the legend's header comes
        // first.
        assertEquals("Превышение ПДК", homeTexts(activity)[0])
    }

    @Test
    fun serverErrorShowsItsTextAndRetryLoadsAgain() {
        mock.enqueue(MockResponse().setResponseCode(500))
        mock.enqueue(MockResponse().setBody(indexJson(server)))
        val activity = startApp(mock.url("/api/v1/").toString())

        assertEquals("Ошибка сервера. Попробуйте позже.", failureText(activity))
        activity.findViewById<Button>(R.id.failure_retry_btn).performClick()
        idleUntil { activity.cityRows().isNotEmpty() }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.home_mode_list).visibility)
        // Two requests: the failed one and the one made by retry.
        assertEquals(2, mock.requestCount)
    }

    @Test
    fun noConnectionShowsTheNoInternetText() {
        // Starting and then shutting down gives a URL with nothing listening, which the app
        // reports as no connection.
        mock.start()
        val url = mock.url("/api/v1/").toString()
        mock.shutdown()

        assertEquals("Нет подключения к интернету.", failureText(startApp(url)))
    }

    @Test
    fun pullToRefreshLoadsTheIndexAgain() {
        mock.enqueue(MockResponse().setBody(indexJson(server)))
        // The second answer renames the first city, so seeing the new name shows the refresh has
        // been drawn.
        mock.enqueue(MockResponse().setBody(indexJson(server) {
            it.getAsJsonArray("cities")[0].asJsonObject.addProperty("name", "Дудинка")
        }))
        val activity = startApp(mock.url("/api/v1/").toString())
        idleUntil { activity.cityRows().isNotEmpty() }

        (activity.currentFragment() as HomeFragment).onRefresh()
        idleUntil { cityNames(activity).firstOrNull() == "Дудинка" }
        assertEquals(2, mock.requestCount)
    }

    @Test
    fun starSetsThenClearsTheFavouriteAndReordersTheList() {
        val activity = startLoaded(server)

        // Row 2 is the third city, id 3; starring it puts it first with the filled icon, and
        // unstarring restores index order with the outline icon.
        activity.cityRows()[2].cityStarBtn.performClick()
        assertEquals(3, SharedPrefsHelper.getFavoriteCityId(activity))
        assertEquals(listOf("Ачинск", "Норильск", "Красноярск"), cityNames(activity))
        assertEquals(R.drawable.grade, shadowOf(activity.cityRows()[0].cityStarBtn.background).createdFromResId)

        activity.cityRows()[0].cityStarBtn.performClick()
        assertNull(SharedPrefsHelper.getFavoriteCityId(activity))
        assertEquals(listOf("Норильск", "Красноярск", "Ачинск"), cityNames(activity))
        assertEquals(R.drawable.grade_outline, shadowOf(activity.cityRows()[0].cityStarBtn.background).createdFromResId)
    }

    @Test
    fun settingsCityDialogSetsTheFavourite() {
        val activity = startLoaded(server)
        activity.openFromDrawer(R.id.nav_settings)
        assertEquals("Настройки", activity.supportActionBar!!.title.toString())

        (activity.currentFragment().requireView() as RecyclerView).row(0).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Item 1 of the city dialog is the second city, id 2, confirmed by a toast with its name.
        dialog.listView.performItemClick(null, 1, 1)

        assertEquals(2, SharedPrefsHelper.getFavoriteCityId(activity))
        assertEquals("Город Красноярск выбран избранным", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun grantedLocationNamesTheNearestCity() {
        val app = RuntimeEnvironment.getApplication()
        // Coarse permission plus a last known network fix at 56.3, 90.4; the home location row,
        // second after the time, must name the nearest city.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        val location = Location(LocationManager.NETWORK_PROVIDER)
        location.latitude = 56.3
        location.longitude = 90.4
        val locationManager = shadowOf(app.getSystemService(LocationManager::class.java))
        locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        locationManager.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location)

        val activity = startLoaded(server)
        assertEquals("Ачинск", homeTexts(activity)[1])
    }
}
