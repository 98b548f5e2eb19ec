/*
 * Defines the fixed set of Home tab screens, each pairing a display label, an upper-case console
 * name and a Material icon; declaration order sets each constant's ordinal.
 */
package com.mellazo.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.Mail
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.SettingsInputAntenna
import androidx.compose.ui.graphics.vector.ImageVector

/** The Home tab screens, in order. */
enum class HomeTab(val label: String, val console: String, val icon: ImageVector) {
    /**
     * Chat uses the auto-mirrored icon, so it flips in right-to-left layouts, while the other tabs
     * keep fixed icons.
     */
    Chat("Chats", "CHAT", Icons.AutoMirrored.Filled.Chat),
    Mail("Mail", "MAIL", Icons.Filled.Mail),
    Map("Map", "MAP", Icons.Filled.Map),
    Radio("Radio", "RADIO", Icons.Filled.SettingsInputAntenna),
}
