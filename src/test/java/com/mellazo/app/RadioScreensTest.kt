package com.mellazo.app

import android.app.Application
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
import org.junit.Before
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

    @Before
    fun freshStation() {
        // Station keeps its live radio for the whole process: each test starts one of its own.
        Station::class.java.getDeclaredField("live").apply { isAccessible = true }.set(null, null)
    }

    /** Lets the station's poller post until [text] shows, or gives up after [ms]. */
    private fun waitFor(root: ViewRootForTest, text: String, ms: Long = 20_000): Boolean {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            TestUi.idle()
            // A page pushed after the first layout is only measured, and its lazy rows made, here.
            root.measureAndLayoutForTest()
            if (TestUi.find(root, text) != null) return true
            Thread.sleep(50)
        }
        return false
    }

    /** MainActivity with the station up: its status has reached the Radio tab. */
    private fun withStation(body: (ViewRootForTest, LiveRadio) -> Unit) {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.onActivity { activity ->
                val root = TestUi.composeRoot(activity.window.decorView)!!
                // A fact that only a status from the station gives.
                assertTrue(TestUi.texts(root), waitFor(root, "Bluetooth channel"))
                body(root, Station.radio as LiveRadio)
            }
        }
    }

    private class ExitAsked : SecurityException()

    /** Clicks [label], whose action ends the process: the exit is refused, and must be asked. */
    @Suppress("DEPRECATION")
    private fun clickToRestart(root: ViewRootForTest, label: String) {
        val before = System.getSecurityManager()
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: Permission) {}
            override fun checkPermission(perm: Permission, context: Any?) {}
            override fun checkExit(status: Int) = throw ExitAsked()
        })
        val thrown = try {
            runCatching { TestUi.click(root, label) }.exceptionOrNull()
        } finally {
            System.setSecurityManager(before)
        }
        assertTrue("exit asked: $thrown", thrown is ExitAsked)
        val restart = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity
        assertEquals(MainActivity::class.java.name, restart.component?.className)
        assertTrue(restart.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
    }

    @Test
    fun radioTabShowsTheStationsHeadlineAndFacts() = withStation { root, live ->
        val shown = TestUi.texts(root)
        assertTrue(shown, shown.contains(live.headline.first))
        assertTrue(shown, shown.contains(live.status.rig))
        live.facts.forEach { (label, _) -> assertTrue(label, shown.contains(label)) }
    }

    @Test
    fun stopStationSavesItAndRestarts() = withStation { root, _ ->
        val app = ApplicationProvider.getApplicationContext<Context>()
        clickToRestart(root, "Stop station")
        assertFalse(app.getSharedPreferences(Station.PREFS, Context.MODE_PRIVATE).getBoolean(Station.STATION_ON, true))
        // The app started again makes its radio with the station off.
        assertEquals("STATION STOPPED", LiveRadio(app, Status()).headline.first)
    }

    @Test
    fun reconnectRestartsAStationThatHasNotReachedTheRadio() = withStation { root, live ->
        // No radio is paired here, so the link never comes up.
        assertFalse(live.status.radioUp)
        clickToRestart(root, "Reconnect")
    }

    @Test
    fun onAirPageListsFramesAndAHeardCallOpensItsChat() = withStation { root, live ->
        // A line to our own call comes back from the stand-in as heard on the air.
        val me = live.status.call
        live.openChannel(me)
        live.send("on the air 42")
        live.openChannel("#bulletin")
        TestUi.click(root, "Station and on-air frames")
        assertTrue(TestUi.texts(root), waitFor(root, "on the air 42"))
        assertTrue(TestUi.texts(root), waitFor(root, "${live.heardAll.size} heard") && live.heardAll.isNotEmpty())
        TestUi.click(root, me)
        assertEquals(me, live.channel)
    }

    @Test
    fun stationScreenListsTheSimulatedFrames() {
        val radio = SimulatedRadio()
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { WeechatTheme(Look.Material) { App(radio) } }
        TestUi.idle()
        val root = TestUi.composeRoot(activity.window.decorView)!!
        TestUi.click(root, "Station and on-air frames")
        assertTrue(radio.frames.isNotEmpty())
        radio.frames.forEach { assertTrue(TestUi.texts(root), waitFor(root, it.route) && waitFor(root, it.text)) }
    }
}
