/*
 * Holds one mail as the radio reports it, and turns an outbox mail's send state into a fraction
 * and label for a progress bar. The sending property combines state, chunks, got, keyed and
 * detail. Inbox, peer and the bar all depend on folder.
 */
package com.mellazo.app.radio

/** A mail as reported by the radio: a copy in a folder, with its sending state.
 *  [reason] is why it failed, blank when it did not. [files] are the attachments
 *  this mail names. */
data class LiveMail(
    val id: String, val folder: String, val from: String, val to: String, val subject: String,
    val body: String, val ts: Long, val unread: Boolean, val label: String, val key: String,
    val mark: String, val reason: String, val retry: Boolean, val files: List<MailFile>,
    val state: String = "", val chunks: Int = 0, val got: String = "", val keyed: Int = 0,
    // Why a held send is waiting: "resting:N" is a pause of N seconds before it
    // returns to the air.
    val detail: String = ""
) {
    val inbox: Boolean get() = folder == "inbox"
    /** What a progress bar for this mail should show (fraction and label), or null
     *  when there is nothing to show. */
    val sending: Pair<Float, String>?
        get() {
            // Mails in any folder other than outbox never get a bar.
            if (folder != "outbox") return null
            // gateway: the mail has reached the gateway, so the bar is full.
            if (state == "gateway") return 1f to "at the gateway"
            // gotN counts the chunks the gateway has; sentN the chunks keyed, capped at chunks.
            if (state != "tx" && state != "queued") return null
            // With no chunk count known, no fraction can be worked out, so the bar stays empty and
            // the label follows the state.
            if (chunks <= 0) return 0f to (if (state == "tx") "on the air" else "waiting for a clear channel")
            // Only entries that parse as integers count, so "0, 2,x" gives 2 and a blank got gives
            // 0.
            val gotN = got.split(',').count { it.trim().toIntOrNull() != null }
            val sentN = minOf(chunks, keyed)
            // A resting pause reports its seconds as given.
            val rest = Regex("^resting:(\\d+)").find(detail)
            // While resting, the bar follows what the gateway holds rather than what was keyed.
            if (rest != null) return gotN.toFloat() / chunks to "resting the radio ${rest.groupValues[1]} s, gateway has $gotN/$chunks"
            // With 4 chunks, keyed 3 and got "0", this shows 0.75 and "3/4 sent, gateway has 1".
            // With keyed 1 and got "0,1" it shows 0.5 and "50% 2/4". The percent is rounded down.
            return if (sentN > gotN) sentN.toFloat() / chunks to "$sentN/$chunks sent, gateway has $gotN"
                   else gotN.toFloat() / chunks to "${gotN * 100 / chunks}% $gotN/$chunks"
        }
    /**
     * Inbox mails name the sender and all others name the recipient.
     */
    val peer: String get() = if (inbox) from else to
}
