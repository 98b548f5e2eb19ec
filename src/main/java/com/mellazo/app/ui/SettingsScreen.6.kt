/*
 * Each private helper overwrites a Compose MutableState value, so composables reading it pick up
 * the new text or handler.
 */
package com.mellazo.app.ui

import androidx.compose.runtime.MutableState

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
