/*
 * Robolectric tests that drive MainActivity's Compose chat screens through the semantics tree.
 * Each test finds nodes by their whole text, invokes their click actions directly, then lays out
 * and runs the main looper so the next read sees the change. Waits go through until, which polls a
 * condition against a wall-clock deadline and fails with the on-screen text. Before each test,
 * launch clears the Station's static live radio and openRequest and builds a fresh activity, so
 * tests share no radio. The last test replaces the content with a SimulatedRadio that the test
 * itself controls.
 */
package com.mellazo.app

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import androidx.activity.compose.setContent
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import com.mellazo.app.radio.Alerts
import com.mellazo.app.radio.Mark
import com.mellazo.app.radio.SimulatedRadio
import com.mellazo.app.radio.Station
import com.mellazo.app.radio.Status
import com.mellazo.app.ui.App
import com.mellazo.app.ui.HomeTab
import com.mellazo.app.ui.Page
import com.mellazo.app.ui.Start
import com.mellazo.app.ui.markWord
import com.mellazo.app.ui.theme.Look
import com.mellazo.app.ui.theme.WeechatTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

/** Chats and conversations, from MainActivity with the station stand-in (and one with the simulated radio). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ChatsTest {
    /**
     * launch replaces this before every test. activity reads through it each time, so the helpers
     * always see the current one.
     */
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()
    /**
     * The !! fails the test at once if the window holds no Compose root.
     */
    private fun root() = TestUi.composeRoot(activity.window.decorView)!!
    /**
     * Every node's text, trimmed. has compares against these, and the failure messages print them.
     */
    private fun texts(r: ViewRootForTest = root()) = TestUi.nodes(r).map { TestUi.text(it).trim() }
    /**
     * Matches only a whole text, so has("Open") is false for a node reading "Open chat".
     */
    private fun has(t: String) = texts().any { it == t }

    /** Runs the main looper for [ms], then lays out what changed (nothing draws here to do it). */
    private fun idle(ms: Long = 100) {
        TestUi.idle(ms)
        // The idle(0) after layout runs whatever the layout queued, before the caller reads the
        // tree.
        root().measureAndLayoutForTest()
        TestUi.idle(0)
    }

    /**
     * Both helpers skip the wait, so the next lookup can run at once.
     */
    private fun click(label: String) { TestUi.click(root(), label); idle(0) }
    private fun type(label: String, value: String) { TestUi.type(root(), label, value); idle(0) }

    @Before
    fun launch() {
        // Station keeps its live radio for the whole process: each test starts one of its own.
        Station::class.java.getDeclaredField("live").apply { isAccessible = true }.set(null, null)
        // Cleared so a value left by an earlier test does not reach the new activity.
        Station.openRequest = null
        // setup() takes the activity through create, start and resume before any lookup.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle(500)
    }

    /**
     * The deadline is wall-clock time, so work on other threads has real time to finish. After
     * each miss the loop sleeps 30 ms, then idle() runs the looper for 100 ms and lays out before
     * the next check.
     */
    private fun until(what: String, ms: Long = 10_000, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!ok()) {
            // On timeout the message lists every text on screen, which shows what the UI held
            // instead.
            check(System.currentTimeMillis() < end) { "timed out waiting for $what; on screen:\n${texts().joinToString("\n")}" }
            Thread.sleep(30)
            idle()
        }
    }

    /** Clicks the clickable node whose whole text (or description) is [label]. */
    private fun tap(r: ViewRootForTest, label: String, idle: Boolean = true) {
        // A node needs both the exact text and a click action, so plain text such as a title with
        // the same words is skipped.
        val n = TestUi.nodes(r).firstOrNull { TestUi.text(it).trim() == label && it.config.getOrNull(SemanticsActions.OnClick) != null }
            ?: error("no $label; on screen:\n${texts(r).joinToString("\n")}")
        n.config[SemanticsActions.OnClick].action!!.invoke()
        // With idle = false the looper stays still, so the caller can act before the click's
        // queued work runs.
        if (idle) idle()
    }

    /** Clicks what holds the text [label] where it is hidden from the merged tree (the extended FAB hides its text). */
    private fun tapHidden(label: String) {
        // Searches the unmerged tree. first throws if no node's text joins to exactly label.
        var n: SemanticsNode? = root().semanticsOwner.getAllSemanticsNodes(mergingEnabled = false)
            .first { it.config.getOrNull(SemanticsProperties.Text)?.joinToString("") == label }
        // Climbs to the nearest ancestor that takes a click. The !! fails the test if none does.
        while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
        n!!.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /**
     * Gives the latest dialog's Compose root only while that dialog shows, and null otherwise. The
     * padlock test relies on this null to prove that no dialog opened.
     */
    private fun dialog() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { TestUi.composeRoot(it.window!!.decorView) }

    /**
     * The chat is awaited by its uppercased call and its Message field, so opening xx1abc waits
     * for XX1ABC.
     */
    private fun openNewChat(call: String) {
        click("Chats")
        tapHidden("New chat")
        type("Callsign", call)
        tap(root(), "Open")
        until("the chat with $call") { has(call.uppercase()) && has("Message") }
    }

    private fun send(text: String, idle: Boolean = true) {
        type("Message", text)
        tap(root(), "Send", idle)
    }

    /** The merged text of the chat-list row of [name], or null. */
    private fun row(name: String) = TestUi.nodes(root()).firstOrNull {
        // Matches on containment because a row's merged text holds the name together with its last
        // line.
        name in TestUi.text(it) && it.config.getOrNull(SemanticsActions.OnClick) != null
    }?.let { TestUi.text(it) }

    /** Slides the chat-list row of [name] to the left, as a finger would. */
    private fun swipe(name: String) {
        val r = root()
        // first throws if no clickable row holds the name.
        val b = TestUi.nodes(r).first { name in TestUi.text(it) && it.config.getOrNull(SemanticsActions.OnClick) != null }.boundsInRoot
        val t = SystemClock.uptimeMillis()
        // Event i is stamped i×16 ms after the start, at x = right − 20 − 60i. So i = 0 sits at
        // right − 20 and i = 8 at right − 500, both on the row's vertical centre.
        fun touch(action: Int, i: Int) = MotionEvent.obtain(t, t + i * 16L, action, b.right - 20f - i * 60f, b.center.y, 0)
            .also { r.view.dispatchTouchEvent(it); it.recycle() }
        touch(MotionEvent.ACTION_DOWN, 0)
        for (i in 1..8) touch(MotionEvent.ACTION_MOVE, i)
        // UP lands at the last move's point, so the lift adds no further motion.
        touch(MotionEvent.ACTION_UP, 8)
        // 600 ms lets the swipe settle and the row's actions show.
        idle(600)
    }

    @Test
    fun aNewChatOpensAndASentLineShowsWithItsMark() {
        click("Chats")
        tapHidden("New chat")
        // Open with an empty callsign comes first, to show that it opens no chat.
        tap(root(), "Open")
        assertFalse("an empty callsign opens nothing", has("Message"))
        type("Callsign", "xx1abc")
        tap(root(), "Open")
        until("the chat") { has("XX1ABC") }
        send("hello there")
        // Accepts whichever mark the line has reached, because the mark keeps changing while the
        // test waits.
        val marks = Mark.entries.map { "· ${markWord(it)}" }
        until("the line with its mark") { has("hello there") && texts().any { t -> marks.any { t.endsWith(it) } } }
    }

    @Test
    fun aLineToYourOwnCallComesBackAndItsNotificationOpensTheChat() {
        // The radio's own call, so the line sent comes back to this same phone.
        val me = Station.radio.status.call
        // Read up to long ago: lines stamped in the minute the radio started count as read.
        RuntimeEnvironment.getApplication().getSharedPreferences("chat_seen", 0).edit().putString("read:$me", "2000").commit()
        openNewChat(me)
        // Leave before the echo comes in, so it is not read on screen.
        send("ping me", idle = false)
        tap(root(), "Back")
        val nm = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java))
        until("the notification") { nm.allNotifications.isNotEmpty() }
        // savedIntent is the Intent wrapped in the notification's PendingIntent.
        val opens = shadowOf(nm.allNotifications.first().contentIntent).savedIntent
        assertEquals("chat:$me", opens.getStringExtra(Alerts.EXTRA_OPEN))
        // Moving to Radio first means the chat seen afterwards must have been opened by the
        // intent.
        click("Radio")
        // Hands the intent to the running activity, as a tap on the notification would.
        controller.newIntent(opens)
        // Two copies of "ping me": the line sent and the line heard back.
        until("the chat opened by the notification") { has(me) && texts().count { it == "ping me" } == 2 }
    }

    @Test
    fun clearAndDeleteActOnTheSwipedRow() {
        openNewChat("XX2AAA"); send("line a"); tap(root(), "Back")
        openNewChat("XX2BBB"); send("line b"); tap(root(), "Back")
        // Both rows must show their last lines before any swipe.
        until("both rows") { row("XX2AAA")?.contains("line a") == true && row("XX2BBB")?.contains("line b") == true }
        swipe("XX2BBB")
        tap(root(), "Clear")
        // Clear keeps the row but drops its line, and the other row keeps its own line.
        until("XX2BBB cleared") { row("XX2BBB")?.contains("line b") != true }
        assertTrue(row("XX2AAA")!!.contains("line a"))
        swipe("XX2AAA")
        tap(root(), "Delete")
        // Delete removes the row itself.
        until("XX2AAA deleted") { row("XX2AAA") == null }
        // The default room stays on the radio: it offers Clear alone.
        swipe("#bulletin")
        assertTrue(has("Clear") && !has("Leave"))
    }

    @Test
    fun thePadlockAsksTheWarningOnceThenTurnsEncryptionOn() {
        openNewChat("XX3CCC")
        // Reads the radio's status afresh on each call.
        val sealed = { Station.radio.status.sealedFor("XX3CCC") }
        tap(root(), "Unencrypted. Tap to encrypt")
        // Declining leaves the chat unencrypted.
        tap(dialog()!!, "No")
        assertFalse("declined", sealed())
        tap(root(), "Unencrypted. Tap to encrypt")
        tap(dialog()!!, "Yes, encrypt")
        until("encrypted") { sealed() && !has("Unencrypted. Tap to encrypt") }
        // The encrypted chat's control can read either text, so the test accepts either one.
        TestUi.nodes(root()).first { TestUi.text(it).contains("Tap to send unencrypted") || TestUi.text(it).contains("key exchange") }
            .config[SemanticsActions.OnClick].action!!.invoke()
        until("unencrypted") { !sealed() && has("Unencrypted. Tap to encrypt") }
        tap(root(), "Unencrypted. Tap to encrypt")
        // A second tap within this test opens no dialog, because the earlier answer holds.
        assertNull("the warning is asked once", dialog())
        until("encrypted again") { sealed() }
    }

    @Test
    fun aPickedFileIsHandedToTheStationAndAReceivedOneCanBeSaved() {
        // Sent to your own call, the file also comes back as received.
        val me = Station.radio.status.call
        openNewChat(me)
        tap(root(), "Send a picture or file")
        tap(root(), "File")
        val shadow = shadowOf(activity)
        // Drains started activities until one has the action. The sequence ends at null, so first
        // throws if none was started.
        fun started(action: String) = generateSequence { shadow.nextStartedActivityForResult }.first { it.intent.action == action }.intent
        val picked = Uri.parse("content://picked/notes.txt")
        // The picked URI yields exactly these bytes.
        shadowOf(activity.contentResolver).registerInputStream(picked, ByteArrayInputStream("73 de me".toByteArray()))
        shadow.receiveResult(started(Intent.ACTION_OPEN_DOCUMENT), Activity.RESULT_OK, Intent().setData(picked))
        // Two lines carry the file's name: the one sent and the one received back.
        until("the file in the chat") { texts().count { it.startsWith("\uD83D\uDCCE notes.txt") } == 2 }
        tap(root(), "Save a copy")
        val copy = Uri.parse("content://saved/notes.txt")
        val out = ByteArrayOutputStream()
        shadowOf(activity.contentResolver).registerOutputStream(copy, out)
        shadow.receiveResult(started(Intent.ACTION_CREATE_DOCUMENT), Activity.RESULT_OK, Intent().setData(copy))
        until("the copy saved") { has("Saved a copy of notes.txt") }
        // The saved copy holds the same bytes as the picked file.
        assertEquals("73 de me", out.toString())
    }

    @Test
    fun aSimulatedLineGoesQueuedSentDeliveredAndAQueuedOneCanBeTakenBack() {
        // Nothing goes on air until the radio listens.
        val radio = SimulatedRadio(Status(listening = false))
        // Puts the app on this radio, opened straight on the #bulletin conversation.
        activity.setContent { WeechatTheme(Look.Material) { App(radio, Start(tab = HomeTab.Chat, page = Page.Conversation("#bulletin"))) } }
        idle()
        send("testing one two")
        // The stamp of the line just sent. Its footer reads as that time, a dot and the mark.
        val time = radio.lines.last().time
        // lastOrNull takes the newest footer with this stamp.
        val footer = { texts().lastOrNull { it.startsWith("$time · ") } }
        until("Queued") { footer() == "$time · Queued" }
        send("take me back")
        // Undo takes back the second line, which is still queued, and leaves the first line last.
        tap(root(), "Undo")
        assertEquals("testing one two", radio.lines.last().text)
        // Once listening, the queued line goes out, and the footer moves to Sent and then
        // Delivered, in that order.
        radio.update { it.copy(listening = true) }
        for (mark in listOf("Sent", "Delivered")) until(mark) { footer() == "$time · $mark" }
    }
}
