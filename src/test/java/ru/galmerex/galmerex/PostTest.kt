package ru.galmerex.galmerex

import android.view.View
import android.widget.TextView
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import ru.galmerex.galmerex.ui.components.PostListItemView

@RunWith(RobolectricTestRunner::class)
class PostTest : ServersTest() {
    /**
     * Gives the weather texts in a fixed order (temperature, pressure, humidity, wind), which the
     * expected lists below follow.
     */
    private fun meteo(row: View) = listOf(R.id.post_temperature, R.id.post_pressure, R.id.post_humidity, R.id.post_wind)
        .map { row.findViewById<TextView>(it).text.toString() }

    @Test
    fun cityListsItsPostsWithRoundedColouredPdkAndWeather() {
        val activity = startLoaded(server)
        val list = activity.openCity("Норильск")
        assertEquals("Норильск", activity.supportActionBar!!.title.toString())

        val first = list.row(0) as PostListItemView
        assertEquals("ул. Комсомольская", first.postName.text.toString())
        assertEquals("3.46 ПДК м.р.", first.postPdk.text.toString())
        assertEquals(color(R.color.pdk2), first.postPdk.currentTextColor)
        assertEquals(listOf("-22°C", "748 мм.рт.ст", "78%", "4 м/с, Ю"), meteo(first))
        // Only the second row's wind is checked; it has no wind reading, so it shows the no-data
        // text.
        assertEquals("нет данных", meteo(list.row(1))[3])
    }

    @Test
    fun postWithoutPdkIsUnderMaintenance() {
        val row = startLoaded(server).openCity("Красноярск").row(1) as PostListItemView

        assertEquals("Пост на обслуживании", row.postSubtitle.text.toString())
        assertEquals(View.GONE, row.postPdk.visibility)
        assertEquals(View.GONE, row.findViewById<View>(R.id.post_meteo).visibility)
    }

    @Test
    fun infoButtonNamesTheDateThePostAndThePollutant() {
        val row = startLoaded(server).openCity("Норильск").row(0) as PostListItemView
        row.pdkInfoBtn.performClick()

        val message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()
        // Only the start and the end of the message are checked, and the whole message is passed
        // as the failure text.
        assertTrue(message, message.startsWith("12/16/26"))
        assertTrue(message, message.endsWith("на посту «ул. Комсомольская» наибольшее превышение ПДК по веществу Диоксид серы."))
    }

    @Test
    fun infoForAPostWithoutACaptureTimeShowsNoDialog() {
        mock.enqueue(MockResponse().setBody(indexJson(server) {
            it.getAsJsonArray("cities")[0].asJsonObject.getAsJsonArray("observatories")[0].asJsonObject
                .getAsJsonObject("highest_pollution").remove("captured_at")
        }))
        // Points the app at MockWebServer, so the edited index is what loads. The test assumes the
        // first city is Норильск and its first observatory is the row opened below.
        val activity = startApp(mock.url("/api/v1/").toString())
        idleUntil { activity.cityRows().isNotEmpty() }
        (activity.openCity("Норильск").row(0) as PostListItemView).pdkInfoBtn.performClick()

        // Robolectric resets its dialog record between tests, so any dialog found here would have
        // come from this click.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }
}
