/*
 * Draws a two-column list of labels and values, then always adds a final "preset" row whose value
 * is shown in monospace in the otherCall colour.
 */
package com.mellazo.app.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.Pair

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
