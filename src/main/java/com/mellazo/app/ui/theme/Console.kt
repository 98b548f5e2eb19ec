/*
 * Singleton of fixed Compose colours for the modem73 console look: neutrals for the background,
 * text and borders come first, then accent hues, all read-only vals built once on first use.
 */
package com.mellazo.app.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Palette of the modem73 look, kept in one place so tuning the look means
 * editing these values and nothing else.
 */
object Console {
    val bg = Color(0xFF100008)        // near-black field
    val deep = Color(0xFF0A0005)      // darker than bg
    val fg = Color(0xFFE8E0E4)        // primary text
    val mute = Color(0xFF8A8286)      // dim text
    val line = Color(0xFF3A3236)      // hairlines / box borders

    val green = Color(0xFF5DC97A)
    val red = Color(0xFFFF4D4D)
    /**
     * Same value as MeterColors.orange, and plus below matches ModeColors.radioPlus; each copy
     * must be changed on its own.
     */
    val orange = Color(0xFFFF7A3D)
    val gold = Color(0xFFE6B800)
    val cyan = Color(0xFF00D0D0)
    val peer = Color(0xFFC8B4F0)      // another station's nick
    val me = Color(0xFF7D9BFF)        // the user's own station
    val pending = Color(0xFFE3CF96)   // sent, not yet echoed back
    val lilac = Color(0xFFC4B5FD)
    val plus = Color(0xFFFF4DFF)
}
