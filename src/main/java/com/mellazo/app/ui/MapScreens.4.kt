/*
 * Composable pieces of a route plan screen: a header row with navigation, a route summary and a
 * swap control, and a reusable card showing one station's callsign, title and details. Both are
 * private, so only code in this file can call them.
 */
package com.mellazo.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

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
