/*
 * Bundles the photo and file callbacks with the menu's open flag, held as Compose state.
 */
package com.mellazo.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** UI callbacks for the attach menu (pick a photo or a file) and whether the menu is open. */
internal class Attach(internal val photo: () -> Unit, internal val file: () -> Unit) {
    /**
     * Reading this in a composable subscribes it, so setting the flag recomposes that UI; it
     * starts closed.
     */
    var open by mutableStateOf(false)
}
