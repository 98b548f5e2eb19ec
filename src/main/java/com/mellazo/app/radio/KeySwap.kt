/*
 * Immutable key-swap snapshot; busy is worked out from state each time it is read rather than
 * stored.
 */
package com.mellazo.app.radio

// State of a key swap: how many tries out of how many, when the next one is
// due and since when the current state holds.
data class KeySwap(
    val state: String,
    val tries: Int,
    val of: Int = 3,
    val nextAt: Long = 0,
    val since: Long = 0,
) {
    /**
     * Any other state string, including unknown ones, reads as not busy.
     */
    val busy get() = state == "asking" || state == "waiting"
}
