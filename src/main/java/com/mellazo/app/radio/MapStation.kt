package com.mellazo.app.radio

/** One station shown on the map. */
data class MapStation(
    val call: String,
    val lat: Double,
    val lon: Double,
    val mode: Mode,
    /** A short place label drawn on the map. */
    val place: String,
    /** When it was last heard. */
    val lastHeard: String,
    /** Signal strength in dB, or null when none was measured. */
    val snrDb: Int?,
    val live: Boolean,
)
