package com.mellazo.app.radio

/** One frame shown in the frames list. */
data class Frame(
    val time: String,
    val kind: FrameKind,
    val route: String,
    val snrDb: Int?,
    val via: String,
    /** The decoded text where the frame carries it (DM / bulletin / mail). */
    val text: String = "",
    /** True for frames we transmitted ourselves. */
    val sent: Boolean = false,
)
