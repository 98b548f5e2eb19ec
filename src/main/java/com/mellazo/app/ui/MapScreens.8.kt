/*
 * Draws a fixed elevation cross-section: a filled terrain outline, a line between two raised
 * endpoints with a wide faint dashed band along it, and a dot at each end.
 */
package com.mellazo.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.unit.dp

private val PathMarginal = Color(0xFFFFD60A)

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
