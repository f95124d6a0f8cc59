package ru.galmerex.galmerex

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.children
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.android.material.navigation.NavigationView
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.galmerex.galmerex.Api.ApiCache
import ru.galmerex.galmerex.stubs.ApiServer
import ru.galmerex.galmerex.ui.components.CityListItemView

/** The stand-in API and a MockWebServer for a test's own answers, both stopped after each test. */
abstract class ServersTest {
    protected val server = ApiServer()
    protected val mock = MockWebServer()

    @After
    fun stop() {
        server.close()
        mock.shutdown()
    }
}

/** Starts the app against the stand-in API (or the given base URL) and runs its main looper. */
fun startApp(baseUrl: String): MainActivity {
    System.setProperty("api.base.url", baseUrl)
    ApiCache.cities.clear()
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

fun startApp(server: ApiServer) = startApp(server.baseUrl)

/** Runs the main looper until the condition holds, letting the network threads answer. */
fun idleUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}

/** The texts of the shown text views under the view, depth first. */
fun View.texts(): List<String> = when {
    visibility != View.VISIBLE -> listOf()
    this is TextView -> listOf(text.toString())
    this is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
    else -> listOf()
}

/** The fragment that the navigation host shows. */
fun MainActivity.currentFragment(): Fragment =
    supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager.primaryNavigationFragment!!

/** Picks a drawer item, as a tap on it does. */
fun MainActivity.openFromDrawer(itemId: Int) {
    findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(itemId, 0)
    idleUntil { true }
}

/** The city rows of the home list. */
fun MainActivity.cityRows(): List<CityListItemView> =
    findViewById<ViewGroup>(R.id.home_linear_layout).children.filterIsInstance<CityListItemView>().toList()

/** Starts the app and waits for home's city rows. */
fun startLoaded(server: ApiServer): MainActivity {
    val activity = startApp(server)
    idleUntil { activity.cityRows().isNotEmpty() }
    return activity
}

/** The stand-in's index, changed by the given edit, for MockWebServer to serve. */
fun indexJson(server: ApiServer, edit: (JsonObject) -> Unit = {}): String =
    JsonParser.parseString(fetch(server, "index")).asJsonObject.also(edit).toString()

/** The stand-in's answer to the path. */
fun fetch(server: ApiServer, path: String): String =
    OkHttpClient().newCall(Request.Builder().url(server.baseUrl + path).build()).execute().body()!!.string()

/** The shown views under the view, depth first. */
fun View.views(): List<View> = when {
    visibility != View.VISIBLE -> listOf()
    this is ViewGroup -> listOf(this) + (0 until childCount).flatMap { getChildAt(it).views() }
    else -> listOf(this)
}

/** Opens a city's posts from home and gives their list. */
fun MainActivity.openCity(name: String): RecyclerView {
    cityRows().first { it.cityName.text == name }.performClick()
    idleUntil { true }
    return currentFragment().requireView() as RecyclerView
}

fun color(id: Int) = RuntimeEnvironment.getApplication().getColor(id)

/** Lays the list out so that its rows exist, and gives the row at the position. */
fun RecyclerView.row(position: Int): View {
    measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
    layout(0, 0, 480, 2000)
    return findViewHolderForAdapterPosition(position)!!.itemView
}
