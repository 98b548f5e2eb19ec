/*
 * Draws an HF sky-path planning screen for one chosen band below 30 MHz and lets the user send
 * that band's tuning to the radio. A single remembered band state drives everything shown below
 * the chart: the verdict message, the 24-hour strip, the key values, the licence warning and the
 * footer command. Picking a chip updates that state and recomposes the screen. The footer tap
 * hands the current band to tuneFromFoot along with the radio. A note overlay appears over the
 * content whenever radio.note is non-null.
 */
package com.mellazo.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mellazo.app.radio.Radio

/* ---------- HF sky-path frame ---------- */

@Composable
fun PlanHfScreen(radio: Radio, onBack: () -> Unit) {
    // only bands below 30 MHz belong on the HF plan
    val hfBands = bands.filter { it.freq.toDouble() < 30 }
    // The screen opens on the first HF band, and remember keeps the user's choice across
    // recompositions. If the filter leaves no bands, first() throws NoSuchElementException.
    var band by remember { mutableStateOf(hfBands.first()) }
    val p = radioColors()
    // The pair holds a headline and a detail line, and WarnCard reads both further down. Only
    // Verdict.No picks the "unlikely" wording; every other verdict gets the "likely" text.
    val info =
        if (band.verdict ==
            Verdict.No
        ) {
            "Unlikely this hour." to
                "${band.label} skips over 17 km at night."
        } else {
            "Likely this hour." to
                "${band.label} is open on this path and 1 W is enough. It stays open all day."
        }

    // The outer Box lets the note be layered above the column. Because Note is declared after the
    // column, it draws on top.
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            PlanTop("HF sky path · 23:00 UTC", onBack)
            // weight(1f) gives the scrolling area only the height left over, so PlanFoot stays
            // below it instead of scrolling away.
            Column(
                Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 8.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // propagation chart
                Card(color = colors().surfaceContainer, contentPadding = PaddingValues(0.dp)) {
                    // The series is built once per composition entry: 60 points with x running
                    // from 1 to 60. y is 3.2, except where i % 24 == 19, so x = 19 and x = 43 rise
                    // to 5.2.
                    val mhz = remember {
                        (1..60).map { i -> Point(i.toFloat(), (if (i % 24 == 19) 5.2f else 3.2f)) }
                    }
                    // ymax of 6 keeps the 5.2 peaks inside the plot. The marks label x = 23 and x
                    // = 13, and the second label is shifted by -6 dp.
                    Chart(
                        height = 104.dp,
                        ymax = 6f,
                        series = listOf(Series("forecast", mhz, colors().primary, Kind.Line)),
                        marks =
                        listOf(Mark(23f, "23:00".toString(), 0.dp), Mark(13f, "12".toString(), -6.dp)),
                        modifier = Modifier.fillMaxSize(),
                        compact = true,
                    )
                }

                // band chips — one at a time
                BandChips(
                    hfBands,
                    band.label,
                ) { band = it }

                BandLegend()

                // big frequency
                Row {
                    Box(Modifier.weight(1f)) {
                        BigFreq(
                            band.freq,
                            "${band.label} · ${band.emission}",
                        )
                    }
                }

                KeyValues(
                    listOf(
                        "SSB" to "on",
                        "power" to "1 W each end",
                        "path" to "17 km",
                    ),
                    band.preset,
                )

                WarnCard(info.first, info.second)

                Text(
                    "1 hop · ~20 km each · take-off 89° · MUF 3.5 MHz",
                    color = colors().primary,
                    fontSize = 13.sp,
                )

                // 24h future strip
                Column {
                    Label(
                        "NEXT 24 H · ${band.label.uppercase()}",
                        Modifier.padding(bottom = 6.dp),
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(2.dp)) {
                        // Each of the 24 cells has weight 1f, so they share the row width equally.
                        // When the verdict is not No, hour 19 is coloured ok and the rest warn;
                        // for example, h = 5 gives p.warn. When the verdict is No, every cell is
                        // outline.
                        for (h in 0 until 24) {
                            val no = band.verdict == Verdict.No
                            val c =
                                when {
                                    no -> colors().outline
                                    h == 19 -> p.ok
                                    else -> p.warn
                                }
                            // Modifier order matters here. Only cell 0 gets a 2 dp border, and its
                            // 2 dp padding is applied before clip and background. That insets its
                            // fill inside the border; reversing the order would paint the fill
                            // over the border.
                            Box(
                                Modifier
                                    .weight(1f)
                                    .height(18.dp)
                                    .then(
                                        if (h == 0) {
                                            Modifier.border(2.dp, colors().onSurface, RoundedCornerShape(3.dp))
                                        } else {
                                            Modifier
                                        },
                                    ).padding(if (h == 0) 2.dp else 0.dp)
                                    .clip(RoundedCornerShape(3.dp))
                                    .background(c),
                            )
                        }
                    }
                }

                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        Icons.Filled.Warning,
                        null,
                        tint = p.warn,
                        modifier = Modifier.size(18.dp),
                    )
                    Text(
                        "${band.label} needs an amateur licence.",
                        color = p.warn,
                        fontSize = 13.sp,
                    )
                }
            }
            // The footer text and the tap both read the band from the latest recomposition.
            // Tapping right after switching chips therefore tunes the newly selected band.
            PlanFoot(
                "/radio qsy ${band.freq} · preset ${band.preset}",
                "Tune radio: ${band.freq} ${band.emission} + ${band.preset}",
            ) { tuneFromFoot(radio, band) }
        }
        // The note is shown only while radio.note is non-null. It is anchored at the bottom centre
        // and lifted 130 dp.
        radio.note?.let {
            Note(
                it,
                Modifier.align(Alignment.BottomCenter).padding(bottom = 130.dp),
            )
        }
    }
}
