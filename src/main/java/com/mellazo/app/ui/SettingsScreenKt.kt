/*
 * RadioSettings draws the settings column for a radio: a frequency row, a preset row and, for live
 * radios, a Bluetooth switch. Tapping a row flips its saveable open flag, which shows a list under
 * it. Choosing a different entry closes the list and tunes the radio to it through tuneToFreq or
 * tuneToPreset. The console flag picks a compact boxed look with
 * uppercase labels or a plain text-and-arrow look.
 */
package com.mellazo.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mellazo.app.core.Core
import com.mellazo.app.radio.LiveRadio
import com.mellazo.app.radio.BtAudio
import com.mellazo.app.radio.Radio
import com.mellazo.app.radio.Status
import com.mellazo.app.ui.theme.Console
import com.mellazo.app.ui.theme.mono
import java.util.Locale
import kotlin.text.removePrefix

@Composable
fun RadioSettings(radio: Radio) {
    val status = radio.status
    val console = console()
    // Open/closed state of the frequency and preset lists.
    val freqPicker = rememberSaveable { mutableStateOf(false) }
    var freqOpen by freqPicker
    // rememberSaveable keeps both flags across recreation of the screen; both lists start closed.
    val presetPicker = rememberSaveable { mutableStateOf(false) }
    var presetOpen by presetPicker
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
        Setting(title = if (console) "FREQ" else "Frequency", onClick = { freqOpen = !freqOpen }) {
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
            // tuneToFreq closes it and tunes, keeping emission and preset.
            FrequencyList(selected = status.freq) { new ->
                if (new != status.freq) tuneToFreq(radio, status, freqPicker, new)
            }
        }
        // Warning for the current frequency, if any.
        Core.frequencyWarning(status.freq)?.let { warning ->
            Text(warning, Modifier.padding(horizontal = 16.dp, vertical = 4.dp), color = radioColors().warn, fontSize = 13.sp, lineHeight = 18.sp)
        }
        // Preset. Tapping the row opens the preset list.
        Setting(title = if (console) "PRESET" else "Preset", onClick = { presetOpen = !presetOpen }) {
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
            Presets(names = presets, current = status.preset) { new ->
                if (new != status.preset) tuneToPreset(radio, status, presetPicker, new)
            }
        }
        // Experimental vhf-fast over Bluetooth switch, shown for live radios only.
        if (radio is LiveRadio) {
            // The description strips a leading "Experimental, " from the warning if present and
            // prepends "Experimental. ", so "Experimental, X" becomes "Experimental. X" and the
            // word is not shown twice.
            OnOff(
                label = if (console) "BT FAST" else "vhf-fast over Bluetooth",
                detail = "Experimental. " + Core.btVhfFastWarning().removePrefix("Experimental, "),
                checked = radio.btFast,
                onText = "experimental",
                onChange = { radio.switchBtFast(it) },
            )
        }
    }
}

/** The presets this status can run: afsk-1200 on the radio's own TNC, the modem's presets otherwise. */
fun Status.presetsFor(): List<String> =
    Core.presets().filter { it.usesRadioTnc == (btAudio == BtAudio.Tnc1200) }.map { it.name }

/*
 * Shows the calling frequencies from Core as collapsible groups, with at most one group open at a
 * time, followed by a field for typing any other frequency. Tapping a preset and committing a
 * typed value both report through onPick, which is the only way the composable reports a choice.
 * The open group, the typed text and an error flag are local state. The selected value comes in
 * from the caller and drives both the highlighted row and the field's starting text. Every part of
 * the layout switches between a console style and a rounded style based on console().
 */
// Frequency list picker: the group rows, the matching frequency rows and the
// custom frequency entry field.

@Composable
private fun FrequencyList(
    selected: String,
    onPick: (String) -> Unit,
) {
    val console = console()
    val manager = LocalFocusManager.current
    // Remembered without keys, so Core is read once per entry into the composition, and later
    // changes to its list do not appear until the composable is recreated.
    val freqs = remember { Core.callingFreqs() }
    // Groups are shown in this fixed order, and any name without matching entries is dropped;
    // entries whose group is not one of these four names are never shown.
    val groups = listOf("VHF / UHF", "Licence-free", "HF", "CB").filter { g -> freqs.any { it.group == g } }
    // Holds the name of the open group, or "" when all are collapsed, and survives configuration
    // changes. If VHF / UHF has no entries, the default matches no header and everything starts
    // collapsed.
    var expanded by rememberSaveable { mutableStateOf("VHF / UHF") }
    // The entry field starts from the current frequency, also when it's a
    // preset, and is only reset when the frequency changes from outside.
    // onPick fires with the normalised value.
    var freqInput by remember(selected) { mutableStateOf(selected) }
    // The error flag is not keyed on selected, so it is cleared only by editing the field or by a
    // successful commit.
    var invalidInput by remember { mutableStateOf(false) }
    // This single commit routine is shared by the keyboard Done action and by both Set controls,
    // so all three validate the same way.
    val commitInput: () -> Unit =
        {
            val parsed = freqInput.trim().replace(',', '.').toDoubleOrNull()
            invalidInput = parsed == null || parsed < 1.0 || parsed > 1_300.0
            if (!invalidInput) {
                // Normalise to three decimals in MHz.
                val normalised = "%.3f".format(Locale.ROOT, parsed)
                onPick(normalised)
                // Focus is cleared only on success, so after a rejected entry the field keeps
                // focus for correction.
                manager.clearFocus()
            }
        }
    // In console style the list gets a square outlined frame; otherwise it is a rounded card with
    // its content clipped.
    Column(
        modifier =
            Modifier
                .padding(start = 16.dp, end = 16.dp, bottom = 8.dp)
                .fillMaxWidth()
                .then(
                    if (console) {
                        Modifier
                            .border(1.dp, colors().outline)
                            .background(colors().surfaceContainer)
                    } else {
                        Modifier
                            .clip(RoundedCornerShape(16.dp))
                            .background(colors().surfaceContainer)
                    },
                ),
    ) {
        for (group in groups) {
            val open = group == expanded
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .clickable { expanded = if (open) "" else group }
                        .heightIn(min = 44.dp)
                        .padding(horizontal = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = if (console) group.uppercase() else group,
                    modifier = Modifier.weight(1f),
                    color = colors().onSurfaceVariant,
                    fontSize = if (console) 12.sp else 14.sp,
                    fontWeight = FontWeight.Medium,
                    letterSpacing = if (console) 1.sp else 0.sp,
                )
                Text(
                    text = if (open) "-" else "+",
                    color = colors().onSurfaceVariant,
                    fontSize = 14.sp,
                )
            }
            // A collapsed group draws only its header row.
            if (!open) continue
            freqs.filter { it.group == group }.forEach { option ->
                val isSelected = option.mhz == selected
                Column(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .clickable { onPick(option.mhz) }
                            .padding(horizontal = 12.dp, vertical = 6.dp),
                ) {
                    Text(
                        text = (if (console) (if (isSelected) "(*) " else "( ) ") else "") + option.label,
                        color =
                            if (isSelected) {
                                if (console) radioColors().ok else colors().primary
                            } else {
                                // Unspecified lets unselected labels take the inherited content
                                // colour.
                                Color.Unspecified
                            },
                        fontSize = if (console) 13.sp else 14.sp,
                        fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
                        fontFamily = mono,
                    )
                    Text(
                        text = option.detail,
                        color = colors().onSurfaceVariant,
                        fontSize = if (console) 11.sp else 12.sp,
                        lineHeight = 16.sp,
                    )
                }
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth().padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The label doubles as the error hint while the input is invalid.
            Text(
                text = if (invalidInput) "MHz, like 433.625" else "Other",
                modifier = Modifier.weight(1f),
                color = if (invalidInput) colors().error else colors().onSurfaceVariant,
                fontSize = 13.sp,
            )
            val fieldShape = RoundedCornerShape(if (console) 0.dp else 8.dp)
            Box(
                modifier =
                    Modifier
                        .height(40.dp)
                        .width(96.dp)
                        .clip(fieldShape)
                        .border(1.dp, if (invalidInput) colors().error else colors().outline, fieldShape)
                        .padding(horizontal = 10.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                BasicTextField(
                    value = freqInput,
                    onValueChange = {
                        freqInput = it
                        invalidInput = false
                    },
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = TextStyle(color = colors().onSurface, fontSize = 15.sp, fontFamily = mono),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal, imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { commitInput() }),
                    singleLine = true,
                    cursorBrush = SolidColor(colors().primary),
                )
            }
            // Console style uses a bold text action, and the other style uses a tonal button; both
            // run commitInput.
            if (console) {
                Text(
                    text = "[SET]",
                    modifier = Modifier.clickable(onClick = commitInput).padding(8.dp),
                    color = radioColors().ok,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 1.sp,
                )
            } else {
                FilledTonalButton(
                    onClick = commitInput,
                    modifier = Modifier.height(40.dp),
                    contentPadding = PaddingValues(horizontal = 16.dp),
                ) { Text("Set") }
            }
        }
    }
}
