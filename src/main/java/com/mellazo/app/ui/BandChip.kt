package com.mellazo.app.ui

/** One band chip's presentation: its label, verdict, frequency, emission, and preset. */
internal data class BandChip(
    val label: String,
    val verdict: Verdict,
    val freq: String,
    val emission: String,
    val preset: String,
)

/** How a band carries the planned path this hour. */
enum class Verdict { Works, Marginal, No }

/** The plan's bands: the VHF/UHF ones first, then those below 30 MHz that the HF plan shows. */
internal val bands = listOf(
    BandChip("70 cm", Verdict.Marginal, "433.625", "NFM", "vhf-fast"),
    BandChip("2 m", Verdict.Works, "145.500", "NFM", "vhf-fm"),
    BandChip("PMR446", Verdict.Works, "446.00625", "NFM", "vhf-fm"),
    BandChip("80 m", Verdict.Works, "3.570", "USB", "hf-poor"),
    BandChip("40 m", Verdict.No, "7.040", "USB", "hf-poor"),
)
