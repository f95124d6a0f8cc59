/*
 * Checks the home screen's map mode and the separate map screen in Robolectric with native
 * graphics, so marker icons are drawn bitmaps whose pixels can be read. The helpers fetch a
 * GoogleMap from a map fragment inside the current fragment and pick items from popup menus.
 * Marker colours are compared with the PDK colour resources.
 */
package ru.galmerex.galmerex

import android.view.View
import android.widget.ListView
import android.widget.TextView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import java.text.SimpleDateFormat
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import ru.galmerex.galmerex.stubs.ApiServer

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MapTest {
    private val server = ApiServer()

    @After
    fun stop() = server.close()

    private fun MainActivity.map(mapId: Int): GoogleMap {
        // getMapAsync must deliver the map before it returns; if the callback has not run, map!!
        // throws.
        var map: GoogleMap? = null
        (currentFragment().childFragmentManager.findFragmentById(mapId) as SupportMapFragment).getMapAsync { map = it }
        return map!!
    }

    /** The marker's background: the left edge of its icon, clear of the text. */
    private fun Marker.color() = options.icon!!.bitmap.getPixel(3, 25)

    /** Picks the item at the position in the popup menu that the view opens. */
    private fun pick(anchor: View, position: Int) {
        anchor.performClick()
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
        // The popup must hold exactly one ListView; the click goes by position, and idling lets
        // the chosen item's effects run.
        popup.contentView.views().filterIsInstance<ListView>().single().performItemClick(null, position, 0)
        idleUntil { true }
    }

    @Test
    fun mapModeDrawsPollutantMarkersAndMovesToThePickedCity() {
        val activity = startLoaded(server)
        activity.findViewById<View>(R.id.home_bottom_button_map).performClick()
        idleUntil { true }

        val mapMode = activity.findViewById<View>(R.id.home_mode_map)
        assertEquals(View.VISIBLE, mapMode.visibility)
        val texts = mapMode.texts()
        assertEquals(listOf("Средние значения по веществу", "За последние сутки"), texts.take(2))
        val format = SimpleDateFormat("dd.MM.yyyy HH:mm")
        val start = format.parse(texts[2].removePrefix("c "))!!
        val end = format.parse(texts[3].removePrefix("по "))!!
        // Start and end, parsed after their prefixes, must lie exactly 24 hours apart.
        assertEquals(24 * 3_600_000L, end.time - start.time)
        assertEquals(listOf("Норильск", "Диоксид азота"), texts.subList(4, 6))
        assertEquals(listOf("до 1 ПДК", "выше 1 ПДК", "нет данных"), texts.takeLast(3))

        val map = activity.map(R.id.home_map_mode_map)
        // Four markers for the default pollutant: two pdk1, one pdk4 and one without data in pdk0.
        assertEquals(
            listOf(R.color.pdk1, R.color.pdk1, R.color.pdk4, R.color.pdk0).map(::color),
            map.markers.map { it.color() }
        )

        // The second pollutant leaves one marker; choosing the second city then moves the camera
        // to it at zoom 10 and brings the marker count back to 4.
        pick(activity.findViewById(R.id.home_map_mode_pollutantbtn), 1)
        assertEquals("Диоксид серы", activity.findViewById<TextView>(R.id.home_map_mode_pollutantbtn).text.toString())
        assertEquals(listOf(LatLng(69.345, 88.19)), map.markers.map { it.options.position })
        assertEquals(color(R.color.pdk4), map.markers.single().color())

        pick(activity.findViewById(R.id.home_map_mode_citybtn), 1)
        assertEquals(LatLng(56.011, 92.852), map.camera!!.target)
        assertEquals(10f, map.camera!!.zoom)
        assertEquals(4, map.markers.size)
    }

    @Test
    fun mapScreenShowsEveryPostAndAMarkerOpensItsHistory() {
        val activity = startLoaded(server)
        activity.findViewById<View>(R.id.toolbarMap).performClick()
        idleUntil { true }
        assertEquals("Карта", activity.supportActionBar!!.title.toString())

        val map = activity.map(R.id.locationMap)
        // The map screen opened from home shows a marker per post, tagged in this order; the
        // third, tag 21, opens a history titled with its street.
        assertEquals(listOf(11, 12, 21, 22, 31), map.markers.map { it.tag })
        map.click(map.markers[2])
        idleUntil { true }
        assertEquals("ул. Кутузова", activity.supportActionBar!!.title.toString())
    }

    @Test
    fun mapFromACityShowsItsPosts() {
        val activity = startLoaded(server)
        activity.openCity("Красноярск")
        activity.findViewById<View>(R.id.toolbarMap).performClick()
        idleUntil { true }

        // Opened after choosing a city, the map shows only that city's two markers.
        assertEquals(listOf(21, 22), activity.map(R.id.locationMap).markers.map { it.tag })
    }
}
