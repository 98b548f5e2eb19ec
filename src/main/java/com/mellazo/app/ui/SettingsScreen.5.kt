/*
 * Renders a list of preset names as radio-style rows, marks the one equal to current and reports
 * taps through onPick. The caller owns the selection: nothing here changes it, so the marker moves
 * only once the caller passes a new current. The console() flag switches every style choice at
 * once, between a bordered look with text markers and a rounded look with a drawn radio circle.
 */
package com.mellazo.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mellazo.app.ui.theme.mono

// The Presets composable lays out one selectable row per preset name with a
// radio marker, its label and an optional description.
@Composable
private fun Presets(
    names: List<String>,
    current: String,
    onPick: (String) -> Unit,
) {
    // The flag is read once and reused for the container, padding, spacing, marker and text
    // styles, so a row never mixes the two looks.
    val con = console()
    Column(
        Modifier
            .padding(start = 16.dp, end = 16.dp, bottom = 8.dp)
            .fillMaxWidth()
            .then(
                if (con) Modifier.border(1.dp, colors().outline).background(colors().surfaceContainer)
                else Modifier.clip(RoundedCornerShape(16.dp)).background(colors().surfaceContainer)
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Rows follow the list order, and an empty list leaves an empty container. Selection is a
        // plain string comparison, so two equal names would both show as selected, and a current
        // that matches no name leaves every row unmarked.
        names.forEach { name ->
            val on = name == current
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable(
                        onClick = remember(onPick, name) { { onPick(name) } },
                        enabled = true,
                    )
                    .heightIn(min = 48.dp)
                    .padding(horizontal = if (con) 10.dp else 12.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(if (con) 8.dp else 12.dp),
            ) {
                // The console look shows the marker as text, "(*)" or "( )", coloured to match the
                // label.
                if (con) {
                    Text(
                        text = if (on) "(*)" else "( )",
                        fontSize = 13.sp,
                        color = if (on) radioColors().ok else colors().onSurfaceVariant,
                    )
                } else {
                    // The rounded look draws a 20dp ring, with a centred 10dp filled dot added
                    // only when the row is selected.
                    Box(
                        Modifier
                            .size(20.dp)
                            .clip(CircleShape)
                            .border(2.dp, if (on) colors().primary else colors().onSurfaceVariant, CircleShape),
                        contentAlignment = Alignment.Center,
                    ) {
                        if (on) Box(Modifier.size(10.dp).clip(CircleShape).background(colors().primary))
                    }
                }
                // weight(1f) gives the label column all the width left over after the marker.
                Column(Modifier.weight(1f)) {
                    Text(
                        name,
                        fontFamily = mono,
                        fontSize = if (con) 13.sp else 14.sp,
                        fontWeight = if (con) FontWeight.Bold else FontWeight.Medium,
                        color = if (con && on) radioColors().ok else Color.Unspecified,
                    )
                    // The description line appears only when PresetWhat has an entry for this
                    // name; otherwise the row shows just the label.
                    PresetWhat[name]?.let {
                        Text(
                            it,
                            fontSize = if (con) 11.sp else 12.sp,
                            color = colors().onSurfaceVariant,
                            lineHeight = 16.sp,
                        )
                    }
                }
            }
        }
    }
}
