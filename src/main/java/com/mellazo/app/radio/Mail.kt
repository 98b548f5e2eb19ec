package com.mellazo.app.radio

/**
 * One mail as shown in a folder.
 */
data class Mail(
    val id: Long,
    val folder: Folder,
    val peer: String,
    val subject: String,
    val body: String = "",
    val time: String,
    val day: String = time,
    val unread: Boolean = false,
    val attachment: Attachment? = null,
    val waiting: Boolean = false,
    val waitingSize: String = "",
    // A sent mail known to have arrived.
    val delivered: Boolean = false,
    // The hops this mail took, as string pairs; empty when none are known.
    val journey: List<Pair<String, String>> = emptyList()
)
