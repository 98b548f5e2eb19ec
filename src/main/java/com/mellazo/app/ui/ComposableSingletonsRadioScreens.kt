/*
 * Holds the fixed button contents for the radio screens as composable lambdas, each created once
 * when the object is first used and shared after that. Every one takes a RowScope receiver, the
 * content shape Material buttons expect, so its children are laid out side by side.
 */
package com.mellazo.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsRadioScreens {
    /**
     * None of these lambdas captures state, so one instance can be passed on every recomposition
     * without the caller's content looking changed.
     */
    val startLabel: @Composable RowScope.() -> Unit = {
        Text("Start station")
    }

    val testPttLabel: @Composable RowScope.() -> Unit = {
        Text("Test PTT")
    }

    val reconnectLabel: @Composable RowScope.() -> Unit = {
        Text("Reconnect")
    }

    val stopLabel: @Composable RowScope.() -> Unit = {
        Text("Stop station")
    }

    val stationFramesLabel: @Composable RowScope.() -> Unit = {
        Text("Station and on-air frames")
    }

    // QSY FilledTonalButton content with a drop-down arrow
    val qsyLabel: @Composable RowScope.() -> Unit = {
        Text("QSY")
        Icon(
            imageVector = Icons.Filled.ArrowDropDown,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
    }

    // "Add a radio" button
    val addRadioLabel: @Composable RowScope.() -> Unit = {
        Text("Add a radio")
    }
}
