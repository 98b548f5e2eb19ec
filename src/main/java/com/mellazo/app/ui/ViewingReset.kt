/*
 * Serves as the DisposableEffectResult whose dispose runs when the chat's effect is disposed.
 */
package com.mellazo.app.ui

import androidx.compose.runtime.DisposableEffectResult
import com.mellazo.app.radio.LiveRadio

/** Clears the live radio's `viewing` marker when this chat is left. Only resets if it was still
 *  this chat — never clobbers a marker that already moved to another chat. */
internal class ViewingReset(private val live: LiveRadio?, private val chat: String) : DisposableEffectResult {
    override fun dispose() {
        // A null live radio makes this a no-op.
        if (live != null && live.viewing == chat) live.viewing = null
    }
}
