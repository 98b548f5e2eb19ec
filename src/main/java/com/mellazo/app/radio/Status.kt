/*
 * Holds one immutable snapshot of the node's settings, measurements and encryption state, with a
 * default for every field so a complete Status can be built without arguments. Being a data class,
 * it gets copy(), so one field can change while the rest carry over. The per-chat encryption flags
 * and pending key swaps are maps whose keys are stored upper-cased. The member functions
 * upper-case the call they are given before looking it up. The computed properties derive the mail
 * address and the linked flag from call and link on every read.
 */
package com.mellazo.app.radio

/** Snapshot of the node's state. */
data class Status(
    val call: String = "N0CALL",
    val grid: String = "JJ00AA",
    val mode: Mode = Mode.RadioPlus,
    val link: Link = Link.Usb,
    val btAudio: BtAudio = BtAudio.Modem73,
    val ptt: Ptt = Ptt.CAT,
    val rig: String = "Digirig Mini",
    val btAddress: String = "02:00:00:00:00:01",
    val preset: String = "vhf-fast",
    val freq: String = "433.625",
    val emission: String = "NFM",
    val power: String = "5 W",
    val inLevel: Float = 0.52f,
    val inDb: Int = -18,
    val outLevel: Float = 0.42f,
    val outDb: Int = -14,
    // What we last told the radio to play at (dBFS) - the desired value, distinct from the
    // measured `outDb`.
    val outSetDb: Float = -6f,
    // Signal quality of the last received frame (dB SNR).
    val snrDb: Int = 11,
    // Channel utilisation, percent busy.
    val occupancy: Int = 18,
    val queue: Int = 1,
    val air: Int = 0,
    val retry: Int = 0,
    val beacon: String = "in 4 min",
    val hold: String = "retry in 9 s",
    // Whether the hub is reachable at all.
    val hubUp: Boolean = true,
    // Signal bars to the reachable mail gateway.
    val mailGwBars: Int = 3,
    val gateway: String = "N0CALL",
    val gatewayPlace: String = "Pi, Example Town",
    val gps: String = "0.0000, 0.0000 · fix · 9 sats",
    val phoneBattery: Int = 78,
    val radioBattery: Int? = null, // null = "not reported"
    // Keep radio and node running with the UI backgrounded.
    val listenInBackground: Boolean = true,
    val listening: Boolean = true,
    // Whether the mic is muted.
    val muted: Boolean = false,
    // Whether the chat thread shows per-message SNR badges.
    val showSnr: Boolean = true,
    // An address the whole mailbox is copied to as plain email. Empty = off.
    val copyTo: String = "me@example.com",
    // Whether the user has confirmed copying the mailbox to `copyTo`.
    val copyToConfirmed: Boolean = true,
    // TX duty-cycle profile, e.g. normal/handheld.
    val txDuty: String = "handheld",
    val setUp: Boolean = true,      // opened before?
    val radioUp: Boolean = true,
    val radioNote: String = "",
    // True when driving a real radio rather than the simulation.
    val real: Boolean = false,
    // Encryption state. `encryptAccepted` is the terms-of-use gate; `encryptDefault` applies
    // to chats without their own entry in `encryptChats`. Keys upper-cased.
    val encryptAccepted: Boolean = false,
    val encryptDefault: Boolean = false,
    val encryptChats: Map<String, Boolean> = emptyMap(),
    // Pending key swaps per peer, keys upper-cased.
    val encryptSwaps: Map<String, KeySwap> = emptyMap(),
) {
    // Returns true only when both the global gate and the per-chat choice allow sealing. With
    // encryptAccepted true, encryptDefault true and encryptChats {"K1ABC" to false},
    // sealedFor("k1abc") upper-cases to K1ABC, finds false and returns false, while any call
    // without an entry falls back to true. If encryptAccepted is false, the result is always false
    // and the map is never read. A lowercase key stored in encryptChats would never match.
    fun sealedFor(call: String): Boolean =
        // The global gate must be accepted AND the chat (or the default) must ask for it.
        encryptAccepted && (encryptChats[call.uppercase()] ?: encryptDefault)

    // The key swap pending for `call`, if any.
    fun swapFor(call: String): KeySwap? = encryptSwaps[call.uppercase()]

    // My mail address, derived from the call.
    val mailAddress: String get() = "$call@mail.radio-chat.example"

    // Linked whenever the link is not internet-only.
    val linked: Boolean get() = link != Link.InternetOnly
}
