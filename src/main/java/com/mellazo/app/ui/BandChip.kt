package com.mellazo.app.ui

/** One band chip's presentation: its label, verdict, frequency, emission, and preset. */
internal data class BandChip(
    val label: String,
    val verdict: Verdict,
    val freq: String,
    val emission: String,
    val preset: String,
)
