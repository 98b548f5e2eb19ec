package com.mellazo.app.radio

/** Something going out over the radio. */
data class OnAir(
    val lineId: Long,   // the line being sent
    val piece: Int,     // which piece
    val of: Int,        // of how many
    val seconds: Int,   // how long
    val progress: Float,
)
