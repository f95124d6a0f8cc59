package ru.galmerex.galmerex

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import ru.galmerex.galmerex.stubs.ApiServer

/**
 * The app's start (README): the stand-in API on a free local port, MainActivity in Robolectric
 * until home has loaded; prints what the screen shows and writes target/home.png. Its name keeps
 * it out of the default test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    @Test
    fun start() {
        ApiServer().use { server ->
            val activity = startApp(server)
            val list = activity.findViewById<ViewGroup>(R.id.home_linear_layout)
            idleUntil { list.childCount > 0 || activity.findViewById<View>(R.id.home_mode_failed).visibility == View.VISIBLE }
            println("Toolbar: " + activity.findViewById<Toolbar>(R.id.toolbar).title)
            activity.findViewById<View>(R.id.home_mode_list).texts().forEach { println("  $it") }
            activity.findViewById<View>(R.id.home_mode_failed).texts().forEach { println("  $it") }

            val root = activity.window.decorView.rootView
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            File("target/home.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: target/home.png")
        }
    }
}
