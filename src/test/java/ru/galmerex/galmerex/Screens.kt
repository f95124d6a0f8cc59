package ru.galmerex.galmerex

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import ru.galmerex.galmerex.Api.ApiCache
import ru.galmerex.galmerex.stubs.ApiServer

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
