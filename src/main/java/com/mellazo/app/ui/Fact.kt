package com.mellazo.app.ui

import androidx.compose.ui.graphics.Color

/*
 * One labelled row of information: an optional meter level and an optional
 * colour for the value (Unspecified keeps the default colour).
 */
data class Fact(
    val label: String,
    val value: String,
    val edit: Boolean = false,
    val meter: Float? = null,
    val tone: Color = Color.Unspecified,
)
