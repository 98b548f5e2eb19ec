/*
 * Immutable value type for one traffic entry; snr is nullable, and equality and copy come from the
 * data class.
 */
package com.mellazo.app.radio

data class TrafficRow(
    val seq: Long,
    val ts: Long,
    val sent: Boolean,
    val via: String,
    val kind: String,
    val from: String,
    val to: String,
    val text: String,
    val snr: Double?,
    val bytes: Int,
)
