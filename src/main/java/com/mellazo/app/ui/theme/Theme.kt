/*
 * The app's two themes. WeechatTheme hands the chosen look, its Material colour scheme and its
 * RadioColors down the composition: Material is the standard light or dark scheme, Modem73 the dark
 * console palette of Console with roboto_mono in every text style.
 */
package com.mellazo.app.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import com.mellazo.app.R

/** The monospaced face, bundled as res/font/roboto_mono.ttf. */
val mono = FontFamily(Font(R.font.roboto_mono))

/** The look in use; console() reads it. */
val LocalLook = staticCompositionLocalOf { Look.Material }

/** The look's semantic radio colours; radioColors() reads them. */
val LocalRadioColors = staticCompositionLocalOf { LightRadio }

private val LightRadio = RadioColors(
    tx = Color(0xFFC2410C), onTx = Color.White,
    txContainer = Color(0xFFFFDBCB), onTxContainer = Color(0xFF3A0B00),
    ok = Color(0xFF1B7F3B), onOk = Color.White,
    okContainer = Color(0xFFC6F0CF), onOkContainer = Color(0xFF00210B),
    warn = Color(0xFF9A6700), warnContainer = Color(0xFFFFE08A), onWarnContainer = Color(0xFF2E2000),
    otherCall = Color(0xFF6D3FC0), mine = Color(0xFF2457C5),
)

private val DarkRadio = RadioColors(
    tx = Color(0xFFFF8A50), onTx = Color(0xFF3A0B00),
    txContainer = Color(0xFF5C1F00), onTxContainer = Color(0xFFFFDBCB),
    ok = Color(0xFF6DD58C), onOk = Color(0xFF00391A),
    okContainer = Color(0xFF0D5226), onOkContainer = Color(0xFFC6F0CF),
    warn = Color(0xFFF2C04A), warnContainer = Color(0xFF5A4300), onWarnContainer = Color(0xFFFFE08A),
    otherCall = Color(0xFFC8B4F0), mine = Color(0xFF9DB5FF),
)

private val ConsoleRadio = RadioColors(
    tx = Console.orange, onTx = Console.deep,
    txContainer = Color(0xFF3D1A0C), onTxContainer = Console.orange,
    ok = Console.green, onOk = Console.deep,
    okContainer = Color(0xFF0F2E18), onOkContainer = Console.green,
    warn = Console.gold, warnContainer = Color(0xFF332900), onWarnContainer = Console.gold,
    otherCall = Console.peer, mine = Console.me,
)

private val ConsoleScheme = darkColorScheme(
    primary = Console.green, onPrimary = Console.deep,
    primaryContainer = Color(0xFF0F2E18), onPrimaryContainer = Console.green,
    secondary = Console.cyan, onSecondary = Console.deep,
    secondaryContainer = Color(0xFF002E2E), onSecondaryContainer = Console.cyan,
    tertiary = Console.lilac, onTertiary = Console.deep,
    background = Console.bg, onBackground = Console.fg,
    surface = Console.bg, onSurface = Console.fg,
    surfaceVariant = Console.deep, onSurfaceVariant = Console.mute,
    surfaceContainerLowest = Console.deep, surfaceContainerLow = Console.deep,
    surfaceContainer = Console.deep, surfaceContainerHigh = Color(0xFF1C0F16),
    surfaceContainerHighest = Color(0xFF261A20),
    inverseSurface = Console.fg, inverseOnSurface = Console.bg,
    outline = Console.line, outlineVariant = Console.line,
    error = Console.red, onError = Console.deep,
)

private fun TextStyle.mono() = copy(fontFamily = mono)

// Every Material text style, set in roboto_mono.
private val ConsoleType = Typography().run {
    Typography(
        displayLarge.mono(), displayMedium.mono(), displaySmall.mono(),
        headlineLarge.mono(), headlineMedium.mono(), headlineSmall.mono(),
        titleLarge.mono(), titleMedium.mono(), titleSmall.mono(),
        bodyLarge.mono(), bodyMedium.mono(), bodySmall.mono(),
        labelLarge.mono(), labelMedium.mono(), labelSmall.mono(),
    )
}

/** Draws [content] in [look]: Material follows the system's light or dark mode. */
@Composable
fun WeechatTheme(look: Look, content: @Composable () -> Unit) {
    val dark = isSystemInDarkTheme()
    val scheme = when {
        look == Look.Modem73 -> ConsoleScheme
        dark -> darkColorScheme()
        else -> lightColorScheme()
    }
    val radio = when {
        look == Look.Modem73 -> ConsoleRadio
        dark -> DarkRadio
        else -> LightRadio
    }
    CompositionLocalProvider(LocalLook provides look, LocalRadioColors provides radio) {
        MaterialTheme(
            colorScheme = scheme,
            typography = if (look == Look.Modem73) ConsoleType else MaterialTheme.typography,
            content = content,
        )
    }
}
