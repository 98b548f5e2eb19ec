/*
 * Turns one encrypt command into a changed copy of Status by matching token patterns in order;
 * JvmName fixes the Java class name for these top-level functions.
 */
@file:JvmName("RadioKt")

package com.mellazo.app.radio

/**
 * Apply the words of one encrypt command to the status:
 * "accept", "default on|off", "<call> retry" or "<call> on|off".
 * Anything else leaves the status unchanged.
 */
fun Status.withEncrypt(value: String): Status {
    // An empty value splits to one empty token and so falls through to return the status
    // unchanged.
    val t = value.trim().split(Regex("\\s+"))
    if (t == listOf("accept")) {
        return copy(encryptAccepted = true)
    }
    // encrypt default on|off
    if (t.size == 2 && t[0] == "default") {
        return copy(encryptDefault = t[1] == "on")
    }
    // encrypt <call> retry - ask for the key again.
    if (t.size == 2 && t[1] == "retry") {
        val a = t[0].uppercase()
        return copy(encryptSwaps = encryptSwaps + (a to KeySwap("asking", 1)))
    }
    // encrypt <call> on|off - turning it off also drops any key swap with that call.
    if (t.size == 2) {
        // Reached only after the default and retry checks, so "default on" never sets a call named
        // DEFAULT.
        val a = t[0].uppercase()
        val on = t[1] == "on"
        return copy(
            encryptChats = encryptChats + (a to on),
            encryptSwaps = if (on) encryptSwaps else encryptSwaps - a,
        )
    }
    return this
}
