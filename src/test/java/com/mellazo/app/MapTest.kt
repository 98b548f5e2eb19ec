package com.mellazo.app

import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.test.core.app.ActivityScenario
import com.mellazo.app.radio.SimulatedRadio
import com.mellazo.app.radio.Station
import com.mellazo.app.ui.App
import com.mellazo.app.ui.HomeTab
import com.mellazo.app.ui.Start
import com.mellazo.app.ui.Tiles
import com.mellazo.app.ui.theme.Look
import com.mellazo.app.ui.theme.WeechatTheme
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.Hub
import stubs.TileServer
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.tan

/** The Map tab with the hub and tile stand-ins, and the path plans. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class MapTest {
    companion object {
        private val now = System.currentTimeMillis() / 1_000
        private lateinit var hub: Hub
        private lateinit var tiles: TileServer
        private var fresh = false

        @BeforeClass @JvmStatic fun up() {
            hub = Hub(listOf(
                Hub.Node("XX9PAR", "JN18eu", 48.85, 2.35, "internet", now - 600),
                Hub.Node("XX9MAD", "IN80do", null, null, "radio-plus", now - 3_600),
                // Older than the two days the app asks for.
                Hub.Node("XX9OLD", "IO91wm", 51.5, -0.1, "internet", now - 3 * 86_400),
            ))
            tiles = TileServer()
            System.setProperty("mellazo.hub", hub.url)
            System.setProperty("mellazo.tiles", tiles.url)
        }

        @AfterClass @JvmStatic fun down() {
            hub.close(); tiles.close()
        }
    }

    @Before fun freshStation() {
        // As at a process start: the live radio is made anew, and its first pass reads the hub.
        if (!fresh) Station::class.java.getDeclaredField("live").apply { isAccessible = true }.set(Station, null)
        fresh = true
    }

    /** Runs the main looper and lays the screen out (no frames are drawn here), as compose ui-test does. */
    private fun settle(root: ViewRootForTest) { TestUi.idle(); root.measureAndLayoutForTest() }

    private fun waitFor(root: ViewRootForTest, ms: Long = 20_000, what: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            settle(root)
            if (what()) return true
            Thread.sleep(50)
        }
        return false
    }

    /** Clicks the clickable node whose merged text is exactly [label]. */
    private fun tap(root: ViewRootForTest, label: String) {
        TestUi.nodes(root).first { TestUi.text(it).trim() == label && it.config.getOrNull(SemanticsActions.OnClick) != null }
            .config[SemanticsActions.OnClick].action!!.invoke()
        settle(root)
    }

    private fun click(root: ViewRootForTest, label: String) { TestUi.click(root, label); settle(root) }

    private fun search(root: ViewRootForTest, value: String) {
        TestUi.nodes(root).first { it.config.getOrNull(SemanticsActions.SetText) != null }
            .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        settle(root)
    }

    /** The tile of [lat]/[lon] at zoom [z], as the map names it. */
    private fun tileOf(lat: Double, lon: Double, z: Int): String {
        val n = 1 shl z; val r = lat * PI / 180
        return "/$z/${floor((lon + 180) / 360 * n).toInt()}/${floor((1 - ln(tan(r) + 1 / cos(r)) / PI) / 2 * n).toInt()}@2x"
    }

    private fun tileLoaded(part: String) = Tiles.cache.keys.any { it.startsWith(tiles.url) && part in it }

    /** MainActivity on the Map tab, once the hub's stations are on it. */
    private fun onMap(body: (ViewRootForTest) -> Unit) {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.onActivity { activity ->
                val root = TestUi.composeRoot(activity.window.decorView)!!
                tap(root, "Map")
                assertTrue(TestUi.texts(root), waitFor(root) { TestUi.find(root, "on the network map") != null && TestUi.find(root, "XX9PAR") != null })
                body(root)
            }
        }
    }

    // Native graphics measure text as a phone does, which the label's line count needs.
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun mapShowsYouTheHubsStationsAndTiles() = onMap { root ->
        val shown = TestUi.texts(root)
        val me = Station.radio.status
        assertTrue(shown, shown.contains("${me.call} · ${me.grid}"))
        assertTrue(shown, shown.contains("XX9MAD"))
        assertFalse(shown, shown.contains("XX9OLD"))
        val you = Station.radio.stations.first()
        assertTrue(Tiles.cache.keys.toList().toString(), waitFor(root) { tileLoaded(tileOf(you.lat, you.lon, 8)) })
        click(root, "Zoom in")
        assertTrue(Tiles.cache.keys.toList().toString(), waitFor(root) { tileLoaded("/9/") })
        // On the Radio tab the long Network map value wraps beside its label, which keeps one line.
        tap(root, "Radio")
        assertTrue(waitFor(root) { TestUi.find(root, "XX9PAR") != null })
        val label = TestUi.nodes(root).first { TestUi.text(it).trim() == "Network map" }
        val layout = mutableListOf<TextLayoutResult>()
        label.config[SemanticsActions.GetTextLayoutResult].action!!.invoke(layout)
        assertEquals(1, layout.single().lineCount)
    }

    @Test
    fun searchAndModeChipsNarrowTheList() = onMap { root ->
        search(root, "jn18")
        assertTrue(TestUi.find(root, "XX9PAR") != null)
        assertNull(TestUi.find(root, "XX9MAD"))
        search(root, "")
        tap(root, "radio-plus")
        assertNull(TestUi.find(root, "XX9PAR"))
        assertTrue(TestUi.find(root, "XX9MAD") != null)
        tap(root, "internet")
        assertTrue(TestUi.find(root, "XX9PAR") != null)
        // A second tap lets the mode go again.
        tap(root, "internet")
        assertNull(TestUi.find(root, "XX9PAR"))
    }

    @Test
    fun aStationRowCentresTheMapAndOpensItsChat() = onMap { root ->
        click(root, "XX9PAR")
        assertTrue(Tiles.cache.keys.toList().toString(), waitFor(root) { tileLoaded(tileOf(48.85, 2.35, 8)) })
        click(root, "Message")
        val shown = TestUi.texts(root)
        assertTrue(shown, shown.contains("XX9PAR"))
        assertFalse(shown, shown.contains("Stations"))
    }

    @Test
    fun planAPathTunesTheRadioToTheChosenBand() {
        val radio = SimulatedRadio()
        val root = TestUi.show { WeechatTheme(Look.Material) { App(radio, Start(tab = HomeTab.Map)) } }
        click(root, "Plan a path")
        tap(root, "2 m")
        click(root, "Tune radio")
        assertEquals("145.500" to "vhf-fm", radio.status.freq to radio.status.preset)
        // Below 30 MHz the chip hands over to the HF plan, whose footer tunes that band.
        tap(root, "80 m")
        assertTrue(TestUi.texts(root), TestUi.find(root, "HF sky path") != null)
        click(root, "Tune radio")
        assertEquals(Triple("3.570", "USB", "hf-poor"), Triple(radio.status.freq, radio.status.emission, radio.status.preset))
    }
}
