package com.mellazo.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.test.core.app.ActivityScenario
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import stubs.Hub
import stubs.ReleaseFeed
import stubs.TileServer

/**
 * Starts the app as a user would, with Robolectric as its host and the station stand-in loaded:
 * launches MainActivity, prints the texts on its first screen and writes a screenshot. The hub, tile
 * and release stand-ins serve it on this machine.
 * Run by the README's start command (`-Dtest=StartApp`); not part of the test suite.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartApp {
    @Test
    fun start() { Hub(emptyList()).use { hub -> TileServer().use { tiles -> ReleaseFeed(emptyList()).use { feed ->
        System.setProperty("mellazo.hub", hub.url)
        System.setProperty("mellazo.tiles", tiles.url)
        System.setProperty("mellazo.releases", feed.url)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.onActivity { activity ->
                TestUi.idle(2_000)
                val view = activity.window.decorView
                println("== On screen:\n" + TestUi.texts(TestUi.composeRoot(view)!!))
                val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(shot))
                val file = File(System.getProperty("screenshot", "target/screen.png")).absoluteFile
                file.parentFile.mkdirs()
                file.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("== Screenshot: $file")
            }
        }
    } } } }
}
