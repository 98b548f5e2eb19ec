/*
 * Fixed meter colours; orange has the same value as Console.orange but is a separate copy.
 */
package com.mellazo.app.ui.theme

import androidx.compose.ui.graphics.Color

/** Colours of the meters. */
object MeterColors {
    val green = Color(0xFF3FBF4A)
    val purple = Color(0xFF9B59D0)
    val orange = Color(0xFFFF7A3D)
}
