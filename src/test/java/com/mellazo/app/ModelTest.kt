/*
 * Tests of the radio model without any screen: SimulatedRadio's timed send, undo and stop jobs,
 * its mail fetch and send, the LiveJson rules that turn station JSON into mail, heard and tab
 * rows, and a LiveRadio built directly and polled until the station answers. The simulated tests
 * advance the main looper with TestUi.idle; the live one mixes real sleeps with idling, since its
 * replies come from worker threads.
 */
package com.mellazo.app

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.mellazo.app.radio.Folder
import com.mellazo.app.radio.LiveJson
import com.mellazo.app.radio.LiveRadio
import com.mellazo.app.radio.Mark
import com.mellazo.app.radio.SimulatedRadio
import com.mellazo.app.radio.Status
import com.mellazo.app.radio.Via
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The radio model: the simulated radio's jobs and the rules that turn the station's JSON into rows. */
@RunWith(RobolectricTestRunner::class)
class ModelTest {

    @Test
    fun simulatedSendGoesQueuedThenOnAirPieceByPieceThenDelivered() {
        val r = SimulatedRadio()
        // A 250-character line is expected to go out in 3 pieces.
        r.send("x".repeat(250))
        val mine = r.lines.last()
        assertEquals(Mark.Queued to 3, mine.mark to mine.pieces)
        assertTrue(r.frames.first().sent)
        // Steps of 250 ms: the line goes on air, then through its pieces, then off air.
        val pieces = mutableListOf<Int>()
        // 60 steps of 250 ms cover 15 s; every sample of onAir must name this line.
        repeat(60) {
            TestUi.idle(250)
            r.onAir?.let { assertEquals(mine.id, it.lineId); pieces += it.piece }
        }
        // distinct keeps first-seen order, so [1, 1, 2, 3, 3] becomes [1, 2, 3].
        assertEquals(listOf(1, 2, 3), pieces.distinct())
        assertNull(r.onAir)
        val sent = r.lines.last()
        // Once off air the line counts one keying and no piece in progress.
        assertEquals(1, sent.keyed)
        assertEquals(0, sent.sendingPiece)
        // Delivery is only marked after a further wait.
        TestUi.idle(2_000)
        assertEquals(Mark.Delivered, r.lines.last().mark)
    }

    @Test
    fun simulatedUndoQueuedAndStopTx() {
        // The sample conversation while line 31 is on air (piece 2 of 3) and line 33 waits.
        val r = SimulatedRadio(startOnAir = true, live = false)
        assertEquals(2, r.lines.first { it.id == 31L }.sendingPiece)
        assertEquals("Queued behind the message on air", r.note)
        r.undoQueued()
        assertTrue(r.lines.none { it.id == 33L })
        assertNull(r.note)
        // The line on air is not queued, so undo leaves it.
        r.undoQueued()
        assertTrue(r.lines.any { it.id == 31L })
        r.stopTx()
        assertNull(r.onAir)
        val stopped = r.lines.first { it.id == 31L }
        assertEquals(Mark.Refused to 0, stopped.mark to stopped.sendingPiece)
    }

    @Test
    fun simulatedGetMailFillsItAndSendMailHeadsTheOutbox() {
        val r = SimulatedRadio(live = false)
        val remote = r.mails.first { it.id == 1L }
        // Before a fetch only the header is held: waiting, a size text and an empty body.
        assertEquals(Triple(true, "18.2 KB", ""), Triple(remote.waiting, remote.waitingSize, remote.body))
        r.getMail(1)
        val got = r.mails.first { it.id == 1L }
        assertEquals(false, got.waiting)
        assertTrue(got.body.startsWith("Here are the photos"))
        assertEquals("bath-walk.jpg", got.attachment?.name)
        // The peer is trimmed and a blank subject becomes (no subject); the new mail goes first.
        r.sendMail(" bob@example.com ", " ", "hi", null)
        val out = r.mails.first()
        assertEquals(listOf(Folder.Outbox, "bob@example.com", "(no subject)"), listOf(out.folder, out.peer, out.subject))
        assertEquals("Mail queued for the gateway", r.note)
    }

    @Test
    fun liveJsonMailFlattensStatusAndFetchAndNamesThePeer() {
        val inbox = LiveJson.mail(JSONObject("""{"id":"7","folder":"inbox","from_addr":"a@x","to_addr":"b@x",
            "status":{"label":"new","key":"k","mark":"*","reason":"","retry":true},
            "files":[{"name":"f.txt","size":12,"path":"/p"},3]}"""))
        // An inbox mail's peer comes from from_addr.
        assertEquals(listOf("new", "k", "*", "a@x"), listOf(inbox.label, inbox.key, inbox.mark, inbox.peer))
        assertTrue(inbox.retry)
        assertEquals(listOf("f.txt"), inbox.files.map { it.name })
        // No status object: empty strings and no retry; an outbox mail names its recipient.
        val out = LiveJson.mail(JSONObject("""{"folder":"outbox","to_addr":"b@x","state":"tx","chunks":4,"got":"0","keyed":3}"""))
        assertEquals(listOf("", "b@x"), listOf(out.label, out.peer))
        assertEquals(false, out.retry)
        assertEquals(0.75f to "3/4 sent, gateway has 1", out.sending)
        assertEquals(0.25f to "resting the radio 6 s, gateway has 1/4",
            out.copy(detail = "resting:6").sending)
        // Spaces and the non-number x in got are expected not to count: chunks 0 and 1 give 2 of
        // 4.
        assertEquals(0.5f to "50% 2/4", out.copy(keyed = 1, got = "0, 1,x").sending)
        assertNull(inbox.sending)
    }

    @Test
    fun liveJsonHeardAndTabRules() {
        val heard = LiveJson.heard(JSONObject("""{"callsign":"XX0BBB","grid":"IO81","snr":-12,"last_heard":5}"""))
        // snr becomes a Double and last_heard a Long.
        assertEquals(listOf("XX0BBB", "IO81", -12.0, 5L), listOf(heard.call, heard.grid, heard.snr, heard.lastHeard))
        assertNull(LiveJson.heard(JSONObject("""{"callsign":"A","snr":null}""")).snr)
        // A null or non-number snr gives null, not an error.
        assertNull(LiveJson.heard(JSONObject("""{"callsign":"A","snr":"x"}""")).snr)
        assertEquals("", LiveJson.tab(JSONObject("""{"block":null}""")).block)
        // The nested get object is flattened into getState, getGot and getTotal.
        val tab = LiveJson.tab(JSONObject("""{"block":"b","get":{"state":"asking","got":1,"total":3}}"""))
        assertEquals(listOf("b", "asking", 1, 3), listOf(tab.block, tab.getState, tab.getGot, tab.getTotal))
    }

    @Test
    fun liveRadioBuildsLinesChannelsAndStationsFromTheStation() {
        // The hub address must be set before LiveRadio is built.
        System.setProperty("mellazo.hub", "http://127.0.0.1:1")
        val r = LiveRadio(ApplicationProvider.getApplicationContext<Context>(), Status(call = "XX0GGG", grid = "IO81QI"))
        // Polled every 500 ms on worker threads that post to the main looper.
        fun until(what: () -> Boolean) {
            val end = System.currentTimeMillis() + 15_000
            while (!what()) {
                // check throws IllegalStateException carrying the note and facts, which show how
                // far the station got.
                check(System.currentTimeMillis() < end) { "timed out; note ${r.note}, facts ${r.facts}" }
                // idle(0) runs what the worker threads have posted so far.
                Thread.sleep(100); TestUi.idle(0)
            }
        }
        until { r.facts.any { it.first == "modem73" } }
        assertEquals(-90, r.status.inDb)
        assertFalse(r.status.radioUp)
        // A file to our own call comes back as heard on the air and is saved.
        r.openChannel("XX0GGG")
        val name = "note-${System.nanoTime()}.txt"
        // The nano-time name keeps this file apart from any saved earlier.
        r.sendFile("XX0GGG", name, "73".toByteArray())
        until { r.lines.any { it.filePath.endsWith("/files/$name") } }
        // The last two lines are the one sent and the one that came back.
        val (mine, back) = r.lines.takeLast(2)
        assertEquals(listOf(true, Mark.Delivered, 1, Via.Radio), listOf(mine.mine, mine.mark, mine.keyed, mine.via))
        assertEquals(listOf(false, null, "\uD83D\uDCCE $name"), listOf(back.mine, back.mark, back.text))
        assertTrue(back.filePath.endsWith("/files/$name"))
        // A line's time is the last five characters of its stamp.
        assertEquals(back.stamp.takeLast(5), back.time)
        assertEquals(back.text, r.channels.first { it.name == "XX0GGG" }.summary)
        // You come first, placed by your locator; your own call heard back is not listed twice.
        until { r.heardAll.any { it.call == "XX0GGG" && it.grid == "IO81QI" } }
        // single fails if the own call, once heard back, were listed twice.
        val me = r.stations.single()
        assertEquals(listOf("XX0GGG", "IO81QI", null, false), listOf(me.call, me.place, me.snrDb, me.live))
    }
}
