/*
 * Button content for settings: two composable RowScope lambdas, each drawing only a fixed text
 * label.
 */
package com.mellazo.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mellazo.app.AppUpdate
import com.mellazo.app.radio.LiveRadio
import com.mellazo.app.radio.Radio
import com.mellazo.app.radio.Status
import com.mellazo.app.ui.theme.Console
import com.mellazo.app.ui.theme.Look
import com.mellazo.app.ui.theme.mono
import java.util.Locale

val updateButtonLambda: @Composable RowScope.() -> Unit = {
    Text("Update")
}

val setButtonLambda: @Composable RowScope.() -> Unit = {
    Text("Set")
}

/*
 * Builds the settings screen as a scrolling list of sections, all drawn from the radio's current
 * status and changed only through callbacks or radio calls. A radio that is a LiveRadio gets its
 * own editable panels for callsign, link and permissions, while any other radio shows read-only
 * rows that open a setup step. Two pieces of local state can take over: a saveable flag swaps the
 * whole screen for the licences view, and a stored pending action puts up the encryption warning
 * before it runs. A note from the radio, when present, floats over the bottom of the list.
 */
// Short descriptions of the modem presets, keyed by preset name.
internal val PresetWhat = mapOf(
    "vhf-fm" to "VHF/UHF FM, clean local links · QPSK 1/2",
    "vhf-fast" to "Strong local links · QAM16",
    "afsk-1200" to "The radio's own TNC · 1200 bd packet",
    "hf-good" to "Good HF SSB path · 8PSK 1/2",
    "hf-poor" to "Fading HF, NVIS · RDM-600S",
    "hf-weak" to "Very weak HF · RDM-300S",
    "hf-deep" to "Deep-fade HF backup · MFSK-32R"
)

/**
 * onLook gets the chosen theme, onSetup gets the setup step to open, and onBack comes from the
 * back control in the top bar.
 */
@Composable
fun SettingsScreen(
    radio: Radio,
    look: Look,
    onLook: (Look) -> Unit,
    onBack: () -> Unit,
    onSetup: (SetupStep) -> Unit
) {
    val status = radio.status
    val console = console()
    // Null for any radio that is not a LiveRadio, which hides the top-bar subtitle and the link
    // and permission sections.
    val live = radio as? LiveRadio
    // Saveable, so the licences view stays open if the activity is recreated; the early return
    // means nothing below is composed while it shows.
    var showLicences: Boolean by rememberSaveable { mutableStateOf(false) }
    if (showLicences) {
    LicencesScreen { showLicences = false }
    return
}
    // Kept with plain remember because a lambda cannot be saved, so a pending prompt is dropped if
    // the activity is recreated. encryptOn is handed a setter for this value, and the warning
    // shows while it holds an action.
    var encryptPrompt: (() -> Unit)? by remember { mutableStateOf(null) }
    // Accepting clears the prompt before running the action, so the dialog closes even though the
    // action runs afterwards.
    encryptPrompt?.let { pending ->
    EncryptWarning(
        onAccept = {
            encryptPrompt = null
            pending()
        },
        onDecline = { encryptPrompt = null }
    )
}
    // A Box, so the note can sit on top of the column and align to the bottom edge.
    Box(Modifier.fillMaxSize()) {
    Column(
        Modifier
            .fillMaxSize()
    ) {
        TopBar(
            if (console) "SETUP" else "Settings",
            subtitle = if (live != null) "Changes save as you go" else null,
            lead = { BackLead(onBack) }
        )
        // weight(1f) gives the scrolling list all the height left under the top bar.
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
        ) {
            Head("Station")
            if (live != null) {
                CallSettings(live)
            } else {
                // With no live radio, the callsign and locator rows are read-only and both open
                // the You setup step.
                Setting(if (console) "CALL" else "Callsign", onClick = { onSetup(SetupStep.You) }) {
                    Value(status.call, console)
                }
                Setting(if (console) "GRID" else "Locator", onClick = { onSetup(SetupStep.You) }) {
                    Value(status.grid)
                }
            }
            Head("Radio")
            if (live != null) RadioLinkSettings(live)
            RadioSettings(radio)
            if (live != null) {
                Head("Permissions")
                // The second argument is true while status.setUp is still false.
                PermissionSettings(live, !status.setUp)
            }
            Head("Encryption")
            // The switch reads as on only when encryption has been accepted and the default is
            // set. Turning it off calls the radio at once, while turning it on goes through
            // encryptOn, which may hold the action behind the warning.
            OnOff(
                if (console) "ENCRYPT" else "Encrypt by default",
                "Direct chats and Radio+ mail. Keys swap over the air by themselves. " +
                    "Each chat and mail has its own padlock too; groups are never encrypted.",
                status.encryptAccepted && status.encryptDefault,
                onChange = remember(radio) {
                    { on ->
                        if (on) encryptOn(
                            radio, { radio.encrypt("default on") }
                        ) { encryptPrompt = it } else radio.encrypt("default off")
                    }
                }
            )
            Head("Phone")
            Setting(if (console) "THEME" else "Theme") {
                if (console) {
                    Choice("modem73", look == Look.Modem73) { onLook(Look.Modem73) }
                    Spacer(Modifier.width(14.dp))
                    Choice("standard", look == Look.Material) { onLook(Look.Material) }
                } else Box(Modifier.width(220.dp)) {
                    // The selected index is look.ordinal, and a tap maps back through
                    // Look.entries, so these labels must stay in Look's declaration order.
                    Segmented(listOf(Look.Material.label, Look.Modem73.label), look.ordinal) {
                        onLook(Look.entries[it])
                    }
                }
            }
            OnOff(
                if (console) "LISTEN IN BG" else "Listen in background",
                "Keeps listening with the screen off",
                status.listenInBackground,
                onChange = remember(radio) { { on -> radio.update { it.copy(listenInBackground = on) } } }
            )
            Head("About")
            Setting(if (console) "VERSION" else "App version") {
                Text(
                    "1.1.0 build 1010099",
                    color = if (console) colors().onSurface else colors().onSurfaceVariant,
                    fontSize = if (console) 14.sp else 15.sp
                )
            }
            // Shown only while an update is on offer.
            val pending = AppUpdate.offer
            if (pending != null) {
                val context = LocalContext.current
                // Keyed on the context and the offer, so a newer offer gets a fresh download
                // action.
                val fetch = remember(context, pending) { { AppUpdate.download(context, pending) } }
                if (console) {
                    Setting("UPDATE") {
                        ConsoleButton(
                            "GET ${pending.version}",
                            Modifier
                                .height(32.dp)
                                .widthIn(min = 120.dp),
                            Console.green,
                            Console.green,
                            fetch
                        )
                    }
                } else Setting("Update available", summary = "Version ${pending.version}") {
                    Button(onClick = fetch) { Text("Download") }
                }
            }
            // Setting the flag makes the next composition return early into LicencesScreen.
            Setting(if (console) "LICENCES" else "Open-source licences", onClick = { showLicences = true }) {
                Value(if (console) "view >" else "View")
            }
            Spacer(Modifier.height(16.dp))
        }
    }
    // Overlaid at the bottom of the screen.
    radio.note?.let { Note(it, Modifier
        .align(Alignment.BottomCenter)
        .padding(bottom = 16.dp)) }
}
}

/*
 * Supplies the pieces a settings screen is built from. Picker visibility is read and written
 * through MutableState flags, so Compose redraws when a flag changes. The tune helpers hide a
 * picker and then call Radio.tune, changing one field of the current Status and passing the others
 * through. The Head and Setting composables check console() and choose one of two layouts: a
 * compact, label-style console look or a roomier default look.
 */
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
internal fun tuneToFreq(radio: Radio, status: Status, freqPicker: MutableState<Boolean>, freq: String) {
    // Hiding the picker comes first, so it is already closed even if tune throws.
    setFreqPickerShown(freqPicker, false)
    radio.tune(freq, status.emission, status.preset)
}

// Closes the preset picker and applies the chosen preset, keeping frequency and emission.
internal fun tuneToPreset(radio: Radio, status: Status, presetPicker: MutableState<Boolean>, preset: String) {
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
internal fun Setting(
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

/*
 * Private composables draw settings controls in two looks chosen by console(): boxed or bracketed
 * text when it is true, Material or monospace widgets otherwise. None of them hold state, so
 * callers pass the current value and a callback and must recompose with the new value.
 */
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
internal fun OnOff(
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
        Setting(label, onClick = { onChange(!checked) }, summary = detail) { Switch(checked = checked, onCheckedChange = onChange) }
    }
}

/*
 * Renders a list of preset names as radio-style rows, marks the one equal to current and reports
 * taps through onPick. The caller owns the selection: nothing here changes it, so the marker moves
 * only once the caller passes a new current. The console() flag switches every style choice at
 * once, between a bordered look with text markers and a rounded look with a drawn radio circle.
 */
// The Presets composable lays out one selectable row per preset name with a
// radio marker, its label and an optional description.
@Composable
internal fun Presets(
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

/*
 * Each private helper overwrites a Compose MutableState value, so composables reading it pick up
 * the new text or handler.
 */
// Small helpers that write a value into a state holder for the settings screen and its frequency list.

private fun setOnClick(state: MutableState<() -> Unit>, callback: () -> Unit) {
    // The callback is stored for later use, not invoked here; it replaces any earlier one.
    state.value = callback
}

private fun setFrequencyInput(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setFrequencyChoice(state: MutableState<String>, value: String) {
    state.value = value
}
