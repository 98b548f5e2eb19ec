/*
 * Enumerates delivery stages of a sent line: Queued through AllMembers, then Refused.
 */
package com.mellazo.app.radio

/** How far one of our own sent lines has got. */
enum class Mark {
    Queued,
    Sent,
    Relayed,
    Gateway,
    Delivered,
    AllMembers,
    Refused,
}
