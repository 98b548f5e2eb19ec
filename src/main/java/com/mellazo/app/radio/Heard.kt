package com.mellazo.app.radio

/** A station heard, with its SNR. */
data class Heard(val call: String, val snrDb: Int)
