/*
 * Draws a slippy Web-Mercator tile map in Compose by projecting lat/lon into world pixels, where
 * one tile is TILE units across and the world at zoom z spans 2^z tiles. TileMap works out the
 * visible world rectangle from the center, zoom, screen density and a local pinch factor. It lists
 * the tiles covering that rectangle, requests them, and paints cached images or faint outlines.
 * Gestures never change center or zoom directly: drags report a new center through onCenter and
 * wheel steps go through onZoom, so the caller must pass updated values back in. Overlays draw
 * with the same projection as the tiles.
 */
package com.mellazo.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Directions
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SettingsInputAntenna
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mellazo.app.core.Core
import com.mellazo.app.radio.MapStation
import com.mellazo.app.radio.Mode
import com.mellazo.app.radio.Radio
import com.mellazo.app.ui.theme.mono
import kotlin.Pair
import kotlin.math.PI
import kotlin.math.asin
import kotlin.math.atan
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sinh
import kotlin.math.sqrt
import kotlin.math.tan
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

private const val CARTO_KEY = "YOUR_CARTO_KEY"
const val MAX_ZOOM = 16
const val MIN_ZOOM = 4
private const val TILE = 256f // Web-Mercator tile edge (also our projection unit)
private val PathClear = Color(0xFF7D9BFF)
private val PathMarginal = Color(0xFFFFD60A)
private val PathBlocked = Color(0xFFFF3B6B)

/**
 * Example: lon 0 at z 1 gives 180/360 × 2 × 256 = 256, the middle of a world two tiles wide.
 */
internal fun worldX(lon: Double, z: Int) = (lon + 180.0) / 360.0 * 2.0.pow(z) * TILE
/**
 * Spherical Mercator. Lat 0 gives ln(1) = 0, so y is half the world height, which is 256 at z 1.
 * At ±90 the log diverges, which is why the pan handler clamps latitude to ±85.
 */
internal fun worldY(lat: Double, z: Int): Double {
    val r = lat * PI / 180.0
    return (1.0 - ln(tan(r) + 1.0 / cos(r)) / PI) / 2.0 * 2.0.pow(z) * TILE
}
/**
 * lonOf and latOf invert worldX and worldY at the same zoom.
 */
internal fun lonOf(x: Double, z: Int) = x / (2.0.pow(z) * TILE) * 360.0 - 180.0
internal fun latOf(y: Double, z: Int) =
    atan(sinh((1.0 - y * 2.0 / (2.0.pow(z) * TILE)) * PI)) * 180.0 / PI

// ─── tile map ────────────────────────────────────────────────────────────

@Composable
fun TileMap(
    center: LatLon, zoom: Int, onCenter: (LatLon) -> Unit, modifier: Modifier = Modifier,
    loadTiles: Boolean = true,
    // Optional scroll-wheel zoom. Default is a no-op.
    onZoom: (Int) -> Unit = {},
    overlay: DrawScope.(toScreen: (LatLon) -> Offset) -> Unit = {}
) {
    // Dark mode is inferred from the red channel of the theme's surface colour, and it selects
    // both the tile style and the background.
    val dark = colors().surface.red < 0.5f
    val density = LocalDensity.current.density
    // pinch survives recomposition and is multiplied with density to give the screen scale; the
    // gesture handler clamps it to 0.5–3.0.
    var pinch by remember { mutableFloatStateOf(1f) }
    // Latest center and zoom for the long-running pointer loop, so the
    // gesture uses current values without restarting.
    val latest = rememberUpdatedState(Pair(center, zoom))

    val bg = if (dark) Color(0xFF131B27) else Color(0xFFE9E7E2)
    BoxWithConstraints(modifier.clip(RoundedCornerShape(0.dp)).background(bg)) {
        val wPx = constraints.maxWidth.toDouble(); val hPx = constraints.maxHeight.toDouble()
        val scale = density.toDouble() * pinch // screen px per world unit
        val cx = worldX(center.lon, zoom); val cy = worldY(center.lat, zoom)
        // Visible world rect.
        val left = cx - (wPx / 2) / scale; val top = cy - (hPx / 2) / scale
        val tx0 = floor(left / TILE).toInt(); val ty0 = floor(top / TILE).toInt()
        // Continuing the example, the right edge is about 461.7, so tx runs 0..1. Both ends are
        // inclusive, so partly visible tiles are drawn.
        val tx1 = floor((left + wPx / scale) / TILE).toInt(); val ty1 = floor((top + hPx / scale) / TILE).toInt()
        val tiles = buildList {
            for (tx in tx0..tx1) for (ty in ty0..ty1) add(Triple(tx, ty, Tiles.url(dark, zoom, tx, ty)))
        }
        // Keyed on the URL list, so the fetch loop restarts only when the visible tile set or the
        // style changes.
        if (loadTiles) LaunchedEffect(tiles.map { it.third }) { fetchTiles(tiles) }

        Canvas(Modifier.fillMaxSize()
            // Drag pans and pinch scales the map; the wheel steps the zoom level.
            .pointerInput(Unit) {
                coroutineScope {
                    launch {
                        awaitPointerEventScope {
                            while (true) {
                                val event = awaitPointerEvent()
                                // Other events are left unconsumed for the transform detector in
                                // the sibling coroutine.
                                if (event.type != PointerEventType.Scroll) continue
                                val scroll = event.changes.sumOf { it.scrollDelta.y.toDouble() }
                                if (scroll != 0.0) {
                                    // Wheel up (negative delta) asks for one level in and wheel
                                    // down for one level out; onZoom only ever receives ±1, and no
                                    // bound is applied here.
                                    onZoom(if (scroll < 0.0) 1 else -1)
                                    // Consuming the event stops the wheel from also scrolling an
                                    // enclosing container.
                                    event.changes.forEach { it.consume() }
                                }
                            }
                        }
                    }
                    launch {
                        // The center last reported and the one it was worked out from: until a
                        // recomposition hands the new one in, the next event goes on from it.
                        var from: LatLon? = null; var to = center
                        detectTransformGestures { _, pan, gestureZoom, _ ->
                            val (given, z) = latest.value
                            val c = if (given == from) to else given
                            // Pinch is updated before s is computed, so the pan is converted at
                            // the new scale.
                            if (gestureZoom != 1f) pinch = (pinch * gestureZoom).coerceIn(0.5f, 3.0f)
                            val s = density.toDouble() * pinch
                            // Pan is in screen pixels, and dividing by s gives world units. The
                            // result is subtracted so the map follows the finger, then clamped
                            // because Mercator y is unbounded near the poles.
                            from = given
                            to = LatLon(latOf(worldY(c.lat, z) - pan.y / s, z).coerceIn(-85.0, 85.0),
                                        lonOf(worldX(c.lon, z) - pan.x / s, z).coerceIn(-180.0, 180.0))
                            onCenter(to)
                        }
                    }
                }
            }) {
            // Tile edge in screen pixels, the same for every tile.
            val t = (TILE * scale).toInt()
            for ((tx, ty, key) in tiles) {
                val sx = ((tx * TILE - left) * scale).toInt(); val sy = ((ty * TILE - top) * scale).toInt()
                // When tiles are not loaded, the cache is ignored and only outlines are drawn.
                val img = if (loadTiles) Tiles.cache[key] else null
                if (img != null) {
                    drawImage(img, IntOffset.Zero, IntSize(img.width, img.height), IntOffset(sx, sy), IntSize(t, t))
                    continue
                }
                // Faint outline where no tile image is available.
                drawRect(Color.Gray.copy(alpha = 0.12f), Offset(sx.toFloat(), sy.toFloat()),
                    Size(t.toFloat(), t.toFloat()), style = Stroke(1f))
            }
            // The overlay gets the same left, top and scale as the tiles, so its points line up
            // with the map.
            overlay { p ->
                Offset(((worldX(p.lon, zoom) - left) * scale).toFloat(), ((worldY(p.lat, zoom) - top) * scale).toFloat())
            }
        }
        // Attribution.
        if (maxWidth > 200.dp) Text("© OpenStreetMap © CARTO",
            Modifier.align(Alignment.BottomStart).padding(4.dp), color = colors().onSurfaceVariant.copy(alpha = 0.8f), fontSize = 9.sp)
    }
}

/*
 * Draws the station map screen: a tile map with range rings, dashed links and station markers,
 * then a search bar, mode chips, zoom buttons and a bottom sheet listing the other stations. The
 * map centre, the zoom level and the selected callsign are remembered state inside MapScreen. The
 * map canvas, the zoom buttons and the list rows all read and write that state, so a tap in the
 * list both rings the marker and moves the map. Whether the radio reports real status changes the
 * header, the sheet subtitle, the empty-state text and whether path planning is offered.
 */

/**
 * Builds the whole screen from one Radio. The first entry of radio.stations is drawn as this
 * station, and every later entry as another station. Navigation is left to the caller: onPlanRoute,
 * onOpenSettings and onOpenChat(call) run only from taps, and tiles goes straight to TileMap.
 */
@Composable
fun MapScreen(radio: Radio, tiles: Boolean, onPlanRoute: () -> Unit,
              onOpenChat: (String) -> Unit, onOpenSettings: () -> Unit) {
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
    // What the search bar holds and the modes picked on the chips; both narrow the station list,
    // and no pick means every mode.
    var query by remember { mutableStateOf("") }
    var picked by remember { mutableStateOf(emptySet<Mode>()) }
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
            // The bar is a search field. Until something is typed, with real status it shows the
            // radio's callsign and grid; otherwise it shows the search icon and placeholder text.
            if (!real) Icon(Icons.Filled.Search, null, tint = colors().onSurfaceVariant)
            BasicTextField(query, { query = it }, Modifier.weight(1f), singleLine = true,
                textStyle = TextStyle(colors().onSurface, 15.sp), cursorBrush = SolidColor(colors().primary)) { field ->
                Box(contentAlignment = Alignment.CenterStart) {
                    if (query.isEmpty()) {
                        if (real) {
                            Text("${radio.status.call} · ${radio.status.grid}", fontFamily = mono, fontSize = 15.sp)
                        } else {
                            Text("Callsign, city or grid", color = colors().onSurfaceVariant, fontSize = 15.sp)
                        }
                    }
                    field()
                }
            }
            Chip(
                "Live", containerColor = radioColors().okContainer, contentColor = colors().onSurface,
                leading = {
                    Dot(radioColors().tx)
                },
            )
            IconBtn(Icons.Filled.Settings, "Settings", onClick = onOpenSettings)
        }
        // The 74 dp top padding is the search bar's 8 dp padding plus its 56 dp height plus a 10
        // dp gap, which puts this row just under the bar.
        Row(
            Modifier.padding(start = 12.dp, top = 74.dp).horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top,
        ) {
            // Shows one outlined chip per Mode entry, each with the same modeColor that marks that
            // mode on the map and in the list. The row scrolls sideways when the chips overflow.
            // A tap picks the mode or lets it go again; a picked chip is filled.
            Mode.entries.forEach { mode ->
                Box(Modifier.clickable { picked = if (mode in picked) picked - mode else picked + mode }) {
                Chip(
                    mode.id, outlined = true, containerColor = if (mode in picked) colors().secondaryContainer else colors().surfaceContainerHigh,
                    leading = {
                        Dot(modeColor(mode))
                    },
                )
                }
            }
        }
        // map controls (right)
        Column(Modifier.align(Alignment.TopEnd).padding(top = 108.dp, end = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // These buttons keep zoom within 4..16. At 16, a tap computes 17 and coerceAtMost
            // keeps 16; at 4, zoom out stays at 4. Recentring leaves zoom unchanged.
            SmallFloatingActionButton(onClick = { zoom = (zoom + 1).coerceAtMost(MAX_ZOOM) }, containerColor = colors().surfaceContainerHigh, contentColor = colors().primary) { Icon(Icons.Filled.Add, "Zoom in") }
            SmallFloatingActionButton(onClick = { zoom = (zoom - 1).coerceAtLeast(MIN_ZOOM) }, containerColor = colors().surfaceContainerHigh, contentColor = colors().primary) { Icon(Icons.Filled.Remove, "Zoom out") }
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
                    TextButton(onClick = onPlanRoute) { Icon(Icons.Filled.Directions, null); Text("  Plan a path") }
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
                others.filter { (picked.isEmpty() || it.mode in picked) && (it.call.contains(query.trim(), true) || it.place.contains(query.trim(), true)) }
                    .sortedWith(compareByDescending<MapStation> { it.live }.thenByDescending { it.lastHeard }).forEach { s ->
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
                        // to onOpenChat, and Plan a path appears only without real status, as in the
                        // sheet header.
                        if (open) Row(Modifier.padding(start = 22.dp, top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            FilledTonalButton(onClick = { onOpenChat(s.call) }) { Icon(Icons.AutoMirrored.Filled.Chat, null); Text("  Message") }
                            if (!real) Outlined("Plan a path", icon = Icons.Filled.Directions, onClick = onPlanRoute)
                        }
                    }
                }
            }
        }
        // the radio's note, if any, above the sheet
        radio.note?.let { Note(it, Modifier.align(Alignment.BottomCenter).padding(bottom = 16.dp)) }
    }
}

/*
 * Builds pieces of the map screen: a verdict card for a chosen band chip, a canvas routine for
 * station markers and links, a great-circle distance helper and a tune button. PlanVerdict turns a
 * BandChip into a WarnCard. drawTileMap takes a projection from LatLon to canvas offsets, so the
 * caller decides how coordinates map onto the tile.
 */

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

/*
 * Composable pieces of a route plan screen: a header row with navigation, a route summary and a
 * swap control, and a reusable card showing one station's callsign, title and details. Both are
 * private, so only code in this file can call them.
 */

// Top bar of the plan view: back button, route title with locators, and a swap button.
@Composable
private fun PlanTop(quality: String, onBack: () -> Unit) {
    Row(Modifier.fillMaxWidth().height(64.dp).padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        BackLead(onBack)
        // Weight 1f gives the title column all width left after the back and swap buttons, keeping
        // the swap button at the right edge.
        Column(Modifier.weight(1f).padding(start = 4.dp)) {
            Text("Frome → Bath", fontSize = 20.sp, lineHeight = 26.sp)
            Row {
                MonoText("IO81UF → IO81TJ", color = colors().onSurfaceVariant, fontSize = 11.sp)
                // The quality text stays on one line beside the locators instead of wrapping.
                Text(" · $quality", color = colors().onSurfaceVariant, fontSize = 12.sp, maxLines = 1)
            }
        }
        IconBtn(Icons.Filled.SwapHoriz, "Swap ends", onClick = {})
    }
}

/**
 * The modifier has no default, so the caller always sets the card's size and placement.
 */
@Composable
private fun StationCard(
    call: String,
    accent: Color,
    title: String,
    detail: String,
    note: String,
    modifier: Modifier,
    extra: (@Composable () -> Unit)? = null
) {
    // Modifier order matters here: clipping before background and border rounds both, and padding
    // applied last insets the content inside the border.
    Column(
        modifier.clip(RoundedCornerShape(12.dp)).background(Color.Transparent).border1().padding(12.dp)
    ) {
        MonoText(call, color = accent, fontSize = 12.sp, fontWeight = FontWeight.Medium)
        Text(title, Modifier.padding(top = 3.dp), fontSize = 14.sp, lineHeight = 19.sp)
        // Joins detail and note with a middle dot, so "20 W" and "good" become "20 W · good".
        Small("$detail · $note", Modifier.padding(top = 2.dp))
        // Optional trailing content below the card text
        extra?.invoke()
    }
}

/*
 * Draws a two-column list of labels and values, then always adds a final "preset" row whose value
 * is shown in monospace in the otherCall colour.
 */

/**
 * Adds a 1 dp outlineVariant border with 12 dp rounded corners after any modifiers already in the
 * chain.
 */
@Composable
private fun Modifier.border1(): Modifier = this.then(Modifier.border(1.dp, colors().outlineVariant, RoundedCornerShape(12.dp)))

@Composable
private fun KeyValues(rows: List<Pair<String, String>>, presetLabel: String) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        for ((k, v) in rows) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                // The fixed 48 dp label width lines every value up in one column; a longer key
                // wraps instead of pushing its value right.
                Text(k, modifier = Modifier.width(48.dp), color = colors().onSurfaceVariant, fontSize = 13.sp)
                Text(v, fontSize = 13.sp)
            }
        }
        // This row sits outside the loop, so it still shows when rows is empty.
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            Text("preset", modifier = Modifier.width(48.dp), color = colors().onSurfaceVariant, fontSize = 13.sp)
            MonoText(presetLabel, color = radioColors().otherCall, fontSize = 12.5.sp)
        }
    }
}

/*
 * Builds a footer with rounded top corners that shows a command string after a dollar prompt,
 * copies that exact string to the clipboard on request, and offers a full-width button that runs
 * the caller's tune action.
 */

// Footer with a copyable monospaced line and a copy button above a tune button.
@Composable
private fun PlanFoot(cs: String, tuneLabel: String, onTune: () -> Unit) {
    // The clipboard manager is read during composition so the copy click handler can capture it.
    val clipboard = LocalClipboardManager.current
    Column(Modifier.fillMaxWidth()
        .clip(RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp))
        .background(colors().surfaceContainer)
        .padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 14.dp)) {
        Row(Modifier.padding(bottom = 10.dp), verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // weight(1f) gives the command box all the width the copy button leaves.
            Row(Modifier.weight(1f).height(44.dp).clip(RoundedCornerShape(12.dp))
                .background(colors().surfaceContainerHighest).padding(horizontal = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The dollar sign is only shown; the copy action puts just cs on the clipboard.
                MonoText("$", color = colors().onSurfaceVariant)
                MonoText(cs)
            }
            // setText replaces the clipboard contents with cs as unstyled text.
            IconBtn(Icons.Filled.ContentCopy, "Copy", true) { clipboard.setText(AnnotatedString(cs)) }
        }
        // onTune is passed through unchanged, and the footer keeps no state of its own.
        TuneButton(Modifier.fillMaxWidth().height(48.dp), tuneLabel, onTune)
    }
}

/*
 * Shows a VHF planning screen for one path between two stations and lets the user pick a band and
 * tune the radio to it. The chosen chip is held in one remembered state. The frequency, verdict,
 * advice text and footer all read that state on each recomposition. Tapping the footer passes the
 * chip's frequency, emission and preset to radio.tune. When the radio has a note, it is shown over
 * the screen.
 */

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
                        Card(color = colors().surfaceContainer) {
                        }
                    }
                }
                Card(color = colors().surfaceContainer, contentPadding = PaddingValues(top = 8.dp)) {
                    TerrainProfile()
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
            PlanFoot(cs = host, tuneLabel = brief, onTune = onTune)
        }
        // Declared after the column inside the Box, so it draws on top of the content, 130 dp up
        // from the bottom edge.
        radio.note?.let { note ->
            Note(note, Modifier.align(Alignment.BottomCenter).padding(bottom = 130.dp))
        }
    }
}

/*
 * Draws a fixed elevation cross-section: a filled terrain outline, a line between two raised
 * endpoints with a wide faint dashed band along it, and a dot at each end.
 */

@Composable
private fun TerrainProfile() {
    val surf = colors().surfaceVariant
    val tx = radioColors().tx
    val otherCall = radioColors().otherCall
    // Synthetic elevation samples along the path
    val pts = floatArrayOf(95f, 100f, 112f, 130f, 150f, 175f, 196f, 205f, 198f, 180f, 160f, 140f, 120f, 105f, 92f, 80f, 70f, 62f, 58f, 55f, 52f, 50f, 48f, 47f)
    Canvas(Modifier.fillMaxWidth().height(112.dp)) {
        val w = size.width
        val h = size.height
        // The samples are spread evenly so the last lands exactly at the right edge; with 24
        // samples and w = 230, step = 10 and sample 23 sits at x = 230.
        val step = w / (pts.size - 1)
        // Starting and ending on the bottom edge before close() makes the fill cover the whole
        // area under the profile.
        val path = Path().apply {
            moveTo(0f, h)
            pts.forEachIndexed { i, v -> lineTo(i * step, terrainY(h, 230f, v)) }
            lineTo(w, h)
            close()
        }
        drawPath(path, surf)
        // line-of-sight line from us to them
        val y0 = terrainY(h, 230f, pts.first() + 60f)
        val y1 = terrainY(h, 230f, pts.last() + 70f)
        // A 6 px inset keeps the end dots from being clipped at the canvas edges.
        val a = Offset(6f, y0)
        val b = Offset(w - 6f, y1)
        drawLine(PathMarginal, a, b, strokeWidth = 2.dp.toPx())
        // Fresnel ellipse hint
        drawLine(PathMarginal.copy(alpha = 0.5f), a, b, strokeWidth = 18.dp.toPx(),
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(6f, 6f)), alpha = 0.25f)
        drawCircle(tx, 5.dp.toPx(), a)
        drawCircle(otherCall, 5.dp.toPx(), b)
    }
}

/*
 * Draws an HF sky-path planning screen for one chosen band below 30 MHz and lets the user send
 * that band's tuning to the radio. A single remembered band state drives everything shown below
 * the chart: the verdict message, the 24-hour strip, the key values, the licence warning and the
 * footer command. Picking a chip updates that state and recomposes the screen. The footer tap
 * hands the current band to tuneFromFoot along with the radio. A note overlay appears over the
 * content whenever radio.note is non-null.
 */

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

/*
 * Draws a fixed-height sketch of a signal path: a translucent sky band, a ground strip, and an arc
 * between two station dots, all coloured from the theme.
 */

// Side view of a signal path arcing from the transmitter up through a sky layer and down to the other station.
@Composable private fun SkyPath() {
    val ok = radioColors().ok; val txC = radioColors().tx; val stn = radioColors().otherCall; val ground = colors().surfaceVariant; val primary = colors().primary
    // Keyed on the five colours, so the lambda is rebuilt only when one of them changes; size is
    // still read on each draw.
    val draw = remember<DrawScope.() -> Unit>(primary, ground, ok, txC, stn) {
        {
            val w = size.width; val h = size.height
            // a and b sit on the ground strip's top edge at 22% and 78% of the width. c is the
            // apex; with h=130 it lands at y=26, inside the band from 13 to about 42.
            val a = Offset(w * 0.22f, h - 14.dp.toPx()); val b = Offset(w * 0.78f, h - 14.dp.toPx()); val c = Offset(w * 0.5f, h * 0.20f)
            drawRect(primary.copy(alpha = 0.12f), topLeft = Offset(0f, h * 0.10f), size = Size(w, h * 0.22f))   // sky layer
            drawRect(ground, topLeft = Offset(0f, h - 14.dp.toPx()), size = Size(w, 14.dp.toPx()))               // ground
            // Two quadratic segments whose control points sit on the band's top edge. They meet at
            // c as a peak, not a smooth turn.
            val p = Path().apply { moveTo(a.x, a.y); quadraticTo(w * 0.36f, h * 0.10f, c.x, c.y); quadraticTo(w * 0.64f, h * 0.10f, b.x, b.y) }
            drawPath(p, color = ok, style = Stroke(width = 2.5.dp.toPx()))
            // Dots are drawn last so they cover the path's ends.
            drawCircle(txC, 5.dp.toPx(), a); drawCircle(stn, 5.dp.toPx(), b)
        }
    }
    Canvas(Modifier.fillMaxWidth().height(130.dp), onDraw = draw)
}

// ─── pieces the map and the plans share ──────────────────────────────────

/** A point on the globe in degrees. */
data class LatLon(val lat: Double, val lon: Double)

// The point km kilometres from lat/lon along the starting bearing (degrees from north), on a sphere.
private fun destination(lat: Double, lon: Double, bearing: Double, km: Double): LatLon {
    val d = km / 6371.0; val b = Math.toRadians(bearing); val p1 = Math.toRadians(lat)
    val p2 = asin(sin(p1) * cos(d) + cos(p1) * sin(d) * cos(b))
    val l2 = Math.toRadians(lon) + atan2(sin(b) * sin(d) * cos(p1), cos(d) - sin(p1) * sin(p2))
    return LatLon(Math.toDegrees(p2), Math.toDegrees(l2))
}

// Canvas y of an elevation: 0 sits on the bottom edge and top on the top edge.
private fun terrainY(h: Float, top: Float, v: Float) = h - v / top * h

// The footer's tune: the band's frequency, emission and preset go to the radio.
private fun tuneFromFoot(radio: Radio, band: BandChip) = radio.tune(band.freq, band.emission, band.preset)

// Map colour of a verdict, the same in the chips and the legend.
private fun Verdict.color() = when (this) {
    Verdict.Works -> PathClear
    Verdict.Marginal -> PathMarginal
    Verdict.No -> PathBlocked
}

// Rounded panel in one colour; the padding sits inside it.
@Composable
private fun Card(color: Color, contentPadding: PaddingValues = PaddingValues(12.dp), content: @Composable () -> Unit) {
    Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(color).padding(contentPadding)) { content() }
}

// A verdict or warning: an icon, then the bold headline running into the detail.
@Composable
private fun WarnCard(title: String, detail: String, good: Boolean = false, icon: ImageVector = Icons.Filled.Warning) {
    val p = radioColors()
    Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(if (good) p.okContainer else p.warnContainer).padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Icon(icon, null, tint = if (good) p.ok else p.warn, modifier = Modifier.size(20.dp))
        Text(buildAnnotatedString {
            withStyle(SpanStyle(fontWeight = FontWeight.Medium)) { append(title) }
            append(" $detail")
        }, color = if (good) p.onOkContainer else p.onWarnContainer, fontSize = 13.sp, lineHeight = 19.sp)
    }
}

// One chip per band, dotted in its verdict colour; the chip whose label is selected is checked.
@Composable
private fun BandChips(chips: List<BandChip>, selected: String, onPick: (BandChip) -> Unit) {
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        chips.forEach { chip ->
            FilterChip(chip.label == selected, { onPick(chip) }, { Text(chip.label) }, leadingIcon = { Dot(chip.verdict.color()) })
        }
    }
}

// What the chip dots mean.
@Composable
private fun BandLegend() {
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        for ((v, words) in listOf(Verdict.Works to "clear", Verdict.Marginal to "marginal", Verdict.No to "unlikely")) {
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
                Dot(v.color()); Small(words)
            }
        }
    }
}

// The chosen frequency in large monospace, with its band and emission under it.
@Composable
private fun BigFreq(freq: String, sub: String) {
    Column {
        Text("$freq MHz", fontFamily = mono, fontSize = 28.sp, lineHeight = 34.sp, color = colors().onSurface)
        Small(sub)
    }
}

private enum class Kind { Line }
private data class Point(val x: Float, val y: Float)
private data class Series(val name: String, val points: List<Point>, val color: Color, val kind: Kind)
// A labelled rule at x; shift moves the label sideways.
private data class Mark(val x: Float, val label: String, val shift: Dp)

// Plots each series over 0..ymax against x from the smallest to the largest x, under dashed,
// labelled rules at the marks. compact trims the inner margin.
@Composable
private fun Chart(height: Dp, ymax: Float, series: List<Series>, marks: List<Mark>, modifier: Modifier, compact: Boolean) {
    val measurer = rememberTextMeasurer()
    val ink = colors().onSurfaceVariant
    Canvas(modifier.height(height)) {
        val all = series.flatMap { it.points }
        val x0 = all.minOf { it.x }; val x1 = all.maxOf { it.x }
        val pad = (if (compact) 4 else 12).dp.toPx()
        fun sx(x: Float) = pad + (x - x0) / (x1 - x0) * (size.width - 2 * pad)
        fun sy(y: Float) = size.height - pad - y / ymax * (size.height - 2 * pad)
        for (m in marks) {
            drawLine(ink.copy(alpha = 0.4f), Offset(sx(m.x), 0f), Offset(sx(m.x), size.height), 1.dp.toPx(),
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(6f, 6f)))
            drawText(measurer, m.label, Offset(sx(m.x) + m.shift.toPx() + 2.dp.toPx(), 0f), TextStyle(ink, 10.sp))
        }
        for (s in series) when (s.kind) {
            Kind.Line -> drawPath(Path().apply {
                s.points.forEachIndexed { i, p -> if (i == 0) moveTo(sx(p.x), sy(p.y)) else lineTo(sx(p.x), sy(p.y)) }
            }, s.color, style = Stroke(2.dp.toPx()))
        }
    }
}
