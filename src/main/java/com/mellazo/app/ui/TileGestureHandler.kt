/*
 * Turns raw pointer events into map navigation. Each gesture starts from the view in nowState and
 * tracks the center as world coordinates at integer zoom z, plus a fractional scale. After every
 * event it pushes the results out through pinchState, onZoom and onCenter. Pinches change the
 * scale first and fold it into z whenever it leaves its band, so the callbacks receive a whole
 * zoom level and a center in latitude and longitude.
 */
package com.mellazo.app.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.positionChanged

// Pan (1-finger drag) + pinch zoom (2+ fingers), with the zoom anchored
// between the fingers.

private class TileGestureHandler(
    private val density: Float,
    private val onZoom: (Int) -> Unit,
    private val onCenter: (LatLon) -> Unit,
    private val nowState: State<Triple<LatLon, Int, Float>>,
    private val pinchState: MutableFloatState,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            // requireUnconsumed = false lets a gesture start even if another handler already
            // consumed the down event.
            awaitFirstDown(requireUnconsumed = false)
            // Snapshot the current view once per gesture, then mutate locally.
            // Read from nowState so each new gesture picks up the actual view.
            val (c0, z0, s0) = nowState.value
            var c = c0; var z = z0; var scale = s0
            var cx = worldX(c.lon, z); var cy = worldY(c.lat, z)
            do {
                val e = awaitPointerEvent()
                val pan = e.calculatePan()
                val zoom = e.calculateZoom()
                val cen = e.calculateCentroid(useCurrent = false)
                // tw is screen pixels per world unit, and screen offsets are divided by it to
                // become world offsets.
                var tw = scale.toDouble() * density
                if (zoom != 1f && cen != Offset.Unspecified) {
                    // world-point currently under the finger centroid
                    val ax = cx + (cen.x - size.width / 2.0) / tw
                    val ay = cy + (cen.y - size.height / 2.0) / tw
                    // Clamp the scale, tighter at the outermost zoom levels.
                    scale = (scale * zoom).coerceIn(
                        if (z <= MIN_ZOOM) 0.75f else 0.1f,
                        if (z >= MAX_ZOOM) 1.5f else 10f,
                    )
                    tw = scale.toDouble() * density
                    // re-anchor so that point still sits under the centroid →
                    // zoom to the fingers, not the screen center
                    cx = ax - (cen.x - size.width / 2.0) / tw
                    cy = ay - (cen.y - size.height / 2.0) / tw
                    // Keep scale in [0.75, 1.5) by stepping the integer zoom
                    // level within 4..16.
                    while (scale >= 1.5f && z < MAX_ZOOM) { z++; scale /= 2f; cx *= 2.0; cy *= 2.0 }
                    while (scale < 0.75f && z > MIN_ZOOM) { z--; scale *= 2f; cx /= 2.0; cy /= 2.0 }
                    tw = scale.toDouble() * density
                }
                // Pan is subtracted because dragging the content right must move the view center
                // left.
                cx -= pan.x / tw
                cy -= pan.y / tw
                // publish the fractional scale
                pinchState.floatValue = scale
                // report the integer zoom only when it changed
                if (z != nowState.value.second) onZoom(z)
                onCenter(LatLon(latOf(cy, z), lonOf(cx, z)))
                // Consuming the moved changes keeps other pointer handlers from reacting to the
                // same drag.
                e.changes.forEach { if (it.positionChanged()) it.consume() }
            } while (e.changes.any { it.pressed })
        }
    }
}
