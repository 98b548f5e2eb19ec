/*
 * Draws a fixed-height sketch of a signal path: a translucent sky band, a ground strip, and an arc
 * between two station dots, all coloured from the theme.
 */
package com.mellazo.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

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
