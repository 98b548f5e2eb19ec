/*
 * A callback that passes the heard row's call value to the chat handler.
 */
package com.mellazo.app.ui

import com.mellazo.app.radio.HeardRow

class HeardChatAction(private val onChat: (String) -> Unit, private val row: HeardRow) : () -> Unit {
    override fun invoke() {
        onChat(row.call)
    }
}
