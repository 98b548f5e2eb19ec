/*
 * Shows a VHF planning screen for one path between two stations and lets the user pick a band and
 * tune the radio to it. The chosen chip is held in one remembered state. The frequency, verdict,
 * advice text and footer all read that state on each recomposition. Tapping the footer passes the
 * chip's frequency, emission and preset to radio.tune. When the radio has a note, it is shown over
 * the screen.
 */
package com.mellazo.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mellazo.app.radio.Radio

@Composable
fun PlanVhfScreen(radio: Radio, onBack: () -> Unit, onSky: () -> Unit, ) {
    // Holds the chosen BandChip. It starts at the first entry of bands, and only onPick changes it
    // afterwards.
    var selected by remember { mutableStateOf(bands.first()) }
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            PlanTop("17 km · XX0BBB", onBack)
            // The weight gives this column the height left between the top bar and the footer, so
            // the footer stays in place while this part scrolls.
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 8.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    // Both station cards use weight(1f), so they split the row width evenly.
                    StationCard("HOME", radioColors().tx, "Handheld rubber duck", "1.5 m", "5 W", Modifier.weight(1f))
                    StationCard("RX · XX0BBB", colors().primary, "Mobile whip", "1.8 m car roof", "5 W", Modifier.weight(1f)) {
                        Card(colors = colors().surfaceContainer) {
                        }
                    }
                }
                Card(colors = colors().surfaceContainer, padding = PaddingValues(top = 8.dp)) {
                }
                // Chips below 30 MHz open the sky screen instead of being selected
                val onPick = remember(onSky) {
                    { chip: BandChip -> if (chip.freq.toDouble() < 30) onSky() else selected = chip }
                }
                BandChips(chips = bands, selected = selected.label, onPick = onPick)
                BandLegend()
                Row {
                    Box(Modifier.weight(1f)) {
                        BigFreq(selected.freq, "${selected.label} · ${selected.emission}")
                    }
                    // The power and range pairs are fixed text. Only the preset shown beside them
                    // follows the chosen chip.
                    KeyValues(listOf("power" to "5 W each end", "sure" to "4 km each end"), selected.preset)
                }
                PlanVerdict(selected)
                Text(text = buildAnnotatedString {
                    append("Narrow FM on ${selected.freq}, low power indoors. Handhelds: rest between TX blocks. ")
                    withStyle(SpanStyle(color = radioColors().warn)) {
                        append("Check your band plan before you transmit.")
                    }
                }, color = colors().onSurfaceVariant, fontSize = 13.sp, lineHeight = 19.sp)
            }
            // Rebuilt from the current chip on each recomposition, so the footer always shows the
            // chosen frequency.
            val host = "/radio qsy ${selected.freq}"
            val brief = "Tune radio: ${selected.freq} ${selected.emission} + ${selected.preset}"
            // Keyed only on radio, but still tunes to the current chip. The lambda reads selected
            // through its State when tapped, not from a value taken when the lambda was built.
            val onTune = remember(radio) { { radio.tune(selected.freq, selected.emission, selected.preset) } }
            PlanFoot(host = host, brief = brief, onTap = onTune)
        }
        // Declared after the column inside the Box, so it draws on top of the content, 130 dp up
        // from the bottom edge.
        radio.note?.let { note ->
            Note(note, Modifier.align(Alignment.BottomCenter).padding(bottom = 130.dp))
        }
    }
}
