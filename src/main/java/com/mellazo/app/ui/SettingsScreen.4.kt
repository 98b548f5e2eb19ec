/*
 * Private composables draw settings controls in two looks chosen by console(): boxed or bracketed
 * text when it is true, Material or monospace widgets otherwise. None of them hold state, so
 * callers pass the current value and a callback and must recompose with the new value.
 */
package com.mellazo.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun Value(label: String, bold: Boolean = false) {
    if (console()) {
        Box(
            Modifier
                .height(32.dp)
                .widthIn(min = 120.dp)
                .border(1.dp, colors().outline)
                .background(colors().surfaceContainer)
                .padding(horizontal = 10.dp),
            contentAlignment = Alignment.CenterStart,
        ) {
            // bold only affects this console branch; the MonoText path ignores it.
            Text(label, fontSize = 14.sp, fontWeight = if (bold) FontWeight.Bold else null)
        }
    } else {
        MonoText(label, color = colors().onSurfaceVariant, fontSize = 15.sp)
    }
}

@Composable
private fun Choice(label: String, selected: Boolean, onClick: () -> Unit) {
    // Selection shows only through the prefix and colour, and a click always calls onClick, even
    // on the option already selected.
    Text(
        (if (selected) "(*) " else "( ) ") + label,
        Modifier.clickable(onClick = onClick).padding(vertical = 10.dp),
        color = if (selected) radioColors().ok else colors().onSurfaceVariant,
        fontSize = 13.sp,
    )
}

// Console style shows a text toggle; otherwise a Switch with the detail line.
@Composable
private fun OnOff(
    label: String,
    detail: String,
    checked: Boolean,
    onText: String = "on",
    onChange: (Boolean) -> Unit,
) {
    if (console()) {
        // A tap anywhere on the row negates the current value, so checked=true calls
        // onChange(false); onText appears only when on, and detail is dropped here.
        Setting(label, onClick = { onChange(!checked) }) {
            Text(
                if (checked) "[x] $onText" else "[ ] off",
                color = if (checked) radioColors().ok else colors().onSurfaceVariant,
                fontSize = 13.sp,
            )
        }
    } else {
        // The Switch and the row tap report the same new value, and detail is shown only in this
        // branch.
        Setting(label, onClick = { onChange(!checked) }, detail = detail) { Switch(checked = checked, onCheckedChange = onChange) }
    }
}
