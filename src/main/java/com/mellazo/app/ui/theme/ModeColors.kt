/*
 * One fixed colour per operating mode; radioPlus shares Console.plus's value, so each must be
 * edited separately.
 */
package com.mellazo.app.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Per-operating-mode colours.
 */
object ModeColors {
    val internet = Color(0xFF00E5FF)       // cyan
    val internetRadio = Color(0xFF39FF14)  // green: network and radio together
    val radio = Color(0xFFFFBF00)          // amber
    val radioPlus = Color(0xFFFF4DFF)      // magenta
}
