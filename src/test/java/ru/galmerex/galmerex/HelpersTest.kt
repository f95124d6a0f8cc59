/*
 * Checks the helper objects and the post row's formatting in Robolectric against the app context:
 * PDK colour bands, wind direction sectors, the stored favourite city, API string overrides and
 * rounding in PostListItemView.
 */
package ru.galmerex.galmerex

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.galmerex.galmerex.Api.ApiCache
import ru.galmerex.galmerex.Api.HighestPollution
import ru.galmerex.galmerex.Api.Meteo
import ru.galmerex.galmerex.Api.Post
import ru.galmerex.galmerex.helpers.PdkColorHelper
import ru.galmerex.galmerex.helpers.SharedPrefsHelper
import ru.galmerex.galmerex.helpers.StringsHelper
import ru.galmerex.galmerex.helpers.WindDirectionToText
import ru.galmerex.galmerex.ui.components.PostListItemView

@RunWith(RobolectricTestRunner::class)
class HelpersTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun pdkBandsIncludeTheirUpperBounds() {
        // Bands end inclusively: 1.0 is pdk1, 1.01 and 5.0 are pdk2, 10.0 is pdk3, 10.01 is pdk4,
        // and null gets pdk0.
        assertEquals(
            listOf(R.color.pdk0, R.color.pdk1, R.color.pdk2, R.color.pdk2, R.color.pdk3, R.color.pdk4).map(::color),
            listOf(null, 1.0, 1.01, 5.0, 10.0, 10.01).map { PdkColorHelper.getColorForPdk(it, context) }
        )
        // The Ss variant has one step: up to 1.0 is pdk1, anything above goes straight to pdk4.
        assertEquals(
            listOf(R.color.pdk0, R.color.pdk1, R.color.pdk4).map(::color),
            listOf(null, 1.0, 1.01).map { PdkColorHelper.getColorForPdkSs(it, context) }
        )
    }

    @Test
    fun windSectorsAreCentredOnTheCompassPoints() {
        // Sectors are centred on the compass points with each upper edge kept in the lower sector:
        // 22.5 is still north, 22.6 north-east, 202.5 south, 337.5 north-west, 337.6 north again.
        assertEquals(
            listOf("С", "СВ", "В", "Ю", "СЗ", "С"),
            listOf(22.5, 22.6, 90.0, 202.5, 337.5, 337.6).map { WindDirectionToText.convert(it, context) }
        )
    }

    @Test
    fun favouriteIsStoredAndCleared() {
        assertNull(SharedPrefsHelper.getFavoriteCityId(context))
        SharedPrefsHelper.setFavoriteCityId(context, 2)
        assertEquals(2, SharedPrefsHelper.getFavoriteCityId(context))
        assertTrue(SharedPrefsHelper.isCityFavorite(context, 2))
        assertFalse(SharedPrefsHelper.isCityFavorite(context, 3))
        SharedPrefsHelper.setFavoriteCityId(context, null)
        assertNull(SharedPrefsHelper.getFavoriteCityId(context))
    }

    @Test
    fun apiStringsOverrideBundledOnesWithTheirLineBreaks() {
        // The API value holds a backslash and n as two characters; getString must turn them into a
        // real line break, and a key missing from ApiCache.strings falls back to the bundled
        // resource.
        ApiCache.strings = mapOf("menu_home" to "Дом\\nи сад")

        assertEquals("Дом\nи сад", StringsHelper.getString("menu_home", context, R.string.menu_home))
        assertEquals("Настройки", StringsHelper.getString("menu_settings", context, R.string.menu_settings))
    }

    @Test
    fun postRowRoundsThePdkHalfUpAndTheWeatherHalfEven() {
        val row = PostListItemView(context)
        // PDK 1.005 must show as 1.01 though the double lies a little below 1.005, so rounding has
        // to go half up on its decimal form; temperature 2.5 shows as 2°C, half even.
        row.setViewModel(
            Post(1, "Пост", null, 0.0, 0.0, Meteo(2.5, null, null, null, 90.0),
                HighestPollution("NO2", 1.005, "2026-12-16T10:00:00"), null)
        )

        assertEquals("1.01 ПДК м.р.", row.postPdk.text.toString())
        assertEquals("2°C", row.findViewById<android.widget.TextView>(R.id.post_temperature).text.toString())
        assertEquals("нет данных", row.findViewById<android.widget.TextView>(R.id.post_wind).text.toString())
    }
}
