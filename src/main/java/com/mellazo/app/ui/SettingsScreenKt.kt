/*
 * RadioSettings draws the settings column for a radio: a frequency row, a preset row and, for live
 * radios, a Bluetooth switch. Tapping a row flips its saveable open flag, which shows a list under
 * it. Choosing a different entry writes it into the radio's status object, closes the list, then
 * calls repost followed by freq or preset. The console flag picks a compact boxed look with
 * uppercase labels or a plain text-and-arrow look.
 */
package com.mellazo.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mellazo.app.core.Core
import com.mellazo.app.radio.LiveRadio
import com.mellazo.app.radio.Radio
import com.mellazo.app.ui.theme.Console
import kotlin.text.removePrefix

@Composable
fun RadioSettings(radio: Radio) {
    val status = radio.status
    val console = console()
    // Open/closed state of the frequency and preset lists.
    var freqOpen by rememberSaveable { mutableStateOf(false) }
    // rememberSaveable keeps both flags across recreation of the screen; both lists start closed.
    var presetOpen by rememberSaveable { mutableStateOf(false) }
    // A live radio offers only the presets it allows; other radios use the presets for their status.
    val presets = if (radio is LiveRadio) {
        // The filter keeps the order of PresetWhat.keys, not the allowed set: if keys are A, B, C
        // and only C and A are allowed, the list is A, C.
        PresetWhat.keys.filter { radio.presetsAllowed.contains(it) }
    } else {
        status.presetsFor()
    }

    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Frequency. Tapping the row opens the frequency list.
        Setting(label = if (console) "FREQ" else "Frequency", onClick = { freqOpen = !freqOpen }) {
            if (console) {
                // The console box shows a fixed "v" marker whether or not the list is open.
                Box(
                    Modifier.height(36.dp).border(1.dp, colors().outline).background(colors().surfaceContainer).padding(horizontal = 10.dp),
                    contentAlignment = Alignment.Center,
                ) { Text("${status.freq} MHz  v", color = Console.lilac, fontSize = 14.sp) }
            } else {
                MonoText("${status.freq} MHz", color = colors().primary, fontSize = 15.sp)
                // The arrow points up while the list is open and down while it is closed.
                Icon(if (freqOpen) Icons.Filled.KeyboardArrowUp else Icons.Filled.KeyboardArrowDown, null, Modifier.size(18.dp), tint = colors().primary)
            }
        }
        if (freqOpen) {
            // Picking the frequency already set does nothing and leaves the list open; otherwise
            // the status is updated before repost and freq are called, so they run after the new
            // value is stored.
            FrequencyList(selected = status.freq) { new ->
                if (new != status.freq) { status.freq = new; freqOpen = false; radio.repost(); radio.freq() }
            }
        }
        // Warning for the current frequency, if any.
        Core.frequencyWarning(status.freq)?.let { warning ->
            Text(warning, Modifier.padding(horizontal = 16.dp, vertical = 4.dp), color = radioColors().warn, fontSize = 13.sp, lineHeight = 18.sp)
        }
        // Preset. Tapping the row opens the preset list.
        Setting(label = if (console) "PRESET" else "Preset", onClick = { presetOpen = !presetOpen }) {
            if (console) {
                Box(
                    Modifier.height(36.dp).border(1.dp, colors().outline).background(colors().surfaceContainer).padding(horizontal = 10.dp),
                    contentAlignment = Alignment.Center,
                ) { Text("${status.preset}  v", color = Console.lilac, fontSize = 14.sp) }
            } else {
                MonoText(status.preset, color = colors().primary, fontSize = 15.sp)
                Icon(if (presetOpen) Icons.Filled.KeyboardArrowUp else Icons.Filled.KeyboardArrowDown, null, Modifier.size(18.dp), tint = colors().primary)
            }
        }
        if (presetOpen) {
            // As with frequency, re-picking the current preset is ignored and the list stays open.
            Presets(presets = presets, selected = status.preset) { new ->
                if (new != status.preset) { status.preset = new; presetOpen = false; radio.repost(); radio.preset() }
            }
        }
        // Experimental vhf-fast over Bluetooth switch, shown for live radios only.
        if (radio is LiveRadio) {
            // The description strips a leading "Experimental, " from the warning if present and
            // prepends "Experimental. ", so "Experimental, X" becomes "Experimental. X" and the
            // word is not shown twice.
            OnOff(
                label = if (console) "BT FAST" else "vhf-fast over Bluetooth",
                description = "Experimental. " + Core.btVhfFastWarning().removePrefix("Experimental, "),
                checked = radio.btFast,
                tag = "experimental",
                onChange = { radio.switchBtFast(it) },
            )
        }
    }
}
