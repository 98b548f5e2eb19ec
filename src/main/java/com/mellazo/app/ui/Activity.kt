/*
 * Renders a console-style activity panel for a Radio: a rolling level meter of the last SAMPLES
 * readings, then a row of message counts. A LaunchedEffect keyed on radio.tick appends one Bar per
 * tick into a snapshot list, and the Canvas reads that list to redraw. The stats row is recomputed
 * from radio.lines and radio.status on each recomposition.
 */
package com.mellazo.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.mellazo.app.radio.LineKind
import com.mellazo.app.radio.LiveRadio
import com.mellazo.app.radio.Radio
import com.mellazo.app.ui.theme.Console

/**
 * Level used when the radio is up but nothing is heard, so an idle live link still draws a small
 * bar: -75 gives 5/80*6 = 0.375 of the bottom cell.
 */
private const val ALIVE_DB = -75.0f
/**
 * Samples at or below this level leave their column blank.
 */
private const val EMPTY_DB = -100.0f
/**
 * Floor of the meter scale: levels from MIN_DB up to 0 dB map linearly onto ROWS cells.
 */
private const val MIN_DB = -80.0f
private const val ROWS = 6
private const val SAMPLES = 60

/** Activity strip: a level meter of the recent samples, then message stats over the
 *  conversation (RX = received messages, TX = ours). */
@Composable
fun ActivityStrip(radio: Radio, modifier: Modifier = Modifier) {
    // A snapshot list, so every add or remove makes the Canvas below redraw; remember keeps it
    // across recompositions.
    val bars = remember { mutableStateListOf<Bar>() }
    // One sample per tick; only the last SAMPLES are kept.
    LaunchedEffect(radio.tick) {
        val s = radio.status
        val onAir = radio.onAir != null
        // Only LiveRadio reports hearing. For other radios wire equals radioUp, so their idle
        // branch always yields EMPTY_DB.
        val wire = if (radio is LiveRadio) radio.hearing else s.radioUp
        // On air, the louder of input and output is shown. With nothing heard, the level depends
        // only on whether the radio is up.
        val level = when {
            onAir -> maxOf(s.inDb, s.outDb).toFloat()
            !wire -> if (s.radioUp) ALIVE_DB else EMPTY_DB
            else -> s.inDb.toFloat()
        }
        bars.add(Bar(level, onAir))
        // Removing from the front keeps the list oldest-first, with the newest sample last.
        while (bars.size > SAMPLES) bars.removeAt(0)
    }

    // Each column has ROWS cells filled bottom-up; a partly filled cell is drawn
    // proportionally shorter. Any sample above EMPTY_DB shows at least a quarter cell.
    val meterEmpty = Console.green.copy(alpha = 0.18f)  // unfilled cells
    val meterOn = Console.green
    val meterAir = Console.red                          // samples taken while on air
    val underline = colors().outline

    Column(
        modifier = modifier
            .fillMaxWidth()
            .underline(underline)
            .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start)
    {
        Text("ACTIVITY", color = colors().onSurfaceVariant, fontSize = 11.sp, letterSpacing = 2.sp)
        Canvas(Modifier.fillMaxWidth().height(36.dp)) {
            val colW = size.width / SAMPLES
            val unitH = size.height / ROWS
            val gap = 1.dp.toPx()
            // Short histories are right-aligned. With 10 bars, missing is 50, so columns 0-49 look
            // up negative indexes and get null, and column 50 shows bars[0].
            val missing = SAMPLES - bars.size
            for (i in 0 until SAMPLES) {
                val sample = bars.getOrNull(i - missing)
                // For example, -40 dB gives (40/80)*6 = 3 units, while -90 dB gives a negative
                // value that is lifted to 0.25.
                val units = when {
                    sample == null || sample.db <= EMPTY_DB -> 0f   // leading padding or silence
                    else -> ((sample.db - MIN_DB) / (0f - MIN_DB) * ROWS).coerceIn(0.25f, ROWS.toFloat())
                }
                for (row in 0 until ROWS) { // row 0 = bottom
                    val base = size.height - (row + 1) * unitH
                    // This is the fraction of the cell that is filled. With 3.5 units, rows 0-2
                    // get 1, row 3 gets 0.5 and rows 4-5 get 0.
                    val unit = (units - row).coerceIn(0f, 1f)
                    val color = when {
                        unit <= 0f -> meterEmpty
                        sample != null && sample.tone -> meterAir
                        else -> meterOn
                    }
                    // Empty cells are drawn full height in the faded colour so the grid stays
                    // visible. Filled cells shrink by their fraction.
                    val h = if (unit > 0f) (unitH - gap) * unit else unitH - gap
                    // Bars sit on the bottom of their cell, because the top edge moves down by the
                    // unfilled height. The gap leaves 1dp between cells and between columns.
                    drawRect(color, topLeft = Offset(i * colW, base + (unitH - gap - h)), size = Size(colW - gap, h))
                }
            }
        }
        val contents = radio.lines
        // RX counts only Message lines from others, while TX counts every line of ours whatever
        // its kind.
        val received = contents.count { !it.mine && it.kind == LineKind.Message }
        val sent = contents.count { it.mine }
        val queue = radio.status.queue
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(">>> STATS", color = Console.cyan, fontSize = 12.sp)
            Text(
                buildAnnotatedString {
                    append("RX "); withStyle(SpanStyle(color = Console.green, fontWeight = FontWeight.Bold)) { append("$received") }
                    append("  TX "); withStyle(SpanStyle(color = Console.red, fontWeight = FontWeight.Bold)) { append("$sent") }
                    // The queue count turns red whenever anything is waiting.
                    append("  Queue "); withStyle(SpanStyle(
                        color = if (queue > 0) Console.red else colors().onSurface,
                        fontWeight = FontWeight.Bold,
                    )) { append("$queue") }
                },
                fontSize = 12.sp,
            )
        }
    }
}

/** A 1dp line along the bottom edge, the strip's divider. */
private fun Modifier.underline(color: Color): Modifier = drawBehind {
    drawLine(color, Offset(0f, size.height), Offset(size.width, size.height), strokeWidth = 1.dp.toPx())
}
