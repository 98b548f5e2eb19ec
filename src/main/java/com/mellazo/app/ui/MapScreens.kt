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
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sinh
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
private fun worldX(lon: Double, z: Int) = (lon + 180.0) / 360.0 * 2.0.pow(z) * TILE
/**
 * Spherical Mercator. Lat 0 gives ln(1) = 0, so y is half the world height, which is 256 at z 1.
 * At ±90 the log diverges, which is why the pan handler clamps latitude to ±85.
 */
private fun worldY(lat: Double, z: Int): Double {
    val r = lat * PI / 180.0
    return (1.0 - ln(tan(r) + 1.0 / cos(r)) / PI) / 2.0 * 2.0.pow(z) * TILE
}
/**
 * lonOf and latOf invert worldX and worldY at the same zoom.
 */
private fun lonOf(x: Double, z: Int) = x / (2.0.pow(z) * TILE) * 360.0 - 180.0
private fun latOf(y: Double, z: Int) =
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
    // Latest center, zoom and pinch for the long-running pointer loop, so the
    // gesture uses current values without restarting.
    val latest = rememberUpdatedState(Triple(center, zoom, pinch))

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
        if (loadTiles) LaunchedEffect(tiles.map { it.third }) { tiles.forEach { Tiles.fetch(it.third) } }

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
                        detectTransformGestures { _, pan, gestureZoom, _ ->
                            val (c, z, p) = latest.value
                            // Pinch is updated before s is computed, so the pan is converted at
                            // the new scale.
                            if (gestureZoom != 1f) pinch = (p * gestureZoom).coerceIn(0.5f, 3.0f)
                            val s = density.toDouble() * pinch
                            // Pan is in screen pixels, and dividing by s gives world units. The
                            // result is subtracted so the map follows the finger, then clamped
                            // because Mercator y is unbounded near the poles.
                            onCenter(LatLon(latOf(worldY(c.lat, z) - pan.y / s, z).coerceIn(-85.0, 85.0),
                                            lonOf(worldX(c.lon, z) - pan.x / s, z).coerceIn(-180.0, 180.0)))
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
