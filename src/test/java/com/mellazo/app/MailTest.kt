/*
 * Robolectric tests of the Mail tab, driven only through Compose semantics: the helpers find nodes
 * by their text, invoke their OnClick or text actions, then settle the tree so the next lookup
 * sees the new screen. The live tests reset Station's radio, launch MainActivity, open Mail and
 * poll with until while the LiveRadio answers in real time. The folder tests compose App over a
 * SimulatedRadio and check its mails and status after each click. One plain test checks
 * LiveMail.sending.
 */
package com.mellazo.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.mellazo.app.TestUi.find
import com.mellazo.app.radio.Folder
import com.mellazo.app.radio.LiveMail
import com.mellazo.app.radio.LiveRadio
import com.mellazo.app.radio.SimulatedRadio
import com.mellazo.app.radio.Station
import com.mellazo.app.ui.App
import com.mellazo.app.ui.HomeTab
import com.mellazo.app.ui.Start
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import kotlin.math.abs

/**
 * Fixes the screen size, so the bounds that clickBeside compares and the lazy rows that get
 * composed come from this configuration.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class MailTest {

    /** Idles, then runs the measure pass that a lazy list composes its new rows in (Robolectric draws nothing). */
    private fun settle(root: ViewRootForTest) {
        // Idling again after the measure pass runs whatever that pass posted, before the caller
        // looks at the tree.
        TestUi.idle()
        root.measureAndLayoutForTest()
        TestUi.idle()
    }

    /**
     * Only nodes with an OnClick action count, so a plain text that shares a button's label is
     * never clicked.
     */
    private fun clickable(root: ViewRootForTest) = TestUi.nodes(root).filter { it.config.getOrNull(SemanticsActions.OnClick) != null }

    /** Clicks the node whose text is [label], else the first whose text holds it. */
    private fun click(root: ViewRootForTest, label: String) {
        // An exact trimmed match wins over a partial one; if neither exists, first throws and the
        // test fails.
        val all = clickable(root)
        (all.firstOrNull { TestUi.text(it).trim() == label } ?: all.first { TestUi.text(it).contains(label) })
            .config[SemanticsActions.OnClick].action!!.invoke()
        settle(root)
    }
    /**
     * The result of TestUi.type is returned after the screen settles.
     */
    private fun type(root: ViewRootForTest, label: String, value: String) = TestUi.type(root, label, value).also { settle(root) }

    /** Idles the main looper in real time until [cond] holds; fails after 20 s. */
    private fun until(root: ViewRootForTest, what: String, cond: () -> Boolean) {
        // The condition is checked before any wait, so one that already holds returns at once.
        val end = System.currentTimeMillis() + 20_000
        while (!cond()) {
            assertTrue("$what; on screen:\n${TestUi.texts(root)}", System.currentTimeMillis() < end)
            // Real sleeps give work off the main thread time to progress; each settle then runs
            // what it posted.
            Thread.sleep(100)
            settle(root)
        }
    }

    /** Clicks the [label] button on the same line as [text]. */
    private fun clickBeside(root: ViewRootForTest, text: String, label: String) {
        // The double bang fails the test if the text is not on screen.
        val y = find(root, text)!!.boundsInRoot.center.y
        // Among buttons labelled exactly [label], the one with the nearest centre height wins:
        // with the text at y 300 and buttons at 120 and 310, the one at 310 is clicked.
        clickable(root).filter { TestUi.text(it).trim() == label }
            .minBy { abs(it.boundsInRoot.center.y - y) }
            .config[SemanticsActions.OnClick].action!!.invoke()
        settle(root)
    }

    private fun see(root: ViewRootForTest, t: String) {
        settle(root)
        assertNotNull("no $t on screen:\n${TestUi.texts(root)}", find(root, t))
    }

    /** Clicks the floating button: it clears its label from the semantics. */
    private fun clickFab(root: ViewRootForTest) {
        // Of the blank-labelled clickable buttons, the last in node order is taken.
        TestUi.nodes(root).last {
            it.config.getOrNull(SemanticsProperties.Role) == Role.Button && TestUi.text(it).isBlank() &&
                it.config.getOrNull(SemanticsActions.OnClick) != null
        }.config[SemanticsActions.OnClick].action!!.invoke()
        settle(root)
    }

    // ── live mail, from MainActivity with the station stand-in ──

    /** Launches MainActivity on a new LiveRadio (Station keeps one per process) and opens Mail. */
    private fun live(test: (ViewRootForTest, LiveRadio) -> Unit) {
        // Nulling Station's private live field makes the next Station.radio build a fresh
        // LiveRadio; it must happen before the launch.
        Station::class.java.getDeclaredField("live").apply { isAccessible = true }.set(Station, null)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.onActivity { activity ->
                val root = TestUi.composeRoot(activity.window.decorView)!!
                // The first composition must finish before the tab bar can be searched.
                TestUi.idle()
                // The tab bar comes last.
                TestUi.nodes(root).last { TestUi.text(it).contains("Mail") && it.config.getOrNull(SemanticsActions.OnClick) != null }
                    .config[SemanticsActions.OnClick].action!!.invoke()
                settle(root)
                // The cast throws if Station holds any other radio.
                test(root, Station.radio as LiveRadio)
            }
        }
    }

    @Test
    fun liveMailToOwnAddressGoesOutWaitsComesInOpensAndDeletes() = live { root, radio ->
        until(root, "address") { radio.mailTab.address.isNotEmpty() }
        // A nano-time suffix keeps the subject unique, so no other mail can satisfy the waits
        // below.
        val subject = "To myself ${System.nanoTime()}"
        clickFab(root)
        // The own address, which the first wait saw non-empty.
        type(root, "To (email address)", radio.mailTab.address)
        type(root, "Subject", subject)
        type(root, "Message", "hello me")
        click(root, "Send")
        // The page closes once the station took it, and the outbox shows it with its progress.
        until(root, "compose closed") { find(root, "To (email address)") == null }
        click(root, "Sent")
        until(root, "outbox row with progress") {
            // sending pairs a fraction with a progress text; the wait holds only while that text
            // and the subject both show, and a null pair keeps it waiting.
            radio.sentMail.firstOrNull { it.subject == subject }?.sending?.let { find(root, it.second) } != null &&
                find(root, subject) != null
        }
        click(root, "Check mail")
        until(root, "waiting") {
            // Both the model and the screen must have caught up before the Get button is clicked.
            radio.waitingMail.any { it.subject == subject } && clickable(root).any { TestUi.text(it).trim() == "Get" }
        }
        // Several mails can offer Get, so the one on the subject's line is chosen.
        clickBeside(root, subject, "Get")
        click(root, "Inbox")
        // The row, not the "Getting" line that also names the subject.
        until(root, "in the inbox") { radio.inbox.any { it.subject == subject } && clickable(root).any { TestUi.text(it).contains(subject) } }
        val nm = ApplicationProvider.getApplicationContext<Context>().getSystemService(NotificationManager::class.java)
        // The arrival must have posted a notification whose text is exactly the subject.
        assertTrue("notified", shadowOf(nm).allNotifications.any {
            it.extras.getCharSequence(Notification.EXTRA_TEXT)?.toString() == subject
        })
        click(root, subject)
        until(root, "opened") { find(root, "hello me") != null }
        click(root, "Delete")
        // Deletion must reach both the radio's inbox and the screen.
        until(root, "deleted") { radio.inbox.none { it.subject == subject } && clickable(root).none { TestUi.text(it).contains(subject) } }
    }

    @Test
    fun liveComposeWithoutToIsRefusedInTheStationsWords() = live { root, radio ->
        clickFab(root)
        type(root, "Subject", "no one")
        click(root, "Send")
        until(root, "note") { radio.note != null }
        // The same compose call with an empty To is made straight to the station; getString throws
        // if the reply has no error, so the test needs the station to refuse it.
        val words = JSONObject(uniffi.wcr_mobile.stationCall("POST", "/mail/compose", """{"to":"","subject":"x","body":"","files":[]}""").body)
            .getString("error")
        assertEquals(words, radio.note)
        see(root, words)
        // The page stays for the mail to be mended.
        assertNotNull(find(root, "To (email address)"))
    }

    @Test
    fun sendingShowsWhatTheGatewayHasOrWhatWasKeyed() {
        // An outbox mail in state tx with 4 chunks; each case below copies it with one or two
        // changes.
        val m = LiveMail("1", "outbox", "", "", "", "", 0, false, "", "", "", "", false, emptyList(), state = "tx", chunks = 4)
        // With 3 of 4 keyed and the gateway holding chunk 0 only, the expected fraction is 3/4.
        assertEquals(0.75f to "3/4 sent, gateway has 1", m.copy(keyed = 3, got = "0").sending)
        // With chunks 0 and 1 at the gateway but 1 keyed, the expected pair follows the gateway:
        // 2/4, so 0.5.
        assertEquals(0.5f to "50% 2/4", m.copy(keyed = 1, got = "0,1").sending)
        assertEquals(0.25f to "resting the radio 6 s, gateway has 1/4", m.copy(keyed = 3, got = "0", detail = "resting:6").sending)
        assertEquals(0f to "on the air", m.copy(chunks = 0).sending)
        assertEquals(1f to "at the gateway", m.copy(state = "gateway").sending)
        // A mail outside the outbox has no progress.
        assertNull(m.copy(folder = "sent").sending)
    }

    // ── folder mail, with App(SimulatedRadio()) ──

    private fun folders(radio: SimulatedRadio = SimulatedRadio()) =
        radio to TestUi.show { App(radio, Start(tab = HomeTab.Mail)) }

    @Test
    fun foldersListTheSampleMailAndGetFillsMailOne() {
        val (radio, root) = folders()
        see(root, "Net notes for Sunday")
        click(root, "Sent")
        see(root, "Walk photos?")
        click(root, "Inbox")
        click(root, "Photos from the Bath walk")
        see(root, "Only the header is here")
        click(root, "Get")
        see(root, "Here are the photos from Saturday's walk")
        // Get must clear both the waiting and the unread flags of mail 1.
        assertTrue(radio.mails.first { it.id == 1L }.let { !it.waiting && !it.unread })
    }

    @Test
    fun aSentMailHeadsTheOutbox() {
        val (radio, root) = folders()
        clickFab(root)
        type(root, "To", "ann@example.com")
        type(root, "Subject", "Tea at four")
        click(root, "Send")
        click(root, "Outbox")
        // The new mail must be the first Outbox entry in radio.mails.
        assertEquals("Tea at four", radio.mails.first { it.folder == Folder.Outbox }.subject)
        see(root, "Tea at four")
    }

    @Test
    fun aNewCopyToAddressWaitsForItsConfirmCode() {
        val (radio, root) = folders()
        click(root, "Mail settings")
        // The spaces around the address must be trimmed before it is stored.
        type(root, "Copy-to address", " sam@example.org ")
        click(root, "Save")
        assertEquals("sam@example.org", radio.status.copyTo)
        // Saving alone leaves the address unconfirmed until the code is entered.
        assertTrue(!radio.status.copyToConfirmed)
        type(root, "Confirm code", "123456")
        click(root, "Confirm")
        assertTrue(radio.status.copyToConfirmed)
        see(root, "Copies go to sam@example.org")
    }
}
