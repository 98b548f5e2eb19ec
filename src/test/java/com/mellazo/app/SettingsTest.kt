/*
 * Robolectric tests for MainActivity's Settings screen, first-run setup, licences list, update
 * offer and background listening service. Each test drives Compose through TestUi's semantics
 * helpers. It reads results back from the native station's JSON status, Station.radio.status and
 * shared preferences, and uses until to wait for state that background threads reach. fresh resets
 * process-wide statics before every test so that no test sees another's radio or offer. Most tests
 * call playInstall first so MainActivity skips its release check, while the update tests point the
 * mellazo.releases property at a ReleaseFeed stub.
 */
package com.mellazo.app

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import com.mellazo.app.core.Core
import com.mellazo.app.radio.ListeningService
import com.mellazo.app.radio.LiveRadio
import com.mellazo.app.radio.SimulatedRadio
import com.mellazo.app.radio.Station
import com.mellazo.app.radio.Status
import com.mellazo.app.ui.App
import com.mellazo.app.ui.theme.Look
import com.mellazo.app.ui.theme.WeechatTheme
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import stubs.ReleaseFeed

/** Settings, first setup, licences, the update check and background listening. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class SettingsTest {
    /**
     * Robolectric's application context; the shadows set up on it (permissions, location,
     * notifications, started intents) are the ones the activity under test sees.
     */
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Before
    fun fresh() {
        // Station keeps its live radio for the whole process, AppUpdate its offer: start clean.
        Station::class.java.getDeclaredField("live").apply { isAccessible = true }.set(null, null)
        AppUpdate.offer = null
        // Cleared with the other statics so a value left by an earlier test cannot reach this one.
        Station.openRequest = null
    }

    /** A Play install, so MainActivity checks no release feed unless a test wants it to. */
    private fun playInstall() = shadowOf(app.packageManager).setInstallSourceInfo(app.packageName, null, "com.android.vending")

    /**
     * Polls ok every 30 ms and advances the main looper between polls so that recompositions and
     * posted callbacks can run. It returns at once if ok already holds. After 15 s it fails,
     * adding the screen's texts to the message when root is given.
     */
    private fun until(what: String, root: ViewRootForTest? = null, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!ok()) {
            check(System.currentTimeMillis() < end) { "timed out: $what\n${root?.let { TestUi.texts(it) }}" }
            Thread.sleep(30)
            TestUi.idle()
        }
    }

    /** MainActivity, opened on Settings (a live radio's setup is its Settings). */
    private fun settings(): Pair<MainActivity, ViewRootForTest> {
        // setup() takes the activity to resumed, and the 500 ms idle lets the first composition
        // and startup work settle before the tree is searched.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        TestUi.idle(500)
        val root = TestUi.composeRoot(activity.window.decorView)!!
        TestUi.click(root, "Add a radio")
        // The first argument is the failure message, so a miss prints every text on screen; the
        // same pattern recurs below.
        assertNotNull(TestUi.texts(root), TestUi.find(root, "Changes save as you go"))
        return activity to root
    }

    /** Clicks the clickable node whose whole text is [label]. */
    private fun tap(root: ViewRootForTest, label: String) {
        // Matches the whole trimmed text rather than TestUi.click's substring, so a short label
        // like "Set" cannot hit a longer one that contains it.
        TestUi.nodes(root).first { TestUi.text(it).trim() == label && it.config.getOrNull(SemanticsActions.OnClick) != null }
            .config[SemanticsActions.OnClick].action!!.invoke()
        TestUi.idle()
    }

    /**
     * Each call takes a fresh snapshot from the native station, so polling it in until sees
     * changes as they land.
     */
    private fun station() = JSONObject(uniffi.wcr_mobile.stationStatus())

    @Test
    fun aCallsignTypedInSettingsIsSavedUpperCasedAndOffersTheRestart() {
        playInstall()
        val (_, root) = settings()
        // The restart button is absent until a setting actually changes.
        assertNull(TestUi.find(root, "Restart station now"))
        // The trailing space and lower case show the input is trimmed and upper-cased: "m0abc " is
        // stored as "M0ABC".
        TestUi.type(root, "Callsign", "m0abc ")
        assertEquals("M0ABC", Station.radio.status.call)
        assertEquals("M0ABC", app.getSharedPreferences(Station.PREFS, Context.MODE_PRIVATE).getString(Station.CALL, null))
        assertNotNull(TestUi.texts(root), TestUi.find(root, "Restart station now"))
    }

    @Test
    fun useGpsWithAShadowedLocationFillsTheLocator() {
        playInstall()
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = app.getSystemService(LocationManager::class.java)!!
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 51.5074; longitude = -0.1278; accuracy = 12f; time = System.currentTimeMillis()
        })
        val (_, root) = settings()
        TestUi.click(root, "Use GPS")
        // Central London coordinates fall in the IO91 square; the test compares against Core's own
        // conversion rather than a hard-coded locator.
        val grid = Core.gridFromLocation(51.5074, -0.1278)!!
        assertTrue(grid, grid.startsWith("IO91"))
        assertEquals(grid, Station.radio.status.grid)
        // The 12 m comes from the accuracy set on the shadowed location.
        assertNotNull(TestUi.texts(root), TestUi.find(root, "within 12 m"))
        assertTrue(TestUi.texts(root), TestUi.nodes(root).any { it.config.getOrNull(SemanticsProperties.EditableText)?.text == grid })
    }

    @Test
    fun pickingACallingFrequencyAndAPresetReachesTheStation() {
        playInstall()
        val (_, root) = settings()
        // The status JSON has no freq_khz until the station is running, so changes made before
        // that point could not be checked.
        until("the station runs") { station().has("freq_khz") }
        TestUi.click(root, "Frequency")
        TestUi.click(root, "145.500 · 2 m")
        // 145.500 MHz reaches the station as 145_500 kHz.
        until("145.500 at the station", root) { station().getInt("freq_khz") == 145_500 }
        TestUi.click(root, "Preset")
        TestUi.click(root, "hf-poor")
        until("hf-poor at the station", root) { station().getString("preset") == "hf-poor" }
        assertEquals("145.500" to "hf-poor", Station.radio.status.let { it.freq to it.preset })
        // A typed frequency that is no number is refused; a comma counts as the decimal point.
        TestUi.click(root, "Frequency")
        // The field is found by its current contents, the previous frequency.
        TestUi.type(root, "145.500", "abc")
        tap(root, "Set")
        assertNotNull(TestUi.texts(root), TestUi.find(root, "MHz, like 433.625"))
        // "433,6" is read as 433.6 MHz and reaches the station as 433_600 kHz.
        TestUi.type(root, "abc", "433,6")
        tap(root, "Set")
        until("433.600 at the station", root) { station().getInt("freq_khz") == 433_600 }
        // vhf-fast over Bluetooth switches the station to it.
        TestUi.click(root, "vhf-fast over Bluetooth")
        until("vhf-fast at the station", root) { station().getString("preset") == "vhf-fast" }
        // The cast requires Station.radio to be a LiveRadio here, which the Settings screen opened
        // by "Add a radio" provides.
        assertTrue((Station.radio as LiveRadio).btFast)
    }

    @Test
    fun encryptByDefaultAsksTheWarningOnlyUntilItIsAccepted() {
        playInstall()
        val (_, root) = settings()
        // Returns the compose root of the newest dialog only while it is showing, otherwise null.
        fun dialog() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { TestUi.composeRoot(it.window!!.decorView) }
        TestUi.click(root, "Encrypt by default")
        // The first click only opens the warning and leaves the setting off.
        assertFalse(Station.radio.status.encryptDefault)
        TestUi.click(dialog()!!, "Yes, encrypt")
        assertTrue(Station.radio.status.let { it.encryptAccepted && it.encryptDefault })
        // Once accepted, two clicks switch the setting off and then on with no dialog.
        TestUi.click(root, "Encrypt by default")
        TestUi.click(root, "Encrypt by default")
        assertNull(dialog())
        assertTrue(Station.radio.status.encryptDefault)
    }

    @Test
    fun theLicencesListOpensAndShowsAText() {
        playInstall()
        val (_, root) = settings()
        TestUi.click(root, "Open-source licences")
        // A lazy list composes its rows when it is measured.
        root.measureAndLayoutForTest()
        assertNotNull(TestUi.texts(root), TestUi.find(root, "parts"))
        TestUi.click(root, "JNA")
        root.measureAndLayoutForTest()
        assertNotNull(TestUi.texts(root), TestUi.find(root, "Apache License"))
    }

    @Test
    fun aNewerReleaseOnTheFeedIsOfferedByTheBannerAndSettings() {
        // The prerelease is listed first, yet the offer must be 1.2.0, so prereleases are skipped.
        ReleaseFeed(listOf(
            ReleaseFeed.Release("v1.3.0-rc1", "weechat-radio-android-1.3.0-rc1.apk", prerelease = true),
            ReleaseFeed.Release("v1.2.0", "weechat-radio-android-1.2.0.apk"),
        )).use { feed ->
            System.setProperty("mellazo.releases", feed.url)
            // No playInstall here, so the activity runs its own check against the stub feed.
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val root = TestUi.composeRoot(activity.window.decorView)!!
            until("an offer", root) { AppUpdate.offer != null }
            assertEquals("1.2.0", AppUpdate.offer!!.version)
            assertNotNull(TestUi.texts(root), TestUi.find(root, "Version 1.2.0 is available"))
            TestUi.click(root, "Add a radio")
            assertNotNull(TestUi.texts(root), TestUi.find(root, "Update available"))
            TestUi.click(root, "Download")
            // Download opens the offer's URL as the started activity's data.
            assertEquals(AppUpdate.offer!!.url, shadowOf(app).nextStartedActivity.dataString)
            // The stub builds asset URLs as url/download/tag/file, so the URL must start with the
            // feed's address.
            assertTrue(AppUpdate.offer!!.url.startsWith(feed.url))
        }
    }

    @Test
    fun anOlderReleaseOrOneWithoutItsApkIsNoOffer() {
        // One feed whose only release is older and one whose release has no APK asset; check must
        // return null for both.
        for (feed in listOf(
            ReleaseFeed(listOf(ReleaseFeed.Release("v1.0.9", "weechat-radio-android-1.0.9.apk"))),
            ReleaseFeed(listOf(ReleaseFeed.Release("v1.2.0", "notes.txt"))),
        )) feed.use {
            System.setProperty("mellazo.releases", it.url)
            assertNull(AppUpdate.check())
        }
    }

    @Test
    fun theListeningServiceRunsAndItsMuteAndStopAct() {
        playInstall()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        TestUi.idle(500)
        // MainActivity starts ListeningService on launch, and the test replays that intent.
        val started = shadowOf(app).nextStartedService
        assertEquals(ListeningService::class.java.name, started.component?.className)
        // startCommand with the captured intent makes the service post its single notification.
        val service = Robolectric.buildService(ListeningService::class.java, started).create().startCommand(0, 1)
        val note = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        fun press(label: String) {
            val action = note.actions.first { it.title == label }
            // Each action's PendingIntent is sent back to the service as a new start command, as
            // the system would.
            service.withIntent(shadowOf(action.actionIntent).savedIntent).startCommand(0, 2)
            TestUi.idle()
        }
        press("Mute")
        assertTrue(Station.radio.status.muted)
        press("Stop")
        assertFalse(Station.radio.status.listening)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }

    @Test
    fun setupWalksItsStepsAndEndsOnTheChatTabSetUp() {
        // setUp = false makes App open the setup steps in place of the tabs.
        val radio = SimulatedRadio(Status(setUp = false))
        val root = TestUi.show { WeechatTheme(Look.Material) { App(radio) } }
        for (step in listOf("Radio", "You", "Levels", "Permissions")) {
            assertNotNull(TestUi.texts(root), TestUi.find(root, "· $step"))
            if (step == "You") TestUi.type(root, "Callsign", "m0xyz")
            // Every step advances with Next except the last, which finishes with Done.
            TestUi.click(root, if (step == "Permissions") "Done" else "Next")
        }
        assertTrue(radio.status.setUp)
        assertEquals("M0XYZ", radio.status.call)
        // Tabs carry a Selected property, which separates the Chats tab from other text containing
        // "Chats".
        val chats = TestUi.nodes(root).first { TestUi.text(it).contains("Chats") && it.config.getOrNull(SemanticsProperties.Selected) != null }
        assertEquals(true, chats.config.getOrNull(SemanticsProperties.Selected))
    }
}
