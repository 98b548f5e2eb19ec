/*
 * Maps each radio state to the four-character tag shown for it.
 */
package com.mellazo.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.mellazo.app.radio.Radio

/** The radio state and the short tag shown for it. */
enum class RadioState(val tag: String) {
  Linked("[RX]"),
  Tx("[TX]"),
  Waiting("[..]"),
  Off("[--]"),
}

/**
 * The radio's state: on the air, no radio at all (internet only), the radio up, or a radio still
 * being reached.
 */
fun radioState(radio: Radio): RadioState = when {
    radio.onAir != null -> RadioState.Tx
    !radio.status.linked -> RadioState.Off
    radio.status.radioUp -> RadioState.Linked
    else -> RadioState.Waiting
}

/** The colour of the state's tag and dot. */
@Composable
fun RadioState.color(): Color = when (this) {
    RadioState.Linked -> radioColors().ok
    RadioState.Tx -> radioColors().tx
    RadioState.Waiting -> radioColors().warn
    RadioState.Off -> colors().onSurfaceVariant
}
