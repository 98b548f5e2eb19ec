package com.mellazo.app

import android.content.Context
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.platform.ViewRootForTest
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.mellazo.app.radio.LiveRadio
import com.mellazo.app.radio.SimulatedRadio
import com.mellazo.app.radio.Station
import com.mellazo.app.radio.Status
import com.mellazo.app.ui.App
import com.mellazo.app.ui.theme.Look
import com.mellazo.app.ui.theme.WeechatTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.security.Permission

/** The Radio tab, the on-air page and the station screen. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class RadioScreensTest {

    /** Lets the station's poller post until [text] shows, or gives up after [ms]. */
    private fun waitFor(root: ViewRootForTest, text: String, ms: Long = 20_000): Boolean {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            TestUi.idle()
            if (TestUi.find(root, text) != null) return true
            Thread.sleep(50)
        }
        return false
    }

    /** MainActivity with the station up: its status has reached the Radio tab. */
    private fun withStation(body: (MainActivity, ViewRootForTest, LiveRadio) -> Unit) {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.onActivity { activity ->
                val root = TestUi.composeRoot(activity.window.decorView)!!
                // A fact that only a status from the station gives.
                assertTrue(TestUi.texts(root), waitFor(root, "Bluetooth channel"))
                body(activity, root, Station.radio as LiveRadio)
            }
        }
    }

    private class ExitAsked : SecurityException()

    @Test
    fun radioTabShowsTheStationsHeadlineAndFacts() = withStation { _, root, live ->
        TestUi.idle()
        val shown = TestUi.texts(root)
        assertTrue(shown, shown.contains(live.headline.first))
        assertTrue(shown, shown.contains(live.status.rig))
        live.facts.forEach { (label, _) -> assertTrue(label, shown.contains(label)) }
    }

    @Test
    fun stopStationSavesItAndRestarts() = withStation { _, root, _ ->
        val app = ApplicationProvider.getApplicationContext<Context>()
        val before = System.getSecurityManager()
        // Station.restartApp ends the process; here the exit is refused and seen.
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: Permission) {}
            override fun checkPermission(perm: Permission, context: Any?) {}
            override fun checkExit(status: Int) = throw ExitAsked()
        })
        val thrown = try {
            runCatching { TestUi.click(root, "Stop station") }.exceptionOrNull()
        } finally {
            System.setSecurityManager(before)
        }
        assertTrue("exit asked: $thrown", thrown is ExitAsked)
        assertFalse(app.getSharedPreferences(Station.PREFS, Context.MODE_PRIVATE).getBoolean(Station.STATION_ON, true))
        val restart = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity
        assertEquals(MainActivity::class.java.name, restart.component?.className)
        assertTrue(restart.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        // The app started again makes its radio with the station off.
        assertEquals("STATION STOPPED", LiveRadio(app, Status()).headline.first)
    }

    @Test
    fun onAirPageListsTheFramesOfASentLine() = withStation { _, root, live ->
        live.send("on the air 42")
        TestUi.click(root, "Station and on-air frames")
        assertTrue(TestUi.texts(root), waitFor(root, "on the air 42"))
    }

    @Test
    fun stationScreenListsTheSimulatedFrames() {
        val radio = SimulatedRadio()
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { WeechatTheme(Look.Material) { App(radio) } }
        TestUi.idle()
        val root = TestUi.composeRoot(activity.window.decorView)!!
        TestUi.click(root, "Station and on-air frames")
        println("DBG size ${activity.window.decorView.width}x${activity.window.decorView.height} ${(root as android.view.View).width}x${(root as android.view.View).height}")
        TestUi.idle(1000)
        println("DBG after: " + TestUi.texts(root).replace("\n", " | "))
        println("DBG unmerged: " + root.semanticsOwner.getAllSemanticsNodes(mergingEnabled = false).joinToString(" | ") { TestUi.text(it) + "@" + it.boundsInRoot })
        val shown = TestUi.texts(root)
        assertTrue(radio.frames.isNotEmpty())
        radio.frames.forEach {
            assertTrue(shown, shown.contains(it.route))
            assertTrue(shown, shown.contains(it.text))
        }
    }
}
