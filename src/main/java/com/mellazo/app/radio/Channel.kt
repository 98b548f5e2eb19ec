package com.mellazo.app.radio

/** A chat channel or direct conversation. */
data class Channel(
    val name: String,
    val kind: ChannelKind,
    val summary: String,
    val time: String,
    val unread: Int = 0,
)
