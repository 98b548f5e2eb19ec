/*
 * Immutable record of one heard station; snr is nullable, so a row can exist without a reading.
 */
package com.mellazo.app.radio

data class HeardRow(
    val call: String,
    val band: String,
    val medium: String,
    val lastHeard: Long,
    val snr: Double?,
    val grid: String,
    val mode: String,
)
