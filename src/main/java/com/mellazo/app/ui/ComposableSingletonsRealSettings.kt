/*
 * Holds the fixed composable contents for the settings screen, created once when the object is
 * first used and shared after that. Lambdas with a RowScope receiver are button contents laid out
 * in a row. Those without a receiver have the plain composable shape that label and hint slots
 * take, so each one fits only a slot of the matching type.
 */
package com.mellazo.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsRealSettings {
    val settingsLabel: @Composable RowScope.() -> Unit = {
        Text("Settings")
    }

    val callsignLabel: @Composable () -> Unit = {
        Text("Callsign")
    }

    val locatorLabel: @Composable () -> Unit = {
        Text("Locator")
    }

    // "Use GPS" FilledTonalButton content: location icon, spacer, label
    val useGpsLabel: @Composable RowScope.() -> Unit = {
        Icon(Icons.Filled.MyLocation, contentDescription = null,
            modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        Text("Use GPS")
    }

    /**
     * The hint names the suffixes as text only; nothing here checks them or adds them to a
     * callsign.
     */
    val everyFrameHint: @Composable () -> Unit = {
        Text("Every frame carries it. Add /M, /P or /A if you operate that way.")
    }

    val openBluetoothLabel: @Composable RowScope.() -> Unit = {
        Text("Open Bluetooth settings")
    }

    val allowLabel: @Composable RowScope.() -> Unit = {
        Text("Allow")
    }
}
