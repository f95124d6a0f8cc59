package ru.galmerex.galmerex

import android.webkit.WebView
import androidx.recyclerview.widget.RecyclerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.galmerex.galmerex.stubs.ApiServer

@RunWith(RobolectricTestRunner::class)
class PagesTest {
    private val server = ApiServer()

    @After
    fun stop() = server.close()

    /**
     * Reads the HTML last passed to loadDataWithBaseURL on the shown fragment's root view. That
     * view must itself be the WebView, and the call throws if nothing was loaded that way.
     */
    private fun MainActivity.webData() = shadowOf(currentFragment().requireView() as WebView).lastLoadDataWithBaseURL.data

    @Test
    fun infoListsThePagesAndATapOpensOne() {
        val activity = startLoaded(server)
        activity.openFromDrawer(R.id.nav_info)
        assertEquals("Полезно знать", activity.supportActionBar!!.title.toString())

        val list = activity.currentFragment().requireView() as RecyclerView
        // Expects exactly one shown text from each of the first two rows. row lays the list out
        // first so that their view holders exist.
        assertEquals(listOf("О мониторинге", "Что такое ПДК"), (0..1).flatMap { list.row(it).texts() })
        list.row(1).performClick()
        // Runs the main looper once so that the navigation started by the click completes before
        // the title and HTML are read.
        idleUntil { true }
        assertEquals("Что такое ПДК", activity.supportActionBar!!.title.toString())
        assertEquals("<p>ПДК — предельно допустимая концентрация вещества, 100% нормы.</p>", activity.webData())
    }

    @Test
    fun aboutShowsTheApiText() {
        val activity = startLoaded(server)
        activity.openFromDrawer(R.id.nav_about)

        assertEquals("О приложении", activity.supportActionBar!!.title.toString())
        assertEquals("<h3>Мониторинг воздуха</h3><p>Данные постов наблюдения.</p>", activity.webData())
    }
}
