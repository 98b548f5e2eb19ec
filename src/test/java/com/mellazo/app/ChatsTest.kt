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
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.semantics.getAllSemanticsNodes
import com.mellazo.app.radio.Alerts
import com.mellazo.app.radio.Mark
import com.mellazo.app.radio.SimulatedRadio
import com.mellazo.app.radio.Station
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

/** Chats and conversations, from MainActivity with the station stand-in (and one with the simulated radio). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ChatsTest {
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()
    private fun root() = TestUi.composeRoot(activity.window.decorView)!!
    private fun texts(r: ViewRootForTest = root()) = TestUi.nodes(r).map { TestUi.text(it).trim() }
    private fun has(t: String) = texts().any { it == t }

    @Before
    fun launch() {
        // Station keeps its live radio for the whole process: each test starts one of its own.
        Station::class.java.getDeclaredField("live").apply { isAccessible = true }.set(null, null)
        Station.openRequest = null
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        TestUi.idle(500)
    }

    private fun until(what: String, ms: Long = 10_000, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!ok()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what; on screen:\n${texts().joinToString("\n")}" }
            Thread.sleep(30)
            TestUi.idle(100)
        }
    }

    /** Clicks the clickable node whose whole text (or description) is [label]. */
    private fun tap(r: ViewRootForTest, label: String, idle: Boolean = true) {
        val n = TestUi.nodes(r).firstOrNull { TestUi.text(it).trim() == label && it.config.getOrNull(SemanticsActions.OnClick) != null }
            ?: error("no $label; on screen:\n${texts(r).joinToString("\n")}")
        n.config[SemanticsActions.OnClick].action!!.invoke()
        if (idle) TestUi.idle()
    }

    private fun dialog() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { TestUi.composeRoot(it.window!!.decorView) }

    private fun openNewChat(call: String) {
        TestUi.click(root(), "Chats")
        tap(root(), "New chat")
        TestUi.type(root(), "Callsign", call)
        tap(root(), "Open")
        until("the chat with $call") { has(call.uppercase()) && has("Message") }
    }

    private fun send(text: String, idle: Boolean = true) {
        TestUi.type(root(), "Message", text)
        tap(root(), "Send", idle)
    }

    /** The merged text of the chat-list row of [name], or null. */
    private fun row(name: String) = TestUi.nodes(root()).firstOrNull {
        name in TestUi.text(it) && it.config.getOrNull(SemanticsActions.OnClick) != null
    }?.let { TestUi.text(it) }

    /** Slides the chat-list row of [name] to the left, as a finger would. */
    private fun swipe(name: String) {
        val r = root()
        val b = TestUi.nodes(r).first { name in TestUi.text(it) && it.config.getOrNull(SemanticsActions.OnClick) != null }.boundsInRoot
        val t = SystemClock.uptimeMillis()
        fun touch(action: Int, i: Int) = MotionEvent.obtain(t, t + i * 16L, action, b.right - 20f - i * 60f, b.center.y, 0)
            .also { r.view.dispatchTouchEvent(it); it.recycle() }
        touch(MotionEvent.ACTION_DOWN, 0)
        for (i in 1..8) touch(MotionEvent.ACTION_MOVE, i)
        touch(MotionEvent.ACTION_UP, 8)
        TestUi.idle(600)
    }

    @Test
    fun debugDump() {
        TestUi.click(root(), "Chats")
        TestUi.idle(500)
        TestUi.nodes(root()).forEach { println("NODE ${it.id} ${it.boundsInRoot} ${it.config}") }
        println("UNMERGED")
        root().semanticsOwner.getAllSemanticsNodes(mergingEnabled = false).forEach { println("U ${it.id} ${it.boundsInRoot} ${it.config}") }
    }

    @Test
    fun aNewChatOpensAndASentLineShowsWithItsMark() {
        TestUi.click(root(), "Chats")
        tap(root(), "New chat")
        tap(root(), "Open")
        assertFalse("an empty callsign opens nothing", has("Message"))
        TestUi.type(root(), "Callsign", "xx1abc")
        tap(root(), "Open")
        until("the chat") { has("XX1ABC") }
        send("hello there")
        val marks = Mark.entries.map { "· ${markWord(it)}" }
        until("the line with its mark") { has("hello there") && texts().any { t -> marks.any { t.endsWith(it) } } }
    }

    @Test
    fun aLineToYourOwnCallComesBackAndItsNotificationOpensTheChat() {
        val me = Station.radio.status.call
        // Read up to long ago: lines stamped in the minute the radio started count as read.
        RuntimeEnvironment.getApplication().getSharedPreferences("chat_seen", 0).edit().putString("read:$me", "2000").commit()
        openNewChat(me)
        // Leave before the echo comes in, so it is not read on screen.
        send("ping me", idle = false)
        tap(root(), "Back")
        val nm = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java))
        until("the notification") { nm.allNotifications.isNotEmpty() }
        val opens = shadowOf(nm.allNotifications.first().contentIntent).savedIntent
        assertEquals("chat:$me", opens.getStringExtra(Alerts.EXTRA_OPEN))
        TestUi.click(root(), "Radio")
        controller.newIntent(opens)
        until("the chat opened by the notification") { has(me) && texts().count { it == "ping me" } == 2 }
    }

    @Test
    fun clearAndDeleteActOnTheSwipedRow() {
        openNewChat("XX2AAA"); send("line a"); tap(root(), "Back")
        openNewChat("XX2BBB"); send("line b"); tap(root(), "Back")
        until("both rows") { row("XX2AAA")?.contains("line a") == true && row("XX2BBB")?.contains("line b") == true }
        swipe("XX2BBB")
        tap(root(), "Clear")
        until("XX2BBB cleared") { row("XX2BBB")?.contains("line b") != true }
        assertTrue(row("XX2AAA")!!.contains("line a"))
        swipe("XX2AAA")
        tap(root(), "Delete")
        until("XX2AAA deleted") { row("XX2AAA") == null }
    }

    @Test
    fun thePadlockAsksTheWarningOnceThenTurnsEncryptionOn() {
        openNewChat("XX3CCC")
        val sealed = { Station.radio.status.sealedFor("XX3CCC") }
        tap(root(), "Unencrypted. Tap to encrypt")
        tap(dialog()!!, "No")
        assertFalse("declined", sealed())
        tap(root(), "Unencrypted. Tap to encrypt")
        tap(dialog()!!, "Yes, encrypt")
        until("encrypted") { sealed() && !has("Unencrypted. Tap to encrypt") }
        TestUi.nodes(root()).first { TestUi.text(it).contains("Tap to send unencrypted") || TestUi.text(it).contains("key exchange") }
            .config[SemanticsActions.OnClick].action!!.invoke()
        until("unencrypted") { !sealed() && has("Unencrypted. Tap to encrypt") }
        tap(root(), "Unencrypted. Tap to encrypt")
        assertNull("the warning is asked once", dialog())
        until("encrypted again") { sealed() }
    }

    @Test
    fun aPickedFileIsHandedToTheStationAndShowsInTheChat() {
        openNewChat("XX4DDD")
        tap(root(), "Send a picture or file")
        tap(root(), "File")
        val shadow = shadowOf(activity)
        val pick = generateSequence { shadow.nextStartedActivityForResult }.first { it.intent.action == Intent.ACTION_OPEN_DOCUMENT }
        val uri = Uri.parse("content://picked/notes.txt")
        shadowOf(activity.contentResolver).registerInputStream(uri, ByteArrayInputStream("73 de XX4DDD".toByteArray()))
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
        until("the file in the chat") {
            Station.radio.lines.any { "notes.txt" in it.text } && texts().any { "notes.txt" in it && !it.startsWith("Sending") }
        }
    }

    @Test
    fun aSimulatedLineGoesQueuedSentDeliveredAndAQueuedOneCanBeTakenBack() {
        val radio = SimulatedRadio()
        activity.setContent { WeechatTheme(Look.Material) { App(radio, Start(tab = HomeTab.Chat, page = Page.Conversation("#bulletin"))) } }
        TestUi.idle()
        send("testing one two")
        val time = radio.lines.last().time
        for (mark in listOf("Queued", "Sent", "Delivered")) until(mark) { has("$time · $mark") }
        send("one"); send("two")
        tap(root(), "Undo")
        assertFalse(radio.lines.any { it.text == "two" })
        assertTrue(radio.lines.any { it.text == "one" })
    }
}
