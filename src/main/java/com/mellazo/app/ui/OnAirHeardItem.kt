/*
 * Renders one heard-station line of a lazy list by index and wires a callback that starts a chat.
 */
package com.mellazo.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.mellazo.app.radio.HeardRow

class OnAirHeardItem(
    private val items: List<HeardRow>,
    private val onChat: (String) -> Unit
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        val row = items[index]
        // Keyed on onChat and row, so the action is rebuilt only when either of them changes.
        val chat = remember(onChat, row) {
            HeardChatAction(onChat, row)
        }
        HeardLine(row, chat)
    }
}
