/*
 * Simulates a radio link in memory for the UI, keeping status, chats, mail, frames and a
 * short-lived note in Compose state so screens recompose when any of them is replaced. While live,
 * a main-looper handler calls advance every step. advance puts the first queued line of your own
 * on air, moves it along piece by piece until it is Sent, and marks it Delivered later. send,
 * stopTx and undoQueued only change line marks and the onAir record, and every change swaps in a
 * whole new map or list instead of mutating one.
 */
package com.mellazo.app.radio

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.time.LocalTime
import java.time.format.DateTimeFormatter

/**
 * A software [Radio] that simulates traffic.
 *
 * A message of your own waits Queued, goes out piece by piece, and, two
 * seconds after it has gone, is marked Delivered.
 */
class SimulatedRadio(
    start: Status = Status(),
    startOnAir: Boolean = false,
    private val live: Boolean = true,
) : Radio {

    override var status: Status by mutableStateOf(start)
        private set
    override var onAir: OnAir? by mutableStateOf<OnAir?>(null)
        private set
    override var channel: String by mutableStateOf("#bulletin")
        private set
    override var channels: List<Channel> by mutableStateOf(sampleChannels)
        private set
    /**
     * Built again on each read, so your own station always comes first and follows the current
     * call and mode.
     */
    override val stations: List<MapStation>
        get() = listOf(
            MapStation(status.call, 51.2308, -2.3207, status.mode, "Frome", "", null, true)
        ) + sampleStations

    /**
     * Channels with no chat entry give an empty list.
     */
    override val lines: List<Line>
        get() = chats[channel] ?: emptyList()

    override val heard: List<Heard> = sampleHeard

    /**
     * Keyed by channel name; replaced as a whole on every change so readers of lines see the
     * update.
     */
    private var chats by mutableStateOf<Map<String, List<Line>>>(mapOf("#bulletin" to sampleLines))
    override var mails: List<Mail> by mutableStateOf(sampleMails)
        private set
    override var frames: List<Frame> by mutableStateOf(sampleFrames)
        private set
    override var note: String? by mutableStateOf<String?>(null)
        private set

    override var tick by mutableIntStateOf(0)
        private set
    /** The tick at which the line now on air started, so its seconds count from there. */
    private var airFrom = 0

    /**
     * One counter serves both new lines and new mails, so no two items made by this instance share
     * an id.
     */
    private var nextId = 100L

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Kept as a single instance so say can cancel the pending clear before it schedules a new one.
     */
    private val clearNoteLater = Runnable { note = null }

    /**
     * Reposts itself after each advance, so once started the step loop keeps running every
     * STEP_MS.
     */
    private val step = object : Runnable {
        override fun run() {
            advance()
            handler.postDelayed(this, STEP_MS)
        }
    }

    init {
        if (startOnAir) {
            chats = mapOf("#bulletin" to sampleLinesOnAir)
            onAir = OnAir(31L, 2, 3, 7, 0.66f)
            note = "Queued behind the message on air"
        }
        // When not live, no timer runs and the state only changes through direct calls.
        if (live) handler.postDelayed(step, STEP_MS)
    }

    override fun update(change: (Status) -> Status) {
        status = change(status)
    }

    override fun openChannel(name: String) {
        channel = name
        // Gives a new channel an empty chat so that lines and send have an entry to use.
        if (!chats.containsKey(name)) chats = chats + (name to emptyList())
        channels = channels.map {
            if (it.name == name) it.copy(unread = 0) else it
        }
    }

    override fun send(text: String) {
        val body = text.trim()
        if (body.isEmpty()) return
        // Ceiling division: a 250-character body gives (250 + 119) / 120 = 3 pieces.
        val pieces = (body.length + PIECE_CHARS - 1) / PIECE_CHARS
        // Read before the new line is added, so the note only appears when another message is
        // already on air.
        val queued = onAir != null
        val line = Line(
            id = nextId++,
            time = now(),
            from = status.call,
            text = body,
            mine = true,
            mark = Mark.Queued,
            pieces = pieces,
        )
        chats = chats + (channel to (lines + line))
        if (queued) say("Queued behind the message on air")

        // Prepended so the newest frame is first; its seconds are always shown as 00.
        frames = listOf(
            Frame(
                "${now()}:00",
                FrameKind.Bulletin,
                "${status.call} → $channel",
                null,
                "sent",
                body,
                true,
            )
        ) + frames
    }

    override fun removeChat(name: String) {
        // The bulletin channel can never be removed.
        if (name == "#bulletin") return
        channels = channels.filterNot { it.name == name }
        chats = chats - name
        // Names starting with # or & count as channels, and any other name as a direct chat.
        say(if (name.startsWith("#") || name.startsWith("&")) "Left $name" else "Deleted the chat with $name")
    }

    override fun clearChat(name: String) {
        chats = chats + (name to emptyList())
        channels = channels.map {
            if (it.name == name) it.copy(summary = "", time = "", unread = 0) else it
        }
        say("Cleared $name")
    }

    override fun stopTx() {
        // Does nothing when no message is on air; otherwise the line is Refused and its piece
        // counter is reset.
        val air = onAir ?: return
        onAir = null
        edit(air.lineId) { it.copy(mark = Mark.Refused, sendingPiece = 0) }
    }

    override fun undoQueued() {
        // Picks the last of your own queued lines in the current channel that has not started
        // sending.
        val queued = lines.lastOrNull { it.mine && it.mark == Mark.Queued && it.sendingPiece == 0 }
            ?: return
        if (onAir?.lineId == queued.id) return
        chats = chats + (channel to lines.filterNot { it.id == queued.id })
        note = null
    }

    override fun tune(freq: String, emission: String, preset: String) {
        status = status.copy(freq = freq, emission = emission, preset = preset)
        say(
            if (status.link == Link.Bluetooth)
                "Set the ${status.rig} to $freq $emission by hand: Bluetooth can't tune it yet"
            else
                "Tuned to $freq $emission + $preset"
        )
    }

    override fun getMail(id: Long) {
        mails = mails.map {
            if (it.id == id) it.copy(
                body = "Here are the photos from Saturday's walk. The view from the top was worth it.\n\nAnn",
                time = now(),
                day = "Today ${now()}",
                attachment = Attachment("bath-walk.jpg", "17.9 KB"),
                waiting = false,
            ) else it
        }
    }

    override fun readMail(id: Long) {
        mails = mails.map { if (it.id == id) it.copy(unread = false) else it }
    }

    override fun sendMail(to: String, subject: String, body: String, attachment: Attachment?) {
        // The new mail goes to the head of the Outbox, and a blank subject becomes "(no subject)".
        mails = listOf(
            Mail(
                id = nextId++,
                folder = Folder.Outbox,
                peer = to.trim(),
                subject = subject.trim().ifEmpty { "(no subject)" },
                body = body,
                time = now(),
                attachment = attachment,
            )
        ) + mails
        say("Mail queued for the gateway")
    }

    override fun deleteMail(id: Long) {
        mails = mails.filterNot { it.id == id }
    }

    override fun encrypt(value: String) {
        status = status.withEncrypt(value)
    }

    override fun dismissNote() {
        note = null
    }

    /** One step of the transmitter: starts the next queued line or moves the one on air along. */
    private fun advance() {
        tick += 1
        // While not listening, tick still counts up but nothing is transmitted.
        if (!status.listening) return

        val air = onAir
        if (air == null) {
            // Searches every channel and takes the first match in map order.
            val waiting = chats.values.flatten().firstOrNull { it.mine && it.mark == Mark.Queued }
                ?: return
            onAir = OnAir(waiting.id, 1, waiting.pieces, 0, 0f)
            airFrom = tick
            // Starting takes a whole step, so progress only begins to grow on the next one.
            edit(waiting.id) { it.copy(keyed = 1, mark = Mark.Sent, sendingPiece = 1) }
            return
        }

        // Each step adds 1 / (of × 12), so a 3-piece message needs 36 steps, or 9 seconds.
        val progress = air.progress + 1f / (air.of * STEPS_PER_PIECE)
        // With of = 3 and progress 0.4, 0.4 × 3 = 1.2 truncates to 1, which gives piece 2.
        val piece = (progress * air.of).toInt() + 1
        if (progress >= 1f) {
            onAir = null
            edit(air.lineId) { it.copy(sendingPiece = 0) }
            // Eight steps of 250 ms give the two-second delay, and the line is only changed if it
            // is still Sent.
            handler.postDelayed({
                edit(air.lineId) {
                    if (it.mark == Mark.Sent) it.copy(mark = Mark.Delivered) else it
                }
            }, STEP_MS * 8)
        } else {
            onAir = air.copy(air.lineId, minOf(piece, air.of), air.of, (tick - airFrom) / 4, progress)
            edit(air.lineId) {
                it.copy(sendingPiece = minOf(piece, air.of))
            }
        }
    }

    /**
     * Every call restarts the four-second timer, so the newest note gets its full time.
     */
    private fun say(text: String) {
        note = text
        if (live) {
            handler.removeCallbacks(clearNoteLater)
            handler.postDelayed(clearNoteLater, 4000)
        }
    }

    /**
     * Applies change to the line with this id, whichever chat holds it.
     */
    private fun edit(id: Long, change: (Line) -> Line) {
        chats = chats.mapValues { (_, lines) ->
            lines.map { if (it.id == id) change(it) else it }
        }
    }

    private fun now(): String = LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm"))

    private companion object {
        const val PIECE_CHARS = 120
        const val STEPS_PER_PIECE = 12
        const val STEP_MS = 250L
    }
}

/*
 * Fixed sample data for the simulated radio: a chat thread, the same thread while our message is
 * mid-transmission, the channel list, heard stations, map stations, mail folders and raw frames.
 * Every list is private and top-level, so only code in this file can read it. The sets are kept
 * consistent with each other by hand. Callsigns, times and signal numbers in one list reappear in
 * the others, so editing one entry usually means editing its echoes too.
 */

/**
 * Lines run in id order with rising times, and Day and Note rows carry an empty time and sender. The
 * fifth argument is true only on XX0GGG's rows. Those are also the only rows with a Mark and
 * keyed instead of via and snrDb. Row 6 is the only multi-piece line (pieces = 3) and has a
 * negative snr of -4.
 */
private val sampleLines = listOf(
    Line(1, "", "", "Saturday 21 Nov", false, LineKind.Day),
    Line(2, "22:41", "XX0AAA", "Pi gateway in Frome is up if anyone wants to test mail ✉️", false, via = Via.Radio, snrDb = 10),
    Line(3, "22:48", "XX0BBB", "cq cq from Bath, anyone about on 433.625? ☀️", false, via = Via.Radio, snrDb = 11),
    Line(4, "22:49", "XX0AAA", "Evening XX0BBB! Strong in Frome, 5/9 👍", false, via = Via.Radio, snrDb = 9),
    Line(5, "22:51", "XX0GGG", "Hi both, XX0GGG here. Phone station now live 📱", true, mark = Mark.Delivered, keyed = 1),
    Line(6, "22:52", "XX0BBB", "Net notes for Sunday: we meet on " +
        "433.625 NFM at 10:00, low power only, handhelds rest between blocks. " +
        "XX0GGG, can you run net control from Frome? I will relay from Bath if the ridge gets in the way.", false, via = Via.Radio, snrDb = -4, pieces = 3),
    Line(7, "22:54", "XX0AAA", "👍👍", false, via = Via.Radio, snrDb = -7),
    Line(8, "22:55", "XX0GGG", "Net control is fine, see you at 10:00. 73", true, mark = Mark.Delivered, keyed = 1),
    Line(9, "", "", "XX0CCC joined #bulletin", false, LineKind.Note),
)

// The same conversation while our own long message is still going out on air.
private val sampleLinesOnAir = listOf(
    Line(1, "", "", "Saturday 21 Nov", false, LineKind.Day),
    Line(4, "22:49", "XX0AAA", "Evening XX0BBB! Strong in Frome, 5/9 👍", false, via = Via.Radio, snrDb = 9),
    Line(5, "22:51", "XX0GGG", "Hi both, XX0GGG here. Phone station now live 📱", true, mark = Mark.Delivered, keyed = 1),
    Line(6, "22:52", "XX0BBB", "Net notes for Sunday: we meet on " +
        "433.625 NFM at 10:00, low power only.", false, via = Via.Radio, snrDb = -4),
    Line(31, "23:30", "XX0GGG", "Net control is fine. I will set up in Frome by " +
        "09:30, bring a flask and the Pi gateway so mail works too. " +
        "If the ridge blocks Bath, XX0BBB relays. Please check IN " +
        "levels before TX and keep to NARROW, low power indoors. " +
        "73 and see you then ☕", true, mark = Mark.Sent,
        keyed = 1, pieces = 3, sendingPiece = 2),
    Line(32, "", "", "Rest 6 s between blocks (handheld duty)", false, LineKind.Rest),
    Line(33, "23:31", "XX0GGG", "Also testing the phone mail screen tonight 📧", true, mark = Mark.Queued),
)

/**
 * Each direct channel's preview and time copy the last line from that station. XX0BBB shows row 6
 * cut off with an ellipsis at 22:52, and XX0AAA shows row 7 at 22:54. Only XX0BBB passes the extra
 * trailing value 1.
 */
private val sampleChannels = listOf(
    Channel("#bulletin", ChannelKind.Room, "everyone · radio + hub", "22:55"),
    Channel("#frome-bath-net", ChannelKind.Closed, "closed room · 3 members · [all] receipts", "22:31"),
    Channel("XX0BBB", ChannelKind.Direct, "Net notes for Sunday: we meet on…", "22:52", 1),
    Channel("XX0AAA", ChannelKind.Direct, "👍👍", "22:54"),
)

/**
 * Each number matches that callsign's sixth MapStation argument below (11, 9, 2, 6). XX0BBB and
 * XX0AAA also match their snr on chat rows 3 and 4.
 */
private val sampleHeard = listOf(
    Heard("XX0BBB", 11), Heard("XX0AAA", 9),
    Heard("XX0CCC", 2), Heard("XX0DDD", 6),
)

/**
 * Coordinates are decimal latitude and longitude. The two Internet-mode stations have a null
 * number. The trailing flag is true only for the three stations whose number is 6 or higher.
 */
private val sampleStations = listOf(
    MapStation("XX0BBB", 51.3811, -2.3590, Mode.RadioPlus, "Bath", "22:52", 11, true),
    MapStation("XX0AAA", 51.2290, -2.3050, Mode.InternetRadio, "Frome (gateway)", "22:54", 9, true),
    MapStation("XX0DDD", 51.3190, -2.2080, Mode.RadioPlus, "Trowbridge", "22:47", 6, true),
    MapStation("XX0CCC", 51.2050, -2.1800, Mode.Radio, "Warminster", "22:31", 2, false),
    MapStation("XX0EEE", 51.4545, -2.5879, Mode.Internet, "Bristol", "22:58", null, false),
    MapStation("XX0FFF", 51.0688, -1.7945, Mode.Internet, "Salisbury", "21:40", null, false),
)

/**
 * Every Sent mail sets delivered = true, and only the first three Inbox mails pass the trailing
 * true. qa-32k.bin at 32.0 KB appears both as the Sent test and as the Inbox reply. journey pairs
 * a time with a step, in order from Written to Delivered. Mail 3's display time holds a newline,
 * unlike the others.
 */
private val sampleMails = listOf(
    // Not yet fetched: only the size is known.
    Mail(1, Folder.Inbox, "ann@example.com",
        "Photos from the Bath walk", "", "", "", true, waiting = true,
        waitingSize = "18.2 KB"),
    Mail(2, Folder.Inbox, "wcr-qa@mail.testdesk.example", "Re: phone attachment test",
        "Arrived intact, checksum matches. 73", "23:12", "Today 23:12", true,
        attachment = Attachment("qa-32k.bin", "32.0 KB")),
    Mail(3, Folder.Inbox, "XX0BBB@mail.hub.example", "Net notes for Sunday",
        "Hi Sam,\n\nNotes for " +
            "the Sunday net:\n\n1. 433.625 NFM, vhf-fast, 10:00\n2. Low power, handhelds rest 6 s " +
            "between blocks\n3. You run net control from Frome, I relay from Bath if the ridge gets " +
            "in the way ⛰️\n\nPlan attached. Good luck with the phone app! 73\nXX0BBB", "22:40",
        "Today\n22:40", true,
        attachment = Attachment("net-plan.txt", "1.2 KB")),
    Mail(4, Folder.Inbox, "XX0AAA@mail.hub.example", "Re: aerial height at Frome",
        "Six metres on the mast should clear the ridge.", "Fri"),
    Mail(5, Folder.Inbox, "ann@example.com", "Hello from the hill",
        "Lovely day for it.", "Thu", attachment = Attachment("hill.jpg", "12.4 KB")),
    Mail(6, Folder.Inbox, "newsletter@rsgb.example", "Your callsign renewal reminder",
        "Your licence is due for revalidation.", "14 Nov"),
    Mail(7, Folder.Sent, "wcr-qa@mail.testdesk.example", "Phone attachment test",
        "Sending qa-32k.bin from the phone " +
            "over vhf-fast. Please confirm it arrives intact. 73 de XX0GGG",
        "23:04", "Today 23:04",
        attachment = Attachment("qa-32k.bin", "32.0 KB"),
        delivered = true,
        journey = listOf("23:04" to "Written", "23:05" to "On air",
            "23:07" to "At gateway XX0GGG", "23:07" to "Sent on", "23:08" to "Delivered")),
    Mail(8, Folder.Sent, "XX0BBB@mail.hub.example", "Re: Net notes for Sunday", "Count me in. 73", "22:45", "Today 22:45", delivered = true),
    Mail(9, Folder.Sent, "ann@example.com", "Walk photos?", "Did you get any good ones?", "Fri", "Fri 18:02", delivered = true),
)

/**
 * Frames run newest first. The one frame with sent = true has a null number and the state "sent".
 * Received frames carry a number and either "rf" or "internet".
 */
private val sampleFrames = listOf(
    Frame("23:31:08", FrameKind.Bulletin, "XX0GGG → #bulletin", null, "sent", "Also testing the phone mail screen tonight 📧", sent = true),
    Frame("23:30:41", FrameKind.Receipt, "XX0AAA → XX0GGG", 10, "rf"),
    Frame("23:24:55", FrameKind.Mail, "XX0GGG → XX0GGG", 8, "rf", "chunk 3/3 · wcr-qa@mail.testdesk.example"),
    Frame("23:22:03", FrameKind.Direct, "XX0BBB → XX0GGG", 11, "rf", "Heard the 3 pieces fine 👍"),
    Frame("23:19:47", FrameKind.Bulletin, "XX0CCC → #bulletin", 2, "internet", "See you all Sunday"),
)
