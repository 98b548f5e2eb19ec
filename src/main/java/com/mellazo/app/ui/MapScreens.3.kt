/*
 * Builds pieces of the map screen: a verdict card for a chosen band chip, a canvas routine for
 * station markers and links, a great-circle distance helper and a tune button. PlanVerdict turns a
 * BandChip into a WarnCard. drawTileMap takes a projection from LatLon to canvas offsets, so the
 * caller decides how coordinates map onto the tile.
 */
package com.mellazo.app.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp
import com.mellazo.app.core.Core
import com.mellazo.app.radio.MapStation
import com.mellazo.app.radio.Mode
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

@Composable
private fun PlanVerdict(chip: BandChip) {
    // A warning from Core takes precedence; the fixed PMR446 text is used only when Core gives
    // none.
    val warn = Core.frequencyWarning(chip.freq)
        ?: if (chip.label == "PMR446") {
            "PMR446 is licence-free: only handhelds with a fixed antenna are allowed there. Check your rules before you transmit."
        } else {
            null
        }
    // PMR446 always gets its own card and never reaches the verdict branch.
    if (chip.label == "PMR446") WarnCard("PMR446.", warn ?: "")
    else when (chip.verdict) {
        // Any verdict other than Works or No falls through to the Marginal card.
        Verdict.Works -> WarnCard("Clear.",
            "The path is open on ${chip.label} with 5 W each end.", good = true, icon = Icons.Filled.CheckCircle)
        Verdict.No -> WarnCard("Unlikely.",
            "${chip.label} does not reach 17 km this hour.")
        else -> WarnCard("Marginal.",
            "A ridge 6 km from Frome clips the line. Raise the antennas or add power for a solid link.")
    }
}
// Draws links to live stations, the own position and every station marker on the tile map.
private fun drawTileMap(me: MapStation, stations: List<MapStation>, tx: Color, onTx: Color, selCall: String?, ds: DrawScope, project: (LatLon) -> Offset) {
    val mine = project(LatLon(me.lat, me.lon))
    // Only live stations get a link line, and links are drawn first so every marker paints over
    // them.
    stations.filter { it.live }.forEach { s ->
        val p = project(LatLon(s.lat, s.lon))
        // A wide faint stroke under a narrow strong one gives each link a halo.
        ds.drawLine(modeColor(s.mode).copy(alpha = 0.25f), mine, p, strokeWidth = with(ds) { 7.dp.toPx() })
        ds.drawLine(modeColor(s.mode).copy(alpha = 0.9f), mine, p, strokeWidth = with(ds) { 2.dp.toPx() })
    }
    // The own position is drawn after the links but before the station markers.
    ds.drawCircle(tx.copy(alpha = 0.3f), with(ds) { 13.dp.toPx() }, mine)
    ds.drawCircle(tx, with(ds) { 8.dp.toPx() }, mine)
    stations.forEach { s ->
        val p = project(LatLon(s.lat, s.lon))
        // The selected station is drawn larger, 9 dp against 6 dp.
        val r = with(ds) { (if (s.call == selCall) 9 else 6).dp.toPx() }
        // An onTx disc 2 dp wider than the marker sits behind it as an outline.
        ds.drawCircle(onTx, r + with(ds) { 2.dp.toPx() }, p)
        // Stations that are neither live nor Internet mode are dimmed to 0.55 alpha.
        ds.drawCircle(modeColor(s.mode).copy(alpha = if (s.live || s.mode == Mode.Internet) 1f else 0.55f), r, p)
    }
}
// Great-circle (haversine) distance in whole kilometres.
private fun distanceKm(a: MapStation, b: MapStation): Int {
    // Mean Earth radius in kilometres.
    val R = 6371.0
    val dLat = Math.toRadians(b.lat - a.lat); val dLon = Math.toRadians(b.lon - a.lon)
    val h = sin(dLat / 2).pow(2) + cos(Math.toRadians(a.lat)) * cos(Math.toRadians(b.lat)) * sin(dLon / 2).pow(2)
    // toInt truncates, so 17.9 km becomes 17.
    return (R * 2 * asin(sqrt(h))).toInt()
}
@Composable
fun TuneButton(modifier: Modifier, label: String, onClick: () -> Unit) {
    // Container and content colors come from the tx and onTx pair of radioColors.
    Button(onClick = onClick, modifier = modifier,
        colors = ButtonDefaults.buttonColors(containerColor = radioColors().tx, contentColor = radioColors().onTx),
        contentPadding = PaddingValues(horizontal = 14.dp)) {
        Icon(Icons.Filled.Tune, null, Modifier.size(18.dp)); Spacer(Modifier.width(8.dp)); Text(label, maxLines = 1)
    }
}
