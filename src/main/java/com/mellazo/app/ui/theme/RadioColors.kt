package com.mellazo.app.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Semantic colours used throughout the app. Same intent in every theme, different
 * values per theme.
 */
data class RadioColors(
    // Transmit affordances
    val tx: Color,
    val onTx: Color,
    val txContainer: Color,
    val onTxContainer: Color,

    // Receive / connected / ready
    val ok: Color,
    val onOk: Color,
    val okContainer: Color,
    val onOkContainer: Color,

    // Warning
    val warn: Color,
    val warnContainer: Color,
    val onWarnContainer: Color,

    // Message-source attribution
    val otherCall: Color,           // a message from someone else
    val mine: Color,                // a message the user sent
)
