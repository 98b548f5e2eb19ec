/*
 * Supplies the pieces a settings screen is built from. Picker visibility is read and written
 * through MutableState flags, so Compose redraws when a flag changes. The tune helpers hide a
 * picker and then call Radio.tune, changing one field of the current Status and passing the others
 * through. The Head and Setting composables check console() and choose one of two layouts: a
 * compact, label-style console look or a roomier default look.
 */
package com.mellazo.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mellazo.app.radio.Radio
import com.mellazo.app.radio.Status
import java.util.Locale

// Visibility of the radio preset picker.
private fun presetPickerShown(state: MutableState<Boolean>): Boolean = state.value

private fun setPresetPickerShown(state: MutableState<Boolean>, shown: Boolean) {
    state.value = shown
}

// Visibility of the radio frequency picker.
private fun freqPickerShown(state: MutableState<Boolean>): Boolean = state.value

private fun setFreqPickerShown(state: MutableState<Boolean>, shown: Boolean) {
    state.value = shown
}

// Closes the frequency picker and tunes to the chosen frequency, keeping emission and preset.
private fun tuneToFreq(radio: Radio, status: Status, freqPicker: MutableState<Boolean>, freq: String) {
    // Hiding the picker comes first, so it is already closed even if tune throws.
    setFreqPickerShown(freqPicker, false)
    radio.tune(freq, status.emission, status.preset)
}

// Closes the preset picker and applies the chosen preset, keeping frequency and emission.
private fun tuneToPreset(radio: Radio, status: Status, presetPicker: MutableState<Boolean>, preset: String) {
    // As in tuneToFreq, the picker is hidden before tuning, and only the preset argument differs
    // from the current status.
    setPresetPickerShown(presetPicker, false)
    radio.tune(status.freq, status.emission, preset)
}

/**
 * Section header. Console mode shows the text in upper case with Locale.ROOT, so the casing does
 * not depend on the device language, with wide letter spacing. Otherwise the text keeps its case
 * and uses the primary colour.
 */
@Composable
private fun Head(text: String) {
    if (console()) {
        Text(
            text.uppercase(Locale.ROOT), fontSize = 11.sp, color = colors().onSurfaceVariant, letterSpacing = 2.sp,
            modifier = Modifier.padding(start = 16.dp, top = 14.dp, end = 16.dp, bottom = 4.dp),
        )
    } else {
        Text(
            text, fontSize = 14.sp, color = colors().primary, fontWeight = FontWeight.Medium, lineHeight = 20.sp,
            modifier = Modifier.padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 4.dp),
        )
    }
}

/**
 * One row with a title and caller-supplied trailing content. The row is clickable only when
 * onClick is non-null. Its minimum height is 44dp in console mode, otherwise 72dp with a summary
 * and 56dp without one.
 */
@Composable
private fun Setting(
    title: String,
    onClick: (() -> Unit)? = null,
    summary: String? = null,
    trailing: @Composable RowScope.() -> Unit,
) {
    val console = console()
    Row(
        Modifier.fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .heightIn(min = if (console) 44.dp else if (summary != null) 72.dp else 56.dp)
            .padding(horizontal = 16.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(if (console) 0.dp else 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Console mode keeps the title in a fixed 128dp column and never shows the summary.
        if (console) Text(title, fontSize = 12.sp, color = colors().onSurfaceVariant, letterSpacing = 1.sp, modifier = Modifier.width(128.dp))
        else Column(Modifier.weight(1f)) {
            Text(title, fontSize = 16.sp, lineHeight = 24.sp)
            if (summary != null) Text(summary, fontSize = 14.sp, color = colors().onSurfaceVariant, lineHeight = 20.sp)
        }
        trailing()
    }
}
