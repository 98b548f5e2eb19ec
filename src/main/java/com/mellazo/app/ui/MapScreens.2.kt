/*
 * Draws the station map screen: a tile map with range rings, dashed links and station markers,
 * then a search bar, mode chips, zoom buttons and a bottom sheet listing the other stations. The
 * map centre, the zoom level and the selected callsign are remembered state inside MapScreen. The
 * map canvas, the zoom buttons and the list rows all read and write that state, so a tap in the
 * list both rings the marker and moves the map. Whether the radio reports real status changes the
 * header, the sheet subtitle, the empty-state text and whether path planning is offered.
 */
package com.mellazo.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.Directions
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SettingsInputAntenna
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mellazo.app.radio.MapStation
import com.mellazo.app.radio.Mode
import com.mellazo.app.radio.Radio
import com.mellazo.app.ui.theme.mono

/**
 * Builds the whole screen from one Radio. The first entry of radio.stations is drawn as this
 * station, and every later entry as another station. Navigation is left to the caller: onPlan,
 * onSettings and onChat(call) run only from taps, and tiles goes straight to TileMap.
 */
@Composable
fun MapScreen(radio: Radio, tiles: Boolean, onPlan: () -> Unit,
              onChat: (String) -> Unit, onSettings: () -> Unit) {
    val real = radio.status.real
    val station = radio.stations.first()
    val others = radio.stations.drop(1)
    // remember has no keys here, so these starting values are read only on first composition. If
    // status.real changes later, centre and zoom keep their current values. Without real status
    // the map opens on a fixed point at zoom 10, not on the station at zoom 8.
    var center by remember { mutableStateOf(if (real) LatLon(station.lat, station.lon) else LatLon(51.3, -2.3)) }
    var zoom by remember { mutableIntStateOf(if (real) 8 else 10) }
    // Callsign of the station opened in the list, or null when none is open; it decides both the
    // ring on the map and which row shows its buttons.
    var selected by remember { mutableStateOf<String?>(null) }
    val tx = radioColors().tx
    val surface = colors().surface

    Box(Modifier.fillMaxSize()) {
        // TileMap gets setters so its own gestures can write centre and zoom back here. The
        // overlay lambda draws with project, which maps a LatLon to a screen offset for the
        // current view. The map fills the top 62% of the height and the sheet the bottom 42%, so
        // the sheet's rounded top overlaps the map by 4%.
        TileMap(center, zoom, { center = it }, Modifier.fillMaxWidth().fillMaxHeight(0.62f), tiles,
            { zoom = it }) { project ->
            val s = project(LatLon(station.lat, station.lon))
            // range rings around your station, in true kilometres
            for (km in listOf(200.0, 500.0, 1000.0)) {
                // Each ring's radius is the on-screen distance from the station to the point that
                // destination returns for bearing 90 and that many kilometres. So the rings follow
                // zoom instead of keeping a fixed pixel size.
                val p = project(destination(station.lat, station.lon, 90.0, km))
                // The fills are translucent and every ring covers the centre, so the area inside
                // 200 km is tinted three times and looks darkest.
                drawCircle(tx.copy(alpha = 0.16f), radius = (s - p).getDistance(), center = s)
                drawCircle(tx.copy(alpha = 0.4f), radius = (s - p).getDistance(), center = s, style = Stroke(1.5.dp.toPx()))
            }
            // links to stations heard by this radio
            others.filter { it.snrDb != null }.forEach { st ->
                drawLine(tx.copy(alpha = 0.65f), s, project(LatLon(st.lat, st.lon)), strokeWidth = 2.dp.toPx(),
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(10f, 8f)))
            }
            // every other station
            others.forEach { st ->
                val c = project(LatLon(st.lat, st.lon))
                val col = modeColor(st.mode)
                // Live stations get a halo, a solid dot and a surface-coloured hole. Other
                // stations get only a faint outline and core.
                if (st.live) {
                    drawCircle(col.copy(alpha = 0.28f), radius = 11.dp.toPx(), center = c)
                    drawCircle(col, radius = 5.dp.toPx(), center = c)
                    drawCircle(surface, radius = 2.dp.toPx(), center = c)
                } else {
                    drawCircle(col.copy(alpha = 0.55f), radius = 5.dp.toPx(), center = c, style = Stroke(1.6.dp.toPx()))
                    drawCircle(col.copy(alpha = 0.16f), radius = 2.2.dp.toPx(), center = c)
                }
                // The ring is drawn after the marker so it sits on top. It matches by callsign, so
                // every station sharing the selected call gets ringed.
                if (st.call == selected) drawCircle(col, radius = 15.dp.toPx(), center = c, style = Stroke(2.dp.toPx()))
            }
            // your station
            drawCircle(tx.copy(alpha = 0.22f), radius = 26.dp.toPx(), center = s)
            // Your station is drawn last, so it covers rings, links and other markers where they
            // overlap.
            drawCircle(tx, radius = 11.dp.toPx(), center = s)
            drawCircle(tx.copy(alpha = 0.35f), radius = 11.dp.toPx(), center = s, style = Stroke(1.dp.toPx()))
            drawCircle(surface, radius = 4.5.dp.toPx(), center = s)
        }

        // map search bar, floating over the map
        Row(
            Modifier.padding(start = 12.dp, top = 8.dp, end = 12.dp).fillMaxWidth().height(56.dp)
                .shadow(4.dp, RoundedCornerShape(28.dp)).clip(RoundedCornerShape(28.dp))
                .background(colors().surfaceContainerHigh).padding(start = 16.dp, end = 4.dp),
            verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // With real status the bar shows the radio's callsign and grid; otherwise it shows the
            // search icon and placeholder text.
            if (real) {
                Text("${radio.status.call} · ${radio.status.grid}", fontFamily = mono, fontSize = 15.sp, modifier = Modifier.weight(1f))
            } else {
                Icon(Icons.Filled.Search, null, tint = colors().onSurfaceVariant)
                Text("Callsign, city or grid", color = colors().onSurfaceVariant, fontSize = 15.sp, modifier = Modifier.weight(1f))
            }
            Chip(
                "Live", containerColor = radioColors().okContainer, contentColor = colors().onSurface,
                leading = {
                    Dot(radioColors().tx)
                },
            )
            IconBtn(Icons.Filled.Settings, "Settings", onClick = onSettings)
        }
        // The 74 dp top padding is the search bar's 8 dp padding plus its 56 dp height plus a 10
        // dp gap, which puts this row just under the bar.
        Row(
            Modifier.padding(start = 12.dp, top = 74.dp).horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top,
        ) {
            // Shows one outlined chip per Mode entry, each with the same modeColor that marks that
            // mode on the map and in the list. The row scrolls sideways when the chips overflow.
            Mode.entries.forEach { mode ->
                Chip(
                    mode.id, outlined = true, containerColor = colors().surfaceContainerHigh,
                    leading = {
                        Dot(modeColor(mode))
                    },
                )
            }
        }
        // map controls (right)
        Column(Modifier.align(Alignment.TopEnd).padding(top = 108.dp, end = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // These buttons keep zoom within 4..16. At 16, a tap computes 17 and coerceAtMost
            // keeps 16; at 4, zoom out stays at 4. Recentring leaves zoom unchanged.
            SmallFloatingActionButton(onClick = { zoom = (zoom + 1).coerceAtMost(16) }, containerColor = colors().surfaceContainerHigh, contentColor = colors().primary) { Icon(Icons.Filled.Add, "Zoom in") }
            SmallFloatingActionButton(onClick = { zoom = (zoom - 1).coerceAtLeast(4) }, containerColor = colors().surfaceContainerHigh, contentColor = colors().primary) { Icon(Icons.Filled.Remove, "Zoom out") }
            SmallFloatingActionButton(onClick = { center = LatLon(station.lat, station.lon) }, modifier = Modifier.padding(top = 6.dp)) { Icon(Icons.Filled.MyLocation, "Centre on your station") }
        }

        // bottom sheet: content scrolls inside
        Column(
            Modifier.align(Alignment.BottomCenter).fillMaxWidth().fillMaxHeight(0.42f)
                .shadow(8.dp, RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp))
                .clip(RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp))
                .background(colors().surfaceContainerLow),
        ) {
            Box(Modifier.padding(top = 10.dp).align(Alignment.CenterHorizontally).size(32.dp, 4.dp).clip(CircleShape).background(colors().onSurfaceVariant.copy(alpha = 0.4f)))
            Row(Modifier.fillMaxWidth().padding(start = 16.dp, top = 6.dp, end = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("Stations", fontSize = 18.sp, fontWeight = FontWeight.Medium)
                    // With real status, others are split by whether snrDb is present: heard by
                    // this radio, or only on the network map. Otherwise the live ones are counted
                    // against the total. For example, 5 others with 2 live reads "2 heard by radio
                    // in the last 30 min · 5 on the map".
                    val sub = if (real) {
                        val heard = others.count { it.snrDb != null }; val network = others.count { it.snrDb == null }
                        "$heard heard by this radio · $network on the network map"
                    } else {
                        val live = others.count { it.live }
                        "$live heard by radio in the last 30 min · ${others.size} on the map"
                    }
                    Small(sub)
                }
                if (!real) {
                    TextButton(onClick = onPlan) { Icon(Icons.Filled.Directions, null); Text("  Plan a path") }
                }
            }
            // The empty-state text shows only with real status; the list below still composes,
            // with no rows.
            if (real && others.isEmpty()) {
                Text(
                    "No stations on the map yet. A station shows here once this radio hears it with its locator " +
                        "(its beacon carries it), or once it is on the network map.",
                    color = colors().onSurfaceVariant, fontSize = 14.sp, lineHeight = 20.sp,
                    modifier = Modifier.padding(16.dp),
                )
            }
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(bottom = 8.dp)) {
                // Live stations come first; within each group, stations are ordered by lastHeard
                // descending, the same value shown at the right of each row.
                others.sortedWith(compareByDescending<MapStation> { it.live }.thenByDescending { it.lastHeard }).forEach { s ->
                    val open = s.call == selected
                    // A tap toggles selection. Opening a row also recentres the map on that
                    // station, while closing it leaves the map where it is. Tapping A with nothing
                    // open selects A and moves the map; tapping A again clears the selection only.
                    Column(
                        Modifier.fillMaxWidth().clickable { selected = if (open) null else s.call; if (!open) center = LatLon(s.lat, s.lon) }
                            .background(if (open) colors().secondaryContainer else Color.Transparent)
                            .padding(horizontal = 16.dp, vertical = 8.dp),
                    ) {
                        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                            Dot(modeColor(s.mode), size = 10.dp)
                            // The distance is taken from this station to the row's station through
                            // distanceKm and shown in whole text before the mode id.
                            Column(Modifier.weight(1f)) {
                                MonoText(s.call, color = radioColors().otherCall, fontSize = 15.sp)
                                Text(
                                    "${s.place} · ${distanceKm(station, s)} km · ${s.mode.id}",
                                    color = colors().onSurfaceVariant, fontSize = 13.sp, maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }
                            Column(horizontalAlignment = Alignment.End) {
                                Text(s.lastHeard, color = colors().onSurfaceVariant, fontSize = 12.sp)
                                Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
                                    // Whether snrDb is present is the same test used for the
                                    // dashed links and the subtitle counts. Heard stations show an
                                    // antenna icon and their SNR; others show a cloud icon and
                                    // "hub".
                                    if (s.snrDb != null) {
                                        Icon(Icons.Filled.SettingsInputAntenna, "by radio", tint = radioColors().tx, modifier = Modifier.size(14.dp))
                                        MonoText("${s.snrDb} dB", color = colors().onSurfaceVariant, fontSize = 12.sp)
                                    } else {
                                        Icon(Icons.Filled.Cloud, "hub", tint = colors().primary, modifier = Modifier.size(14.dp))
                                        Text("hub", color = colors().onSurfaceVariant, fontSize = 12.sp)
                                    }
                                }
                            }
                        }
                        // Only the selected row shows these buttons. Message passes its callsign
                        // to onChat, and Plan a path appears only without real status, as in the
                        // sheet header.
                        if (open) Row(Modifier.padding(start = 22.dp, top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            FilledTonalButton(onClick = { onChat(s.call) }) { Icon(Icons.AutoMirrored.Filled.Chat, null); Text("  Message") }
                            if (!real) Outlined("Plan a path", icon = Icons.Filled.Directions, onClick = onPlan)
                        }
                    }
                }
            }
        }
        // the radio's note, if any, above the sheet
        radio.note?.let { Note(it, Modifier.align(Alignment.BottomCenter).padding(bottom = 16.dp)) }
    }
}
