/*
 * Drives the post history screen in Robolectric: opening a post from a city, one chart per
 * element, period changes through the dialog, the empty and error states, retry, and dropping a
 * late answer for an earlier period. Most tests use the shared stub server; two route requests
 * through the mock server with a Dispatcher so history calls fail or are delayed. The private
 * extensions gather the views under diagram_layout and read bar and label data from each element's
 * chart.
 */
package ru.galmerex.galmerex

import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import ru.galmerex.galmerex.Api.HistoryElement
import ru.galmerex.galmerex.Api.HistoryLogItem
import ru.galmerex.galmerex.ui.components.ElementHistoryListItemView

@RunWith(RobolectricTestRunner::class)
class DiagramTest : ServersTest() {
    /**
     * Every view under diagram_layout as views() returns them; the other helpers filter this.
     */
    private fun MainActivity.diagram() = findViewById<View>(R.id.diagram_layout).views()

    private fun MainActivity.charts() = diagram().filterIsInstance<ElementHistoryListItemView>()

    /**
     * first throws if no button has exactly this text.
     */
    private fun MainActivity.button(text: String) = diagram().filterIsInstance<Button>().first { it.text == text }

    private fun ElementHistoryListItemView.labels() = elementChart.xLabels().map { it.second }

    /**
     * Counts the entries of the first bar data set; chartData and barData must be set or the !!
     * throws.
     */
    private fun ElementHistoryListItemView.bars() = elementChart.chartData!!.barData!!.dataSets[0].entries.size

    private fun MainActivity.openPost(city: String, row: Int) {
        openCity(city).row(row).performClick()
        // Waits for any end state: a chart, or a non-empty plain text such as the empty or error
        // message, so one helper serves all three cases.
        idleUntil { diagram().any { it is ElementHistoryListItemView || it is TextView && it.text.isNotEmpty() && it !is Button } }
    }

    @Test
    fun postHistoryDrawsAChartPerElementAndThePeriodDialogReloads() {
        val activity = startLoaded(server)
        activity.openPost("Норильск", 0)
        assertEquals("ул. Комсомольская", activity.supportActionBar!!.title.toString())

        var charts = activity.charts()
        assertEquals(listOf("Диоксид серы", "Температура"), charts.map { it.elementTitle.text.toString() })
        assertEquals(3, charts[0].bars())
        assertEquals(0.5f, charts[0].elementChart.chartData!!.lineData!!.dataSets[0].entries[0].y)
        assertEquals("Время", charts[0].chartBottomText.text.toString())
        assertTrue(charts[0].labels().toString(), charts[0].labels().all { it.matches(Regex("\\d\\d:\\d\\d")) })

        activity.button("Изменить").performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 2, 2)
        idleUntil { activity.charts().firstOrNull()?.bars() == 6 }
        charts = activity.charts()
        assertTrue(activity.diagram().filterIsInstance<TextView>().any { it.text == "За месяц" })
        assertEquals("Дата", charts[0].chartBottomText.text.toString())
        assertTrue(charts[0].labels().toString(), charts[0].labels().all { it.matches(Regex("\\d\\d\\.\\d\\d")) })
    }

    @Test
    fun emptyHistoryShowsTheNoDataText() {
        val activity = startLoaded(server)
        activity.openPost("Красноярск", 1)

        assertTrue(activity.diagram().filterIsInstance<TextView>().any { it.text == "Нет данных за выбранный период" })
    }

    @Test
    fun failedHistoryShowsTheErrorAndRetryLoadsAgain() {
        val index = indexJson(server)
        // The day-period history for post 11 is fetched from the stub server once, and that same
        // body is served for any history path later.
        val history = fetch(server, "history?postId=11&interval=0")
        var historyAnswers = false
        mock.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = when {
                request.path.contains("index") -> MockResponse().setBody(index)
                // Until the flag is set every history call gets 500, which the screen shows as the
                // server-error text with a retry button.
                historyAnswers -> MockResponse().setBody(history)
                else -> MockResponse().setResponseCode(500)
            }
        }
        val activity = startApp(mock.url("/api/v1/").toString())
        idleUntil { activity.cityRows().isNotEmpty() }
        activity.openPost("Норильск", 0)
        idleUntil { activity.diagram().any { it is Button && it.text == "Повторить" } }

        assertEquals("Ошибка сервера. Попробуйте позже.", activity.findViewById<View>(R.id.diagram_layout).texts()[0])
        historyAnswers = true
        activity.button("Повторить").performClick()
        idleUntil { activity.charts().size == 2 }
    }

    @Test
    fun aLateResultOfAnEarlierPeriodIsDropped() {
        val index = indexJson(server)
        mock.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                if (request.path.contains("index")) MockResponse().setBody(index)
                else MockResponse().setBody(fetch(server, request.path.substringAfter("/api/v1/")))
                    .setBodyDelay(if (request.path.endsWith("interval=1")) 1000L else 0L, TimeUnit.MILLISECONDS)
        }
        val activity = startApp(mock.url("/api/v1/").toString())
        idleUntil { activity.cityRows().isNotEmpty() }
        activity.openPost("Норильск", 0)
        val change = activity.button("Изменить")
        // Picks position 1, the week, then position 2, the month, without waiting between them.
        for (period in 1..2) {
            change.performClick()
            (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, period, period.toLong())
        }
        idleUntil { activity.charts().firstOrNull()?.bars() == 6 }
        // The sleep outlasts the 1000 ms delay so the week answer arrives; idleUntil { true } then
        // runs what it posted, and the month's 6 bars must remain.
        Thread.sleep(1500)
        idleUntil { true }

        assertEquals(6, activity.charts()[0].bars())
    }

    @Test
    fun aLineElementKeepsItsLineBesideThePdkLine() {
        val view = ElementHistoryListItemView(RuntimeEnvironment.getApplication())
        // Built straight from a HistoryElement with no server; its line data must list the
        // element's own data set first and then one labelled ПДК.
        view.setViewModel(HistoryElement(1, "Оксид углерода", 5.0, "мг/м³", listOf(HistoryLogItem("2026-12-17T10:00:00", 2.0))), 0)

        assertEquals(listOf("Оксид углерода", "ПДК"), view.elementChart.chartData!!.lineData!!.dataSets.map { it.label })
    }
}
