/*
 * Runs the real station in-process through the wcr_mobile bindings and turns its JSON answers into
 * Compose state that the screens read. On construction it either starts the station, with a daemon
 * poller that reads status and chat snapshots every POLL_MS and also fetches traffic, mail and the
 * hub's node list, or, when stopped, runs only a tick and network loop. Worker threads only call
 * the bindings or HTTP and post results through the main Handler, so every Compose state write
 * happens on the main thread. User actions first change local state, then call the station on a
 * background thread and report the outcome through show(). The "settings" preferences hold setup
 * that outlives a restart, and "chat_seen" holds read marks and which chats and mails have already
 * rung.
 */
package com.mellazo.app.radio

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import org.json.JSONObject
import uniffi.wcr_mobile.StationSetup
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.concurrent.thread

/**
 * The real radio: an in-process station reached through the wcr_mobile bindings.
 * This class polls it and lifts its answers into the shapes the screens read.
 */
class LiveRadio(
    private val context: Context,
    start: Status,
    private val sample: Radio = SimulatedRadio(start, live = false),
) : Radio {

    // Opens on the Bluetooth link; the first poll fills in the rest.
    private val statusState = mutableStateOf(
        start.copy(
            link = Link.Bluetooth, btAudio = BtAudio.Modem73,
            radioUp = false, radioNote = "starting\u2026", setUp = true, real = true,
        ),
    )
    /**
     * Backed by Compose state, so screens that read status recompose when applyStatus or an action
     * replaces it.
     */
    override val status: Status get() = statusState.value

    /**
     * Starts on the default room, which removeChat refuses to remove and applyChat always lists
     * first.
     */
    private val channelState = mutableStateOf("#bulletin")
    override val channel: String get() = channelState.value

    /**
     * Seeded with the default room so the chat list is not empty before the first snapshot;
     * applyChat replaces the whole list on every poll.
     */
    private val channelsState = mutableStateOf(listOf(Channel("#bulletin", ChannelKind.Room, "", "")))
    override val channels: List<Channel> get() = channelsState.value

    /**
     * Filled by applyStatus only with heard rows that carry a numeric SNR.
     */
    private val heardState = mutableStateOf<List<Heard>>(emptyList())
    override val heard: List<Heard> get() = heardState.value

    /**
     * Non-null only while the last status reported ptt_on.
     */
    private val onAirState = mutableStateOf<OnAir?>(null)
    override val onAir: OnAir? get() = onAirState.value

    /**
     * Set by show and cleared four seconds later, or at once by dismissNote.
     */
    private val noteState = mutableStateOf<String?>(null)
    override val note: String? get() = noteState.value

    /**
     * Bumped on every applied poll and by the stopped loop, so readers recompose about twice a
     * second even when nothing else changes.
     */
    private val tickState = mutableIntStateOf(0)
    override val tick: Int get() = tickState.intValue

    /** Whether the experimental vhf-fast preset may be used on the Bluetooth link. */
    private val btFastState = mutableStateOf(
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("bt_vhf_fast", false),
    )
    /**
     * Read from preferences once at construction; switchBtFast keeps this state and the preference
     * in step.
     */
    val btFast: Boolean get() = btFastState.value

    // The presets this link is allowed to run; vhf-fast only when switched on.
    val presetsAllowed: Set<String>
        get() = if (btFast) BT_PRESETS + "vhf-fast" else BT_PRESETS

    /**
     * Switch vhf-fast on or off. Saved for the next start and written to the
     * running station as well.
     */
    fun switchBtFast(on: Boolean) {
        // Going back restores the preset set aside when vhf-fast was switched on.
        val prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
        // When switching off, this takes the preset set aside at switch-on if it is one of
        // BT_PRESETS, else "vhf-fm"; when switching on it is unused. For example, a saved
        // "hf-weak" comes back as "hf-weak".
        val back = if (!on && prefs.getString(BT_FAST_BEFORE, null) != null)
            prefs.getString(BT_FAST_BEFORE, null).let { if (it in BT_PRESETS) it!! else "vhf-fm" }
        else "vhf-fm"
        // Only set aside when not already on vhf-fast, so switching on twice does not overwrite
        // the saved preset with vhf-fast itself.
        if (on && status.preset != "vhf-fast")
            prefs.edit().putString(BT_FAST_BEFORE, status.preset).apply()
        val preset = if (on) "vhf-fast" else back
        // State changes before the station answers, so the screen shows the new preset at once
        // even if the station later refuses it.
        btFastState.value = on
        statusState.value = status.copy(preset = preset)
        prefs.edit().putBoolean("bt_vhf_fast", on).putString("preset", preset).apply()
        // The preset is only written when the first setting was taken.
        thread(isDaemon = true) {
            // A null from radioSetting counts as accepted, and a thrown exception becomes its
            // message, so rejected is null only when both writes went through.
            val rejected = runCatching {
                uniffi.wcr_mobile.radioSetting(
                    "bt_vhf_fast", if (on) "on" else "off",
                ) ?: uniffi.wcr_mobile.radioSetting("preset", preset)
            }.getOrElse { it.message ?: it.toString() }
            // show touches Compose state and the Handler, so it runs on the main thread.
            main.post {
                show(
                    if (rejected != null) "Saved for the next start. The station said: $rejected"
                    else if (on) "Now running vhf-fast (experimental)"
                    else "Back to $preset",
                )
            }
        }
    }

    /**
     * Always empty here; live mail is read through inbox, sentMail and waitingMail instead.
     */
    override val mails: List<Mail> = emptyList()
    override val frames: List<Frame> = emptyList()

    // You first, then stations heard on air with a locator, then the network's
    // stations that were not heard on air.
    override val stations: List<MapStation>
        get() {
            val me = gridToLatLon(status.grid) ?: (51.5 to -0.1) // London when the grid gives no position
            // Your own entry is never direct and has no SNR or last-heard text.
            val mine = MapStation(
                call = status.call, lat = me.first, lon = me.second,
                mode = status.mode, place = status.grid,
                lastHeard = "", snrDb = null, live = false,
            )
            // Epoch seconds, the unit lastHeard is compared in: a row heard over radio 1,000 s ago
            // is direct, 2,000 s ago is not, and an "inet" or "lan" row never is.
            val now = System.currentTimeMillis() / 1_000
            // Upper-cased so your own call is left out of both lists whatever its case.
            val myCall = status.call.uppercase()
            // Direct means heard over radio within the last half hour.
            val heardOnAir = airGrids.values
                .filter { it.call.uppercase() != myCall }
                .mapNotNull { row ->
                    val p = gridToLatLon(row.grid) ?: return@mapNotNull null
                    // An unknown mode id falls back to Mode.Radio.
                    MapStation(
                        call = row.call, lat = p.first, lon = p.second,
                        mode = Mode.entries.firstOrNull { it.id == row.mode } ?: Mode.Radio,
                        place = row.grid,
                        lastHeard = whenText(row.lastHeard),
                        snrDb = row.snr?.toInt(),
                        live = row.medium != "inet" && row.medium != "lan" &&
                            now - row.lastHeard < 1_800,
                    )
                }
            // A call heard on air is dropped from the hub's list, so each station appears once,
            // with the on-air entry winning.
            val heardCalls = heardOnAir.map { it.call.uppercase() }.toSet()
            val neighbours = netStations.filter {
                it.call.uppercase() != myCall &&
                    it.call.uppercase() !in heardCalls
            }
            // Order matters to readers: index 0 is always you.
            return listOf(mine) + heardOnAir + neighbours
        }

    // Stations heard on air that announced a locator, by upper-case call.
    private val airGridsState = mutableStateOf<Map<String, HeardRow>>(emptyMap())
    /**
     * Keyed by upper-case call and kept across polls, so a station keeps its last announced
     * locator after later rows arrive without one.
     */
    private val airGrids: Map<String, HeardRow> get() = airGridsState.value

    // Stations the hub lists, fetched from the network.
    private val netStationsState = mutableStateOf<List<MapStation>>(emptyList())
    /**
     * Replaced only by a successful hub read; a failed read leaves the previous stations on the
     * map.
     */
    private val netStations: List<MapStation> get() = netStationsState.value
    /**
     * Plain text rather than Compose state; it reaches the screen through the facts list the next
     * time a status is applied.
     */
    private var netNote: String = "not read yet"

    private val inboxState = mutableStateOf<List<LiveMail>>(emptyList())
    /**
     * Replaced on each mail fetch, newest id first.
     */
    val inbox: List<LiveMail> get() = inboxState.value
    // The outbox and sent folders, merged.
    private val sentMailState = mutableStateOf<List<LiveMail>>(emptyList())
    /**
     * Outbox and sent rows deduplicated by id, newest first.
     */
    val sentMail: List<LiveMail> get() = sentMailState.value
    // What the gateway holds for us.
    private val waitingMailState = mutableStateOf<List<WaitingMail>>(emptyList())
    val waitingMail: List<WaitingMail> get() = waitingMailState.value

    private val mailTabState = mutableStateOf(MailTab())
    /**
     * A tab read that fails to parse keeps the previous value; getWaiting writes a temporary one.
     */
    val mailTab: MailTab get() = mailTabState.value

    private val trafficState = mutableStateOf<List<TrafficRow>>(emptyList())
    /**
     * Newest first, capped at 300 rows, grown a page at a time by fetchTraffic.
     */
    val traffic: List<TrafficRow> get() = trafficState.value
    /**
     * The seq cursor for the next traffic read; only the poller thread touches it.
     */
    private var trafficLast = 0L

    private val heardAllState = mutableStateOf<List<HeardRow>>(emptyList())
    /**
     * Every heard row from the last status, newest lastHeard first.
     */
    val heardAll: List<HeardRow> get() = heardAllState.value

    /** Headline for the Radio page: a state and a line explaining it. */
    private val headlineState = mutableStateOf("NOT LINKED" to "starting the station\u2026")
    /**
     * applyStatus rewrites this on every status; apply keeps a headline beginning with "STATION"
     * when the station gives no answer.
     */
    val headline: Pair<String, String> get() = headlineState.value

    /** True while the link is up and audio from the radio arrived in the last few seconds. */
    private val hearingState = mutableStateOf(false)
    /**
     * Set by applyStatus: linked and audio bytes arrived within the last five seconds.
     */
    val hearing: Boolean get() = hearingState.value
    /**
     * elapsedRealtime in ms when the byte count from the radio last grew; 0 means no bytes have
     * ever arrived.
     */
    private var fromRadioAt = 0L
    /**
     * The last byte count seen, so growth can be detected between polls.
     */
    private var lastFromRadio = 0L

    // When the radio last echoed a keyed frame (0x09), and the count at that time.
    private var confirmAt = 0L
    /**
     * The last echo count seen; confirmAt moves only when this count grows.
     */
    private var lastConfirms = 0L

    /** Last station heard, for the Radio page. */
    private val lastHeardState = mutableStateOf("nobody yet")
    /**
     * Call and age of the most recently heard row, or "nobody yet".
     */
    val lastHeard: String get() = lastHeardState.value

    /** What each layer of the link is doing, for the Radio page. */
    private val factsState = mutableStateOf<List<Pair<String, String>>>(listOf("Station" to "starting\u2026"))
    /**
     * Rebuilt from scratch on each status; before the first one it only says the station is
     * starting.
     */
    val facts: List<Pair<String, String>> get() = factsState.value

    /**
     * Everything a debug report collects, in one string: the headline, the
     * Bluetooth link's log, the facts, the station's log and its last status.
     */
    fun debugLog(): String = buildString {
        // The header stamps local time trimmed to whole seconds.
        appendLine("weechat-radio Android 1.1.0 build 1010099 debug log, ${java.time.LocalDateTime.now().withNano(0)}")
        appendLine("Headline: ${headline.first} (${headline.second})")
        appendLine()
        appendLine("== Radio link (app Bluetooth)")
        // The Bluetooth link's own log comes first, so it is present even when the station cannot
        // be read.
        link.log().forEach { appendLine(it) }
        appendLine()
        appendLine("== Facts")
        facts.forEach { appendLine("${it.first}: ${it.second}") }
        appendLine()
        appendLine("== Station log (last 150 lines)")
        // Read synchronously on the caller's thread; a failing read is written into the report
        // instead of ending it.
        runCatching { uniffi.wcr_mobile.stationLog(150u) }
            .onSuccess { appendLine(it) }
            .onFailure { appendLine("cannot read: $it") }
        appendLine()
        appendLine("== Station status")
        // The last status as applyStatus printed it, or the placeholder if none has been applied.
        appendLine(lastStatusJson)
    }

    /**
     * Channel id to its lines, replaced as a whole by each chat snapshot.
     */
    private val chatsState = mutableStateOf<Map<String, List<Line>>>(emptyMap())
    private var lastStatusJson: String = "(the station has not answered)"

    /**
     * Every worker thread posts its results here; show also uses it for the note's timer.
     */
    private val main = Handler(Looper.getMainLooper())
    private val link = RadioLink(context)
    /**
     * Read once at construction, so changing the preference only takes effect for the next
     * LiveRadio.
     */
    val stationOn: Boolean =
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("station_on", true)

    /**
     * Runs after the fields above it and before those declared below, including seen, chatShown,
     * mailShown and startStamp.
     */
    init {
        // The first paired radio names the rig.
        val radioName = link.pairedRadios().firstOrNull()?.name ?: "VR-N76"
        // With no paired radio the rig address stays empty.
        statusState.value = status.copy(
            rig = radioName,
            btAddress = link.pairedRadios().firstOrNull()?.address ?: "",
        )
        // Either the full station with its poller, or only the clock and network map.
        if (stationOn) {
            runStation(start, radioName)
        } else {
            // Stopped: only the clock and the network map keep running.
            statusState.value = status.copy(listenInBackground = false, radioNote = "station stopped")
            headlineState.value = "STATION STOPPED" to "nothing is heard or sent until you press Start station"
            factsState.value = listOf("Station" to "stopped by you on the Radio page")
            // Ticks every POLL_MS and reads the hub every NET_EVERY passes, starting with the
            // first; the HTTP read blocks this thread, so a slow hub delays ticks by up to its two
            // 8 s timeouts.
            thread(isDaemon = true, name = "stopped") {
                var i = 0
                while (true) {
                    main.post { tickState.intValue = tickState.intValue + 1 }
                    if (i % NET_EVERY == 0) fetchNetwork()
                    i++
                    Thread.sleep(POLL_MS)
                }
            }
        }
    }

    private val seen = context.getSharedPreferences("chat_seen", Context.MODE_PRIVATE)
    private val chatShown = mutableSetOf<String>()
    private val mailShown = mutableSetOf<String>()
    private val startStamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK).format(Date())

    /** Start the station and poll it every half second. */
    private fun runStation(start: Status, radioName: String) {
        // Started before the setup is built because the setup passes link.port to the station.
        link.start()
        // The frequency goes over in kHz, for example "145.500" becomes 145500, and a preset this
        // link may not run, such as a saved vhf-fast with btFast off, becomes "vhf-fm".
        val setup = StationSetup(
            context.filesDir.resolve("wcr").path,
            start.call,
            start.grid,
            start.mode.id,
            khz(start.freq).toUInt(),
            if (start.preset in presetsAllowed) start.preset else "vhf-fm",
            context.applicationInfo.nativeLibraryDir + "/libmodem73.so",
            link.port.toUShort(),
            radioName,
            btFast,
        )
        // startStation answers null on success or an error text; an exception is turned into its
        // message.
        thread(isDaemon = true, name = "station") {
            val error = runCatching { uniffi.wcr_mobile.startStation(setup) }
                .getOrElse { it.message ?: it.toString() }
            // On failure the thread ends without polling, so apply never runs and the "STATION DID
            // NOT START" headline stays.
            if (error != null) {
                Log.w(TAG, "station did not start: $error")
                main.post {
                    statusState.value = status.copy(radioUp = false, radioNote = error)
                    factsState.value = listOf("Station" to "did not start: $error")
                    headlineState.value = "STATION DID NOT START" to error
                    show(error)
                }
                return@thread
            }
            // With 500 ms polls: traffic every 4 passes (2 s), mail every 6 (3 s), network every
            // 120 (60 s), all on the first pass; their blocking calls stretch the interval.
            var i = 0
            while (true) {
                // A failed read gives an empty string, which apply treats as no answer.
                val statusJson = runCatching { uniffi.wcr_mobile.stationStatus() }.getOrDefault("")
                val chatJson = runCatching { uniffi.wcr_mobile.chatSnapshot() }.getOrDefault("")
                // Parsing happens on the main thread, where the state it writes lives.
                main.post { apply(statusJson, chatJson) }
                if (i % 4 == 0) fetchTraffic()
                if (i % 6 == 0) fetchMail()
                if (i % NET_EVERY == 0) fetchNetwork()
                i++
                Thread.sleep(POLL_MS)
            }
        }
    }

    override fun openChannel(name: String) {
        // Only changes which conversation lines returns; read marks follow viewing, which is set
        // separately.
        channelState.value = name
    }

    /**
     * A channel with no snapshot yet shows no lines.
     */
    override val lines: List<Line> get() = chatsState.value[channel] ?: emptyList()

    override fun send(text: String) {
        // Captured before the thread starts, so switching channels while it runs does not redirect
        // the message.
        val target = channel
        thread {
            val err = runCatching { uniffi.wcr_mobile.chatSend(target, text) }
                .getOrElse { it.message ?: it.toString() }
            if (err != null) main.post { show(err) }
        }
    }

    override fun dismissNote() { noteState.value = null }
    override fun stopTx() { show("Stop is not wired to the real radio yet") }
    override fun undoQueued() { show("Undo is not wired to the real radio yet") }
    /**
     * Removed locally at once; if the station still lists the chat, the next snapshot brings it
     * back.
     */
    override fun removeChat(name: String) {
        // Rooms are left, direct chats deleted; the default room stays.
        if (name == "#bulletin") return
        channelsState.value = channels.filterNot { it.name == name }
        chatsState.value = chatsState.value - name
        // "#" and "&" names are rooms; this only chooses the wording of the note.
        val leaving = name.startsWith("#") || name.startsWith("&")
        thread(isDaemon = true) {
            val error = runCatching { uniffi.wcr_mobile.chatRemove(name) }
                .getOrElse { it.message ?: it.toString() }
            main.post {
                if (error != null) show("Not removed: $error")
                else if (leaving) show("Left $name") else show("Deleted the chat with $name")
            }
        }
    }
    /**
     * Emptied locally at once; the next chat snapshot replaces the lines with whatever the station
     * holds.
     */
    override fun clearChat(name: String) {
        chatsState.value = chatsState.value + (name to emptyList())
        channelsState.value = channels.map {
            if (it.name == name) it.copy(summary = "", time = "", unread = 0) else it
        }
        thread(isDaemon = true) {
            val error = runCatching { uniffi.wcr_mobile.chatClear(name) }
                .getOrElse { it.message ?: it.toString() }
            main.post { show(if (error != null) "Not cleared: $error" else "Cleared $name") }
        }
    }
    override fun deleteMail(id: Long) {}

    /**
     * The status poll later overwrites the encryption fields with what the station reports.
     */
    override fun encrypt(value: String) {
        statusState.value = status.withEncrypt(value)
        thread(isDaemon = true) {
            val error = runCatching { uniffi.wcr_mobile.radioSetting("encrypt", value) }
                .getOrElse { it.message ?: it.toString() }
            if (error != null) main.post { show("Encryption not changed: $error") }
        }
    }

    override fun tune(freq: String, emission: String, preset: String) {
        // A preset this link may not run keeps the current one. The frequency
        // is only noted; it is dialled on the radio by hand.
        val effectivePreset = if (preset in presetsAllowed) preset else status.preset
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
            .putString("freq", freq)
            .putString("preset", effectivePreset)
            .apply()
        // Compared before status is replaced, so it tells whether the frequency actually moved.
        val moved = freq != status.freq
        statusState.value = status.copy(preset = effectivePreset, freq = freq)
        thread {
            // The preset is only written when the frequency was accepted, since a null answer lets
            // the elvis go on; a thrown exception becomes its message.
            val err = runCatching {
                uniffi.wcr_mobile.radioSetting("freq", freq)
                    ?: uniffi.wcr_mobile.radioSetting("preset", effectivePreset)
            }.getOrElse { it.message ?: it.toString() }
            main.post {
                show(when {
                    err != null -> "Saved for the next start. The station said: $err"
                    // status.rig is read when the post runs on the main thread.
                    moved -> "Now ${freq} MHz. Dial $freq on the ${status.rig} by hand."
                    else -> "Now running $effectivePreset"
                })
            }
        }
    }

    override fun getMail(id: Long) { show(NO_MAIL) }
    override fun sendMail(to: String, subject: String, body: String, attachment: Attachment?) {
        show(NO_MAIL)
    }

    /**
     * Before and after are compared so only changed settings are written.
     */
    override fun update(change: (Status) -> Status) {
        val before = statusState.value
        statusState.value = change(before)
        // Only what changed is saved.
        val after = statusState.value
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().apply {
            // The saved call is trimmed and upper-cased, while the state keeps whatever change
            // returned.
            if (after.call != before.call || after.grid != before.grid) {
                putString("call", after.call.trim().uppercase())
                    .putString("grid", after.grid.trim())
            }
            if (after.setUp != before.setUp) putBoolean("setup_done", after.setUp)
            if (after.listenInBackground != before.listenInBackground)
                putBoolean("listen_in_background", after.listenInBackground)
        }.apply()
    }
    /**
     * Compared with the call and grid the station was started with, so it stays true after an edit
     * until the next construction.
     */
    val restartNeeded: Boolean get() = status.call != runningCall || status.grid != runningGrid
    val runningCall = start.call
    val runningGrid = start.grid

    /** Show a note for four seconds. */
    private fun show(text: String) {
        noteState.value = text
        // Removing by the NOTE token cancels the previous clear, so each new note gets its full
        // four seconds.
        main.removeCallbacksAndMessages(NOTE)
        // The clear is scheduled on the uptimeMillis clock that postAtTime uses.
        main.postAtTime({ noteState.value = null }, NOTE, android.os.SystemClock.uptimeMillis() + 4_000)
    }

    /**
     * The public way for screens to put up a note.
     */
    fun say(text: String) {
        show(text)
    }

    // --- the station ----------------------------------------------------

    private fun apply(statusJson: String, chatJson: String) {
        // The tick moves even when the station gave no answer.
        tickState.intValue = tickState.intValue + 1
        // A parse failure is swallowed, leaving the previous poll's state showing.
        if (statusJson.isNotEmpty()) runCatching { applyStatus(JSONObject(statusJson)) }
        else if (!headline.first.startsWith("STATION")) {
            headlineState.value = "NOT LINKED" to "the station is not answering yet"
        }
        if (chatJson.isNotEmpty()) runCatching { applyChat(JSONObject(chatJson)) }
    }

    private fun applyStatus(j: JSONObject) {
        // A stopped station says why; nothing else is read then.
        val stopped = j.optString("stopped").ifEmpty { null }
        if (stopped != null) {
            statusState.value = status.copy(
                radioUp = false,
                radioNote = "station stopped: $stopped",
            )
            headlineState.value = "STATION STOPPED" to stopped
            return
        }
        // Missing levels default to -90 dB, which level clamps to 0.
        val inDb = j.optDouble("audio_in_db", -90.0)
        val outDb = j.optDouble("audio_out_db", -90.0)
        // A positive value is shown in MHz, for example 145500 becomes "145.500"; 0 keeps the last
        // frequency.
        val khz = j.optInt("freq_khz", 0)
        statusState.value = status.copy(
            preset = j.optString("preset").ifEmpty { status.preset },
            freq = if (khz > 0) "%.3f".format(Locale.ROOT, khz / 1000.0) else status.freq,
            // Older stations do not report these, so the last known values hold.
            encryptAccepted = j.optBoolean("encrypt_accepted", status.encryptAccepted),
            encryptDefault = j.optBoolean("encrypt_default", status.encryptDefault),
            encryptChats = j.optJSONObject("encrypt_chats")?.let { obj ->
                obj.keys().asSequence().associateWith { obj.optBoolean(it) }
            } ?: status.encryptChats,
            // Key swaps in progress, by peer.
            encryptSwaps = j.optJSONObject("encrypt_swaps")?.let { obj ->
                obj.keys().asSequence().associateWith { peer ->
                    val swap = obj.getJSONObject(peer)
                    KeySwap(
                        swap.optString("state"),
                        swap.optInt("tries"), swap.optInt("of", 3),
                        swap.optLong("next_at"), swap.optLong("since"),
                    )
                }
            } ?: emptyMap(),
            inLevel = level(inDb),
            inDb = inDb.toInt(),
            outLevel = level(outDb),
            outDb = outDb.toInt(),
            snrDb = j.optDouble("snr", 0.0).toInt(),
            occupancy = j.optInt("occupancy_pct", 0),
            queue = j.optInt("queue_out", 0),
            retry = j.optInt("retries", 0),
            radioNote = j.optString("tnc"),
            radioUp = j.optBoolean("tnc_ok", false),
            hubUp = j.optBoolean("hub_ok", false),
        )
        // Only ptt_on is read here; the OnAir values are fixed.
        onAirState.value = if (j.optBoolean("ptt_on")) OnAir(-1, 1, 1, 0, 0f) else null

        // elapsedRealtime is monotonic, so the ages below are not affected by clock changes.
        val now = android.os.SystemClock.elapsedRealtime()
        // Growth of the byte count from the radio is the only sign that audio arrived.
        val rx = link.bytesFromRadio
        if (rx > lastFromRadio) {
            lastFromRadio = rx
            fromRadioAt = now
        }
        // The radio's echo of keyed frames (0x09).
        val confirms = j.optJSONObject("bt_rx_frames")?.optLong("0x09") ?: 0L
        // A growing echo count marks when the radio last confirmed a keyed frame.
        if (confirms > lastConfirms) {
            lastConfirms = confirms
            confirmAt = now
        }

        val keyed = j.optBoolean("ptt_on")
        // Linked needs both the Bluetooth channel open and the station reporting tnc_ok.
        val linked = link.open && j.optBoolean("tnc_ok")
        // Seconds since audio last came from the radio, or -1 if it never did.
        val lastAudioS = if (fromRadioAt > 0) (now - fromRadioAt) / 1000 else -1

        // A negative age, meaning no audio yet, never counts as hearing.
        val hearing = linked && lastAudioS in 0..5
        hearingState.value = hearing
        // With no tnc text from the station, the last Bluetooth log line explains a missing link.
        val detail = j.optString("tnc").ifEmpty { link.log().lastOrNull().orEmpty() }
        // Cases are tried in order: no link beats keying, and keying beats the audio age.
        headlineState.value = when {
            !linked -> "NOT LINKED" to (detail.ifEmpty { "the station has not reached the radio" })
            // An echo within the last three seconds.
            keyed && now - confirmAt < 3_000L -> "TRANSMITTING" to
                "the radio is confirming the audio it keys"
            keyed -> "SENDING TO RADIO" to
                "audio is going to the radio; check its TX light, it sends no TX echo"
            else -> if (lastAudioS < 0) "CHANNEL OPEN" to "nothing has come from the radio yet (no audio, no replies)"
                else if (lastAudioS <= 5) "LINKED" to "the radio is sending audio now"
                else "LINKED, RADIO QUIET" to "last audio from the radio ${lastAudioS} s ago"
        }
        // Overwrites radioUp and radioNote just copied from the status, so screens follow the
        // headline instead.
        statusState.value = statusState.value.copy(radioUp = linked, radioNote = headline.first.lowercase())

        // Facts for the Radio page.
        val myLines = chatsState.value.values.flatten().count { it.mine }
        val heardLines = chatsState.value.values.flatten().count { !it.mine && it.kind == LineKind.Message }
        val facts = buildList {
            add("Bluetooth channel" to (if (link.open) "open (${link.radio?.name})" else "closed"))
            // The suffix joins the value, since "to" binds looser than "+": 12345 bytes arriving
            // shows "12,345 · arriving now", with the default locale's grouping.
            add("Bytes from radio" to "%,d".format(rx) +
                if (lastAudioS in 0..5) " \u00b7 arriving now" else "")
            add("Bytes to radio" to "%,d".format(link.bytesToRadio))
            add("TX echoes from radio" to confirms.toString())
            add("Key asked by modem73" to (if (keyed) "yes, now" else "no"))
            add("SBC errors" to j.optLong("sbc_decode_errors", 0).toString())
            add("IN / OUT" to String.format("%.1f / %.1f dB", inDb, outDb))
            add("modem73" to (j.optString("modem_down").ifEmpty {
                val running = j.optString("preset_running")
                if (running.isNotEmpty()) "running ($running)" else "not running yet"
            }))
            // The preset and frequency join into one value, and the frequency reads "not set" when
            // freq_khz is 0 or missing.
            add("Preset \u00b7 frequency" to j.optString("preset") + " \u00b7 " +
                if (khz > 0) "%.3f MHz".format(khz / 1000.0) else "not set")
            // A positive snr_ts shows that something was decoded; the SNR is printed only then.
            add("Last decode SNR" to if (j.optLong("snr_ts", 0) > 0) "%.1f dB".format(j.optDouble("snr", 0.0)) else "nothing decoded yet")
            add("Waiting to send" to j.optInt("queue_out", 0).toString())
            add("Your lines / lines heard" to "$myLines / $heardLines")
            add("Heard on air with a locator" to airGrids.values.joinToString(" ") { it.call }
                .ifEmpty { "none yet" })
            add("Network map" to netNote)
        }
        factsState.value = facts

        // Kept printed with one-space indent for debugLog.
        lastStatusJson = j.toString(1)
        val pairs = j.optJSONArray("heard").objects()
        // Newest first, so later readers see the latest row for each call first.
        heardAllState.value = pairs.map(LiveJson::heard).sortedByDescending { it.lastHeard }
        // A row with a grid replaces the known one; a row without a grid only
        // refreshes when and how the known station was heard.
        airGridsState.value = heardAll.fold(airGrids) { grids, row ->
            val who = row.call.uppercase()
            val known = grids[who]
            when {
                row.grid.isNotEmpty() -> grids + (who to row)
                known != null -> grids + (who to known.copy(
                    medium = row.medium, lastHeard = row.lastHeard, snr = row.snr ?: known.snr,
                ))
                else -> grids
            }
        }
        // Only stations with an SNR.
        heardState.value = pairs.mapNotNull {
            val snr = it.optDouble("snr")
            if (snr.isNaN()) null else Heard(it.optString("callsign"), snr.toInt())
        }
        // The age is in seconds: 150 s shows "2 min ago", 7,200 s shows "2 h ago", and a row
        // without a time shows "heard".
        lastHeardState.value = pairs.maxByOrNull { it.optLong("last_heard") }?.let {
            val age = System.currentTimeMillis() / 1_000 - it.optLong("last_heard")
            "${it.optString("callsign")} \u00b7 ${when {
                it.optLong("last_heard") <= 0 -> "heard"
                age < 60 -> "just now"
                age < 3_600 -> "${age / 60} min ago"
                else -> "${age / 3_600} h ago"
            }}"
        } ?: "nobody yet"
    }

    private fun applyChat(j: JSONObject) {
        // Conversations map to their lines by id, replacing every chat at once.
        val convs = j.optJSONArray("convs").objects()
        chatsState.value = convs.associate { conv ->
            conv.optString("id") to conv.optJSONArray("lines").objects().map(::line)
        }
        // The default room is first even when the station sends no lines for it, and distinct
        // drops its second mention.
        val order = (listOf("#bulletin") + convs.map { it.optString("id") }).distinct()
        // noteUnread also moves read marks and rings notifications, so it runs once per channel on
        // each snapshot.
        val unread = order.associateWith { noteUnread(it, chatsState.value[it] ?: emptyList()) }
        // The preview reads "You: text" for your own last line, "from: text" in rooms, and just
        // the text in direct chats.
        channelsState.value = order.map { id ->
            val last = chatsState.value[id]?.lastOrNull()
            val room = id.startsWith("#") || id.startsWith("&")
            Channel(
                id, if (room) ChannelKind.Room else ChannelKind.Direct,
                last?.let { if (it.mine) "You: ${it.text}" else if (room) "${it.from}: ${it.text}" else it.text } ?: "",
                last?.time ?: "", unread[id] ?: 0,
            )
        }
        // Runs after chats are replaced, so report waits see the newest lines.
        watchReports()
    }

    /** A signal report asked for: the newest line id at the time, and when. */
    private class ReportAsk(val after: Long, val at: Long, var deliveredAt: Long = 0)

    /**
     * Only touched on the main thread; reportWaiting mirrors its keys for the screens.
     */
    private val reportAsks = mutableMapOf<String, ReportAsk>()
    val reportWaiting: Set<String> get() = reportWaitingState.value
    private val reportWaitingState = mutableStateOf<Set<String>>(emptySet())

    /** Ask a peer for a signal report; the answer comes back in the chat. */
    fun askReport(to: String) {
        // A second ask while one is pending is ignored.
        if (to in reportWaiting) return
        // A chat with no lines starts from id 0, so every later line counts as fresh.
        val after = chatsState.value[to]?.maxOfOrNull { it.id } ?: 0L
        reportAsks[to] = ReportAsk(after, android.os.SystemClock.elapsedRealtime())
        reportWaitingState.value = reportAsks.keys.toSet()
        thread(isDaemon = true) {
            val error = runCatching { uniffi.wcr_mobile.chatReport(to) }
                .getOrElse { it.message ?: it.toString() }
            main.post {
                if (error != null) endReport(to, error)
                else show("Asked $to for a signal report. The answer comes back in this chat.")
            }
        }
    }

    /**
     * An empty reason ends the wait silently, as when a report arrived.
     */
    private fun endReport(to: String, why: String = "") {
        reportAsks.remove(to)
        reportWaitingState.value = reportAsks.keys.toSet()
        if (why.isNotEmpty()) show(why)
    }

    private fun watchReports() {
        // Cheap exit on most polls, when no report is being waited for.
        if (reportAsks.isEmpty()) return
        val now = android.os.SystemClock.elapsedRealtime()
        // Iterates over a copy because endReport removes entries from the map.
        for ((peer, ask) in reportAsks.toList()) {
            // Only lines newer than the ask are considered, so an older report does not end a new
            // wait.
            val fresh = chatsState.value[peer].orEmpty().filter { it.id > ask.after }
            // The request line we sent, and whether it was delivered.
            val sent = fresh.lastOrNull { it.mine && it.text.startsWith("SNR?") }
            // Recorded once, so the two-minute wait after delivery starts at the first delivered
            // mark.
            if (sent?.mark == Mark.Delivered && ask.deliveredAt == 0L) ask.deliveredAt = now
            // A report from the peer, a failure note or a refused request ends the wait.
            val answered = fresh.any { !it.mine && it.kind == LineKind.Message &&
                it.text.startsWith("SNR") && !it.text.startsWith("SNR?") }
            // A line from the peer starting "SNR" but not "SNR?" counts as the report.
            if (answered) { endReport(peer); continue }
            val declined = fresh.any { it.kind == LineKind.Note &&
                (it.text.contains("report request failed") || it.text.startsWith("usage: /report")) }
            if (declined) { endReport(peer); continue }
            if (sent?.mark == Mark.Refused) {
                endReport(peer); continue
            }
            // After delivery the peer has REPORT_AFTER_RECEIPT_MS (2 min); otherwise the wait ends
            // REPORT_WAIT_MS (5 min) after asking.
            if (ask.deliveredAt > 0 && now - ask.deliveredAt > REPORT_AFTER_RECEIPT_MS) {
                endReport(peer, "$peer got the request but sent no report. It answers once every " +
                        "5 minutes, and only with automatic reports on.")
                continue
            }
            if (now - ask.at > REPORT_WAIT_MS) {
                endReport(peer, "No signal report from $peer. If one comes later, it lands in this chat.")
            }
        }
    }

    /** Hand a file to the station to send in a chat, and say what happened. */
    fun sendFile(to: String, name: String, data: ByteArray) {
        // The data is handed over on a daemon thread; the station reports an error text or null.
        thread(isDaemon = true) {
            val error = runCatching { uniffi.wcr_mobile.chatSendFile(to, name, data) }
                .getOrElse { it.message ?: it.toString() }
            main.post {
                // With no error the note confirms the send has started.
                show(error ?: "Sending $name to $to")
            }
        }
    }

    /**
     * Counts a chat's unread messages and rings for new ones: every new line in
     * a direct chat, and in rooms lines that start with "!" or name our call.
     * The open chat counts as read.
     */
    private fun noteUnread(name: String, lines: List<Line>): Int {
        // Only other people's messages that carry a stamp can be unread.
        val incoming = lines.filter { !it.mine && it.kind == LineKind.Message && it.stamp.isNotEmpty() }
        // Stamps are compared as strings here, the same way they are compared with startStamp.
        val newest = incoming.maxOfOrNull { it.stamp } ?: return 0
        val readKey = "read:$name"
        // A chat seen for the first time is read up to this start.
        if (!seen.contains(readKey)) seen.edit().putString(readKey, startStamp).apply()

        // When Station.visible holds and this chat is the one being viewed, it counts as read and
        // any notification for it is cleared.
        if (Station.visible && viewing == name) {
            // Read marks only move forward.
            val seenThrough = seen.getString(readKey, "")!!
            if (seenThrough < newest) seen.edit().putString(readKey, newest).apply()
            if (chatShown.remove(name)) {
                Alerts.clearChat(context, name)
            }
            return 0
        }
        // Fresh means newer than the read mark.
        val fresh = incoming.filter { it.stamp > (seen.getString(readKey, "")!!) }
        // Nothing unread clears a notification this session showed for the chat.
        if (fresh.isEmpty()) {
            if (chatShown.remove(name)) Alerts.clearChat(context, name)
            return 0
        }
        // The newest stamp already notified, so a line rings at most once.
        val toldThrough = seen.getString("told:$name", "")!!
        val myCall = status.call.uppercase()
        val direct = !name.startsWith("#") && !name.startsWith("&")
        // Direct chats ring on every fresh line; rooms only on lines starting with "!" or
        // containing your call in any case.
        val bell = fresh.filter { line ->
            line.stamp > toldThrough &&
                (direct || line.text.startsWith("!") || line.text.uppercase().contains(myCall))
        }
        if (bell.isNotEmpty()) {
            val last = bell.last()
            Alerts.chat(context, name, fresh.size, last.from.ifEmpty { name }, last.text)
            chatShown.add(name)
            // Advanced to the newest incoming stamp, so lines up to it never ring again.
            seen.edit().putString("told:$name", newest).apply()
        }
        // The count is all fresh lines, not just those that rang.
        return fresh.size
    }

    /** Rings once for each unread mail not told before. */
    private fun noteMail(mails: List<LiveMail>) {
        // A missing set means mail has never been checked on this install.
        val told = seen.getStringSet(MAIL_TOLD, null)
        if (told == null) {
            // First sight: everything present counts as told.
            seen.edit().putStringSet(MAIL_TOLD, mails.map { it.id }.toSet()).apply()
            return
        }
        val spoken = told.toMutableSet()
        for (m in mails) {
            when {
                // A read mail clears the notification this session showed for it.
                !m.unread -> if (mailShown.remove(m.id)) Alerts.clearMail(context, m.id)
                m.id !in spoken -> {
                    Alerts.mail(context, m.id, m.from, m.subject)
                    mailShown.add(m.id)
                    spoken.add(m.id)
                }
            }
        }
        // Forget ids no longer in the list.
        val have = mails.map { it.id }.toSet()
        // Ids no longer listed are dropped, so the saved set stays the size of the current list.
        seen.edit().putStringSet(MAIL_TOLD, spoken.filter { it in have }.toSet()).apply()
    }

    private fun line(l: JSONObject): Line {
        // optDouble gives NaN for a missing SNR, stored as null.
        val snr = l.optDouble("snr").let { if (it.isNaN()) null else it.toInt() }
        val via = l.optString("via")
        // ticks is searched for bracketed tags further down.
        val ticks = l.optString("ticks")
        // A received-file line keeps the text before " saved to " and puts the path in filePath.
        val text = l.optString("text")
        // A received file: "📎 ... saved to <path>".
        val path = if (text.startsWith("\uD83D\uDCCE") && " saved to " in text)
            text.substringAfterLast(" saved to ").trim()
        else ""
        // The first matching tag wins, checked from [all] down to [..]; the time shown is the last
        // five characters of the stamp, and parts blocks are kept only for your own lines.
        return Line(
            id = l.optLong("seq"),
            time = l.optString("when").takeLast(5),
            from = l.optString("nick"),
            text = if (path.isNotEmpty()) text.substringBeforeLast(" saved to ") else text,
            mine = l.optBoolean("mine"),
            kind = if (l.optBoolean("sys")) LineKind.Note else LineKind.Message,
            via = when (via) {
                "" -> null
                "rf" -> Via.Radio
                else -> Via.Internet
            },
            snrDb = snr,
            keyed = l.optInt("tries", 0),
            mark = when {
                "[all]" in ticks -> Mark.AllMembers
                "[ok]" in ticks -> Mark.Delivered
                "[no]" in ticks -> Mark.Refused
                "[gw]" in ticks -> Mark.Gateway
                "[rl]" in ticks -> Mark.Relayed
                "[tx]" in ticks -> Mark.Sent
                "[..]" in ticks -> Mark.Queued
                else -> null
            },
            filePath = path,
            progress = l.optString("progress"),
            partsFooter = l.optString("parts_footer").trim(),
            partsTone = l.optString("parts_tone"),
            partsLateAt = l.optLong("parts_late_at", 0),
            partsLateFooter = l.optString("parts_late_footer").trim(),
            partBlocks = if (l.optBoolean("mine")) l.optString("parts_blocks") else "",
            pending = l.optBoolean("pending"),
            stamp = l.optString("when"),
        )
    }

    /**
     * Call the in-process station. Blocking; a failed call answers 503 with
     * the error's message.
     */
    private fun local(method: String, path: String, body: String): Pair<Int, String> =
        runCatching {
            // The binding answers a code and a body, used like an HTTP reply.
            val answer = uniffi.wcr_mobile.stationCall(method, path, body)
            answer.code.toInt() to answer.body
        }.getOrElse { 503 to (it.message ?: it.toString()) }

    /** Off the main thread: some calls end up on the radio and take seconds. */
    private fun ask(method: String, path: String, body: String = "", done: (Int, String) -> Unit) {
        // Each call gets its own daemon thread, and done runs on the main thread.
        thread(isDaemon = true, name = "station-call") {
            val (code, reply) = local(method, path, body)
            main.post { done(code, reply) }
        }
    }

    /** Why the station refused, in its own words. */
    private fun why(code: Int, text: String): String =
        runCatching { JSONObject(text).optString("error") }.getOrDefault("").ifEmpty {
            text.ifEmpty { "the station answered $code" }
        }

    /** Ask the station for mail; blocking, call from the poller thread. */
    private fun fetchMail() {
        // The other folders are read only when the inbox answered 200.
        val (c, inboxBody) = local("GET", "/mail/list?folder=inbox", "")
        if (c != 200) return
        // Their codes are ignored; a failed read's body does not parse, so that folder shows
        // empty.
        val (_, outbox) = local("GET", "/mail/list?folder=outbox", "")
        val (_, sentBody) = local("GET", "/mail/list?folder=sent", "")
        val (_, waitingBody) = local("GET", "/mail/waiting", "")
        val (_, tabBody) = local("GET", "/mail/tab", "")
        // An unreadable list counts as empty.
        fun rows(body: String): List<LiveMail> =
            runCatching { org.json.JSONArray(body).objects().map(LiveJson::mail) }.getOrDefault(emptyList())
        // Newest id first.
        val inbox = rows(inboxBody).sortedByDescending { it.id }
        // Outbox and sent merged by id, newest first.
        val sentItems = (rows(outbox) + rows(sentBody))
            .distinctBy { it.id }.sortedByDescending { it.id }
        val waiting = runCatching {
            org.json.JSONArray(waitingBody).objects().map(LiveJson::waiting)
        }.getOrDefault(emptyList())
        // Null when the tab body does not parse.
        val tab = runCatching { LiveJson.tab(JSONObject(tabBody)) }.getOrNull()
        // All the lists are replaced together on the main thread.
        main.post {
            inboxState.value = inbox
            sentMailState.value = sentItems
            waitingMailState.value = waiting
            // A failed read keeps what was showing.
            if (tab != null) mailTabState.value = tab
            // Runs after the inbox is replaced, so notifications match what is shown.
            noteMail(inbox)
        }
    }

    /**
     * Read the hub's node list for the map: stations heard in the last two
     * days that have a position. The note says when it was read, or why not.
     */
    private fun fetchNetwork() {
        // Epoch seconds NET_HOLD_S (two days) back from now.
        val networkSince = System.currentTimeMillis() / 1_000 - NET_HOLD_S
        val readAt = SimpleDateFormat("HH:mm", Locale.UK).format(Date())
        // A non-200 answer, a timeout or a network error all end in onFailure with a reason.
        runCatching {
            val url = URL("${System.getProperty("mellazo.hub", HUB_API)}/api/v1/nodes?heard_since=$networkSince")
            val connection = (url.openConnection() as HttpURLConnection).apply {
                // Both limits are 8 s, so one read can block its thread for up to 16 s.
                connectTimeout = 8_000; readTimeout = 8_000
            }
            try {
                val got = connection.responseCode
                // error throws, which runCatching turns into a failure with this message.
                if (got != 200) error("hub answered $got")
                connection.inputStream.bufferedReader().readText()
            } finally {
                connection.disconnect()
            }
        }.onSuccess { body ->
            val parsed = runCatching { org.json.JSONObject(body).optJSONArray("nodes").objects() }
            if (parsed.isFailure) {
                // return leaves fetchNetwork itself, since onSuccess is inline.
                main.post { netNote = "unreadable answer at $readAt" }
                return
            }
            val stations = parsed.getOrThrow().mapNotNull { row ->
                val callsign = row.optString("callsign").ifEmpty { return@mapNotNull null }
                // A JSON null grid becomes an empty string.
                val grid = row.isNull("grid").let { if (it) null else row.optString("grid") }.orEmpty()
                // An exact position is used before the grid square.
                val p = if (!row.isNull("lat") && !row.isNull("lon"))
                    row.optDouble("lat") to row.optDouble("lon")
                else gridToLatLon(grid) ?: return@mapNotNull null
                // A position that is not a number drops the station.
                if (p.first.isNaN() || p.second.isNaN()) return@mapNotNull null
                // An unknown mode falls back to Mode.Internet; hub stations are never direct.
                MapStation(
                    call = callsign,
                    lat = p.first, lon = p.second,
                    mode = Mode.entries.firstOrNull { it.id == row.optString("mode") } ?: Mode.Internet,
                    place = grid,
                    lastHeard = whenText(row.optLong("last_seen")),
                    snrDb = null, live = false,
                )
            }
            main.post {
                netStationsState.value = stations
                // For example, "3 with a locator at 14:05: A B C"; at most eight calls are listed.
                netNote = "${stations.size} with a locator at $readAt" +
                    if (stations.isEmpty()) "" else ": " +
                        stations.take(8).joinToString(" ") { it.call }
            }
        }.onFailure { e ->
            main.post { netNote = "not read at $readAt: ${e.message ?: e}" }
        }
    }

    private fun fetchTraffic() {
        // Only rows newer than the last seq the station sent.
        val (c, body) = local("GET", "/traffic?since=$trafficLast", "")
        if (c != 200) return
        val page = runCatching { JSONObject(body) }.getOrNull() ?: return
        val rows = page.optJSONArray("rows").objects().map(LiveJson::traffic)
        // Without a last value the cursor stays where it was.
        trafficLast = page.optLong("last", trafficLast)
        if (rows.isNotEmpty()) main.post {
            // Newest first; capped at 300 rows.
            trafficState.value = (rows.sortedByDescending { it.seq } + traffic).distinctBy { it.seq }.take(300)
        }
    }

    /**
     * The id is URL-encoded into the query; any answer other than 200, or a body that does not
     * parse, gives null.
     */
    fun openMail(id: String, done: (LiveMail?) -> Unit) {
        ask("GET", "/mail/open?id=${java.net.URLEncoder.encode(id, "UTF-8")}", "") { code, body ->
            done(if (code == 200) runCatching { LiveJson.mail(JSONObject(body)) }.getOrNull() else null)
            // Mail is read again so the opened mail's read state updates.
            thread(isDaemon = true) { fetchMail() }
        }
    }

    /**
     * Each file goes as a base64 string without line breaks.
     */
    fun composeMail(
        to: String, subject: String, body: String,
        files: List<Pair<String, ByteArray>>, sealed: Boolean?, done: (ok: Boolean) -> Unit,
    ) {
        val req = JSONObject()
            .put("to", to.trim()).put("subject", subject).put("body", body)
            .put(
                "files",
                org.json.JSONArray(
                    files.map { (name, data) ->
                        JSONObject()
                            .put("name", name)
                            .put("data", android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP))
                    },
                ),
            )
        // Left out when the composer did not choose.
        if (sealed != null) req.put("sealed", sealed)
        // A successful queue triggers a mail fetch so the outbox shows it.
        ask("POST", "/mail/compose", req.toString()) { code, reply ->
            if (code == 200) {
                show("Queued. It goes out when the channel is clear.")
                thread(isDaemon = true) { fetchMail() }
            } else show(why(code, reply))
            // done runs after the note, true only for a 200.
            done(code == 200)
        }
    }

    /**
     * A 200 only means the station accepted the request; the answer comes with later mail fetches.
     */
    fun checkMail() {
        ask("POST", "/mail/check", "{}") { code, reply ->
            show(
                if (code == 200) "Asking the gateway over the radio what is waiting\u2026"
                else why(code, reply),
            )
        }
    }

    /**
     * The ids are sent as a JSON array under "ids".
     */
    fun getWaiting(ids: List<String>) {
        val req = JSONObject().put("ids", org.json.JSONArray(ids)).toString()
        ask("POST", "/mail/get", req) { code, reply ->
            if (code == 200) {
                // Shown until the next tab fetch replaces it.
                val subject = waitingMail.firstOrNull { it.id in ids }?.subject.orEmpty()
                // A placeholder with no progress, replaced by the next tab fetch.
                mailTabState.value = mailTabState.value.copy(
                    getState = "asking", getGot = 0, getTotal = 0, getSubject = subject, block = "",
                )
                thread(isDaemon = true) { fetchMail() }
            } else show(why(code, reply))
        }
    }

    /**
     * On success the id is removed from all three lists at once, without waiting for the next
     * fetch.
     */
    fun deleteLiveMail(id: String) {
        ask("POST", "/mail/delete", JSONObject().put("id", id).toString()) { code, reply ->
            val outcome = if (code == 200) {
                inboxState.value = inbox.filterNot { it.id == id }
                sentMailState.value = sentMail.filterNot { it.id == id }
                waitingMailState.value = waitingMail.filterNot { it.id == id }
                "Deleted"
            } else why(code, reply)
            show(outcome)
        }
    }

    /**
     * The note only reports whether the station accepted the retry.
     */
    fun retryMail(id: String) {
        ask("POST", "/mail/retry", JSONObject().put("id", id).toString()) { code, reply ->
            show(if (code == 200) "Trying again" else why(code, reply))
        }
    }

    /**
     * The note only reports whether the station accepted the cancel.
     */
    fun cancelMail(id: String) {
        ask("POST", "/mail/cancel", JSONObject().put("id", id).toString()) { code, reply ->
            show(if (code == 200) "Stopped" else why(code, reply))
        }
    }

    // The chat on screen, so its lines count as read.
    var viewing: String? = null

    override fun readMail(id: Long) {}

    /**
     * Shared constants and helpers; preference keys here must match what earlier runs saved.
     */
    companion object {
        /**
         * Holds the preset set aside when vhf-fast was switched on.
         */
        private const val BT_FAST_BEFORE = "bt_vhf_fast_before"
        private const val HUB_API = "https://hub.example"
        /**
         * The "chat_seen" key for the set of mail ids already rung.
         */
        private const val MAIL_TOLD = "mail_told"
        // Polls between network map reads.
        private const val NET_EVERY = 120
        // How far back the network map looks: two days.
        private const val NET_HOLD_S = 172_800L
        private const val NO_MAIL = "Mail is not on the real radio yet"
        /**
         * One poll every half second; NET_EVERY and the mail and traffic counters are counted in
         * these passes.
         */
        private const val POLL_MS = 500L
        /**
         * How long after delivery a report may take before the wait ends.
         */
        private const val REPORT_AFTER_RECEIPT_MS = 120_000L
        /**
         * The longest wait for a report, counted from asking.
         */
        private const val REPORT_WAIT_MS = 300_000L
        private const val TAG = "LiveRadio"
        /**
         * A unique token, so removeCallbacksAndMessages cancels only the note's clear.
         */
        private val NOTE = Any()
        /**
         * The presets the Bluetooth link may run; vhf-fast is added only through presetsAllowed.
         */
        val BT_PRESETS: Set<String> = setOf("vhf-fm", "hf-poor", "hf-weak", "hf-deep")

        /**
         * For example, "145.5" gives 145500; text that does not parse gives 0.
         */
        private fun khz(mhz: String): Int = ((mhz.toDoubleOrNull() ?: 0.0) * 1000).toInt()

        // -60 dB and below is empty, 0 dB is full.
        private fun level(db: Double): Float = ((db + 60) / 60).coerceIn(0.0, 1.0).toFloat()
    }
}
