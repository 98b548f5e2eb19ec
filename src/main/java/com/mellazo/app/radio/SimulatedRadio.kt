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
            if (it.name == name) it.copy(preview = "", time = "", unread = 0) else it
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
                date = "Today ${now()}",
                attachment = Attachment("bath-walk.jpg", "17.9 KB"),
                headerOnly = false,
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
                to = to.trim(),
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
        status = withEncrypt(status, value)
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
            // Starting takes a whole step, so progress only begins to grow on the next one.
            edit(waiting.id) { it.copy(attempt = 1, mark = Mark.Sent, sendingPiece = 1) }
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
            onAir = air.copy(air.lineId, minOf(piece, air.of), air.of, tick / 4, progress)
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
