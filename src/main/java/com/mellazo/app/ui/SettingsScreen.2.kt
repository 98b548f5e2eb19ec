/*
 * Builds the settings screen as a scrolling list of sections, all drawn from the radio's current
 * status and changed only through callbacks or radio calls. A radio that is a LiveRadio gets its
 * own editable panels for callsign, link and permissions, while any other radio shows read-only
 * rows that open a setup step. Two pieces of local state can take over: a saveable flag swaps the
 * whole screen for the licences view, and a stored pending action puts up the encryption warning
 * before it runs. A note from the radio, when present, floats over the bottom of the list.
 */
package com.mellazo.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mellazo.app.AppUpdate
import com.mellazo.app.radio.LiveRadio
import com.mellazo.app.radio.Radio
import com.mellazo.app.ui.theme.Console
import com.mellazo.app.ui.theme.Look

// Short descriptions of the modem presets, keyed by preset name.
private val PresetWhat = mapOf(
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
                } else Setting("Update available", subtitle = "Version ${pending.version}") {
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
