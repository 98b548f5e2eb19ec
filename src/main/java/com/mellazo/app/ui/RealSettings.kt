/*
 * Builds the settings sections for permissions, the Bluetooth radio link, and the callsign and
 * grid square as Compose functions that read and write through a LiveRadio. PermissionSettings
 * builds its permission groups from the running API level and checks each one against the system.
 * It keeps a saveable flag that switches its buttons from requesting a permission to opening the
 * app's settings page. RadioLinkSettings only shows the link state and setup steps, and it
 * launches the system Bluetooth page. CallSettings keeps local editable copies of the callsign and
 * grid, pushes every edit to radio.update, and lets a GPS lookup overwrite the grid field.
 */
package com.mellazo.app.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.rounded.MyLocation
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.mellazo.app.R
import com.mellazo.app.radio.LiveRadio
import com.mellazo.app.ui.theme.mono

// The permissions the app asks for. Location is only for the GPS button.
internal fun needs(): List<Need> = buildList {
    // BLUETOOTH_CONNECT is a runtime permission only from API 31, so older devices get no Nearby
    // devices row.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
        add(Need("Nearby devices", "To reach your radio over Bluetooth. Needed.",
            listOf(Manifest.permission.BLUETOOTH_CONNECT)))
    }
    // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices get no
    // Notifications row, and the list may hold only Location.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
        add(Need("Notifications", "Shows the station is listening while the screen is off.",
            listOf(Manifest.permission.POST_NOTIFICATIONS)))
    }
    // Optional; only for the GPS button.
    add(Need("Location", "Only for Use GPS on your locator. Optional.", listOf(
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION,
    )))
}

/**
 * A group counts as granted when any one of its permissions is granted, so coarse location alone
 * already marks the Location row as allowed.
 */
internal fun granted(context: android.content.Context, n: Need): Boolean =
    n.perms.any { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }

/**
 * The permissions the app uses, each shown as granted or missing. With [askNow] every missing
 * permission is requested once. A missing row offers a button that requests it again, or, once a
 * request has come back, opens the app's system settings instead.
 */
@Composable
fun PermissionSettings(radio: LiveRadio, askNow: Boolean) {
    val context = LocalContext.current
    val list = remember { needs() }
    // Re-read grant state whenever the radio's tick changes.
    val resume = radio.tick
    // Keyed on the tick value, so the name-to-granted map is rebuilt only when tick changes. A
    // permission granted on the system settings page shows here after the next tick change. Two
    // groups with the same name would collapse into one entry.
    val grants = remember(resume) { list.associate { it.name to granted(context, it) } }
    // rememberSaveable keeps this flag across rotation and process recreation, so a request that
    // already returned is not launched again.
    var asked by rememberSaveable { mutableStateOf(false) }
    // The result map is ignored, and the callback only sets asked. The rows refresh through the
    // tick-keyed grants rather than through this result.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()) { asked = true }
    // Ask once for every permission that is still missing.
    LaunchedEffect(Unit) {
        // All missing groups are flattened into one array for a single request. For example, on
        // API 33 with nothing granted, it asks for BLUETOOTH_CONNECT, POST_NOTIFICATIONS and both
        // location permissions together.
        val missing = list.filterNot { granted(context, it) }.flatMap { it.perms }
        // Runs once per entry into composition. The launch is skipped when askNow is false, when a
        // request has already returned, or when nothing is missing.
        if (askNow && !asked && missing.isNotEmpty()) launcher.launch(missing.toTypedArray())
    }

    list.forEach { n ->
        val ok = grants[n.name] == true
        Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // The icon and the mark share a fixed 20 dp width, which keeps the text columns
            // aligned across rows.
            if (ok) Icon(Icons.Filled.Check, null, modifier = Modifier.size(20.dp),
                tint = radioColors().ok)
            else Text("!", color = radioColors().warn, fontSize = 16.sp,
                fontWeight = FontWeight.Bold, modifier = Modifier.width(20.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(n.name, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                Text(if (!ok) "Not allowed. ${n.why}" else n.why,
                    color = colors().onSurfaceVariant, fontSize = 13.sp, lineHeight = 18.sp)
            }
            // Before any request has come back, the button runs the system request. After that it
            // opens the app's settings page, where the permission can be turned on.
            if (!ok) {
                // All rows share asked, so once any request returns, every missing row switches to
                // App settings, even rows whose permission was never requested.
                if (asked) TextButton({ openAppSettings(context) }) { Text("App settings") }
                else TextButton({ launcher.launch(n.perms.toTypedArray()) }) { Text("Allow") }
            }
        }
    }
}

/** Radio-link settings in the app's own style, plus a system link for pairing the radio. */
@Composable
fun RadioLinkSettings(radio: LiveRadio) {
    val context = LocalContext.current
    val state = radioState(radio)

    Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
        verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(10.dp)) {
        Text("${radio.status.rig}: ${radio.headline.first.lowercase()}",
            fontFamily = mono, fontSize = 15.sp, color = state.color())
        Text("Pair the radio in the phone's Bluetooth settings first (one time). The app uses the " +
            "first paired VR-N76 or UV-PRO family radio and reconnects by itself.",
            color = colors().onSurfaceVariant, fontSize = 14.sp, lineHeight = 20.sp)

        OutlinedButton({
            // runCatching swallows ActivityNotFoundException and any other launch failure, so the
            // tap does nothing on a device without this screen.
            runCatching { context.startActivity(Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS)) }
        }) {
            Text(stringResource(R.string.open_bt))
        }

        Text("On the radio, once", fontWeight = FontWeight.Medium, fontSize = 14.sp)
        listOf(
            "Squelch 0, so short data bursts are not cut off",
            "Menu > General Settings > KISS TNC off",
            "Menu > General Settings > Digital Mode off",
            "Close the HT phone app: the radio takes one Bluetooth client at a time",
        ).forEach {
            Text("•  $it", color = colors().onSurfaceVariant, fontSize = 13.sp, lineHeight = 18.sp)
        }
    }
}

@Composable
fun CallSettings(radio: LiveRadio) {
    val status = radio.status
    // These are local copies seeded from status at first composition. Status changes made
    // elsewhere later do not flow back into the fields.
    var call by rememberSaveable { mutableStateOf(status.call) }
    var manual by rememberSaveable { mutableStateOf(status.grid) }
    // Holds the last GPS lookup text. While it is empty, the default hint below is shown.
    var words by rememberSaveable { mutableStateOf("") }

    // Handler for the GPS lookup: shows its text, and when a grid came back fills the field so
    // the grid is visible and editable, and persists it.
    val onGrid: (String?, String) -> Unit = { grid, raw ->
        words = raw
        if (grid != null) {
            // Both the field and the stored status are set, because the field does not follow
            // radio.status by itself.
            manual = grid; radio.update { it.copy(grid = grid) }
        }
    }
    val useGps = rememberGpsGrid(onGrid)

    Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
        verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(10.dp)) {
        // The field keeps the uppercased text with its spaces, while the stored value is trimmed.
        // For example, typing " ab1cd " shows " AB1CD " and stores "AB1CD".
        OutlinedTextField(call, { call = it.uppercase(); radio.update { s -> s.copy(call = call.trim()) } },
            label = { Text(stringResource(R.string.call)) },
            supportingText = { Text(stringResource(R.string.call_hint)) },
            singleLine = true, modifier = Modifier.fillMaxWidth(),
            textStyle = androidx.compose.ui.text.TextStyle(fontFamily = mono, fontSize = 15.sp))

        // The grid square for the map, typed or filled from the phone's GPS.
        Row(verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(10.dp)) {
            // Same pattern as the call field, with no format check. A partial entry such as "FN3"
            // is stored exactly as typed.
            OutlinedTextField(manual, { manual = it.uppercase(); radio.update { s -> s.copy(grid = manual.trim()) } },
                label = { Text("Grid square") }, singleLine = true,
                modifier = Modifier.weight(1f),
                textStyle = androidx.compose.ui.text.TextStyle(fontFamily = mono, fontSize = 15.sp))
            FilledTonalButton(useGps,
                contentPadding = androidx.compose.foundation.layout.PaddingValues(start = 12.dp, end = 16.dp)) {
                Icon(Icons.Rounded.MyLocation, null, modifier = Modifier.size(18.dp))
                Text("  ${stringResource(R.string.use_gps)}")
            }
        }
        Small(words.ifEmpty { "Use GPS fills it from the phone's location. Used for the map." })

        RestartForCallsign(radio = radio)
    }
}

/** Open the app's own system settings page, where permissions can be toggled once denied. */
private fun openAppSettings(context: android.content.Context) {
    // The package Uri targets this app's own details page. runCatching keeps a missing settings
    // activity from crashing the tap.
    runCatching {
        context.startActivity(Intent(
            android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            android.net.Uri.fromParts("package", context.packageName, null),
        ))
    }
}
