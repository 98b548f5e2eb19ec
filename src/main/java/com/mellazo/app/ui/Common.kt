/*
 * The small pieces every screen shares: readers of the theme (colors, radioColors, console,
 * modeColor, localTilesOn) and the shared composables, each drawn in the console style when the
 * modem73 look is on.
 */
package com.mellazo.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Button
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mellazo.app.AppUpdate
import com.mellazo.app.radio.LiveRadio
import com.mellazo.app.radio.Mode
import com.mellazo.app.radio.Station
import com.mellazo.app.ui.theme.Console
import com.mellazo.app.ui.theme.LocalLook
import com.mellazo.app.ui.theme.LocalRadioColors
import com.mellazo.app.ui.theme.Look
import com.mellazo.app.ui.theme.ModeColors
import com.mellazo.app.ui.theme.RadioColors
import com.mellazo.app.ui.theme.mono

/** The current Material colour scheme. */
@Composable
@ReadOnlyComposable
fun colors(): ColorScheme = MaterialTheme.colorScheme

/** The current look's radio colours. */
@Composable
@ReadOnlyComposable
fun radioColors(): RadioColors = LocalRadioColors.current

/** True in the modem73 look. */
@Composable
@ReadOnlyComposable
fun console(): Boolean = LocalLook.current == Look.Modem73

/** The colour that marks [mode] on the map and in lists. */
fun modeColor(mode: Mode): Color = when (mode) {
    Mode.Internet -> ModeColors.internet
    Mode.InternetRadio -> ModeColors.internetRadio
    Mode.Radio -> ModeColors.radio
    Mode.RadioPlus -> ModeColors.radioPlus
}

/** Whether the map fetches its tiles; App reads it and hands it to the map. */
val localTilesOn = compositionLocalOf { true }

/** A screen's top bar: an optional [lead] (usually back), the title and a muted subtitle. */
@Composable
fun TopBar(
    title: String,
    subtitle: String? = null,
    lead: @Composable RowScope.() -> Unit = ComposableSingletonsCommon.noLead,
) {
    val con = console()
    val line = colors().outline
    Row(
        Modifier.fillMaxWidth().heightIn(min = if (con) 52.dp else 64.dp)
            .drawBehind {
                // The console bar ends in a 1dp hairline, like the console header.
                if (con) drawLine(line, Offset(0f, size.height), Offset(size.width, size.height), strokeWidth = 1.dp.toPx())
            }
            .padding(start = 4.dp, end = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        lead()
        Column(Modifier.weight(1f).padding(start = 12.dp)) {
            Text(
                title, maxLines = 1, overflow = TextOverflow.Ellipsis,
                fontSize = if (con) 15.sp else 22.sp,
                fontWeight = if (con) FontWeight.Bold else FontWeight.Normal,
                letterSpacing = if (con) 1.sp else TextUnit.Unspecified,
            )
            subtitle?.let { Small(it) }
        }
    }
}

/** The back button at the start of a top bar. */
@Composable
fun BackLead(onBack: () -> Unit) {
    IconButton(onClick = onBack) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = colors().onSurface)
    }
}

/** A muted message in place of an empty list. */
@Composable
fun Empty(text: String) {
    Text(
        text, Modifier.fillMaxWidth().padding(horizontal = 32.dp, vertical = 48.dp),
        color = colors().onSurfaceVariant, fontSize = 14.sp, lineHeight = 20.sp, textAlign = TextAlign.Center,
    )
}

/** Small muted text. */
@Composable
fun Small(text: String, modifier: Modifier = Modifier, fontSize: TextUnit = 13.sp) {
    Text(text, modifier, color = colors().onSurfaceVariant, fontSize = fontSize)
}

/** Text in the monospaced face: calls, locators, frequencies. */
@Composable
fun MonoText(
    text: String,
    color: Color = Color.Unspecified,
    fontSize: TextUnit = 14.sp,
    fontWeight: FontWeight? = null,
) {
    Text(text, color = color, fontFamily = mono, fontSize = fontSize, fontWeight = fontWeight, maxLines = 1)
}

/** A small spaced caption over a group. */
@Composable
fun Label(text: String, modifier: Modifier = Modifier) {
    Text(
        text, modifier, color = colors().onSurfaceVariant, fontSize = 11.sp,
        fontWeight = FontWeight.Medium, letterSpacing = 1.sp,
    )
}

/** A round dot of [color]; square in the console look. */
@Composable
fun Dot(color: Color, size: Dp = 8.dp) {
    Box(Modifier.size(size).clip(if (console()) RectangleShape else CircleShape).background(color))
}

/** A small chip with an optional [leading] mark; [outlined] adds a border. */
@Composable
fun Chip(
    text: String,
    outlined: Boolean = false,
    containerColor: Color = colors().surfaceContainerHigh,
    contentColor: Color = colors().onSurface,
    leading: (@Composable () -> Unit)? = null,
) {
    val shape = if (console()) RectangleShape else RoundedCornerShape(8.dp)
    val edge = colors().outline
    Row(
        Modifier.height(32.dp).clip(shape).background(containerColor)
            .then(if (outlined) Modifier.border(1.dp, edge, shape) else Modifier)
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        leading?.invoke()
        Text(text, color = contentColor, fontSize = 13.sp, maxLines = 1)
    }
}

/** A status chip; a good one leads with a tick. */
@Composable
fun Chip(text: String, good: Boolean, container: Color, content: Color) {
    Chip(
        text, containerColor = container, contentColor = content,
        leading = if (good) { { Icon(Icons.Filled.Check, null, Modifier.size(16.dp), tint = content) } } else null,
    )
}

/** An icon button described by [label]; [tonal] gives it a filled tonal background. */
@Composable
fun IconBtn(
    icon: ImageVector,
    label: String,
    tonal: Boolean = false,
    tint: Color = colors().onSurfaceVariant,
    onClick: () -> Unit,
) {
    if (tonal) FilledTonalIconButton(onClick = onClick) { Icon(icon, label) }
    else IconButton(onClick = onClick) { Icon(icon, label, tint = tint) }
}

/** A console-style button: [text] in a thin [border] box. */
@Composable
fun ConsoleButton(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Console.fg,
    border: Color = Console.line,
    onClick: () -> Unit,
) {
    Box(
        modifier.border(1.dp, border).clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = color, fontFamily = mono, fontSize = 13.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
    }
}

/** A list screen's main action at its bottom end: a console button in the modem73 look, else a floating button. */
@Composable
fun BoxScope.MainAction(consoleText: String, text: @Composable () -> Unit, icon: @Composable () -> Unit, onClick: () -> Unit) {
    if (console()) ConsoleButton(
        consoleText, Modifier.align(Alignment.BottomEnd).padding(16.dp).background(Console.bg),
        color = Console.gold, border = Console.gold, onClick = onClick,
    ) else ExtendedFloatingActionButton(text, icon, onClick, Modifier.align(Alignment.BottomEnd).padding(16.dp))
}

/** A row of [options] with one [selected]; a tap reports its index. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun Segmented(options: List<String>, selected: Int, onPick: (Int) -> Unit) {
    SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
        options.forEachIndexed { i, option ->
            SegmentedButton(
                selected = i == selected,
                onClick = { onPick(i) },
                shape = SegmentedButtonDefaults.itemShape(i, options.size),
            ) { Text(option, maxLines = 1) }
        }
    }
}

/** The radio's short note, floating over a screen. */
@Composable
fun Note(text: String, modifier: Modifier = Modifier) {
    val con = console()
    Surface(
        modifier.padding(horizontal = 16.dp)
            .then(if (con) Modifier.border(1.dp, Console.line) else Modifier),
        shape = if (con) RectangleShape else RoundedCornerShape(8.dp),
        color = if (con) Console.deep else colors().inverseSurface,
        contentColor = if (con) Console.gold else colors().inverseOnSurface,
        shadowElevation = if (con) 0.dp else 6.dp,
    ) {
        Text(text, Modifier.padding(horizontal = 16.dp, vertical = 12.dp), fontSize = 14.sp, lineHeight = 20.sp)
    }
}

/** An outlined button with an optional leading [icon]. */
@Composable
fun Outlined(text: String, icon: ImageVector? = null, onClick: () -> Unit) {
    OutlinedButton(onClick = onClick) {
        icon?.let {
            Icon(it, null, Modifier.size(18.dp))
            Spacer(Modifier.width(8.dp))
        }
        Text(text)
    }
}

/** The app's mark: three slashes in the console's own-station, orange and lilac hues. */
@Composable
fun BrandMark(size: Dp = 24.dp) {
    Canvas(Modifier.size(size)) {
        val w = this.size.width / 3
        val h = this.size.height
        listOf(Console.me, Console.orange, Console.lilac).forEachIndexed { i, c ->
            drawLine(
                c, Offset(w * i + w * 0.1f, h * 0.85f), Offset(w * i + w * 0.9f, h * 0.15f),
                strokeWidth = w * 0.4f, cap = StrokeCap.Round,
            )
        }
    }
}

/** The offer of a newer release: Later puts this version off, Update downloads it. */
@Composable
fun UpdateBanner(offer: AppUpdate.Offer) {
    val context = LocalContext.current
    Row(
        Modifier.fillMaxWidth().background(radioColors().okContainer)
            .padding(start = 16.dp, end = 8.dp, top = 4.dp, bottom = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            "Version ${offer.version} is available", Modifier.weight(1f),
            color = radioColors().onOkContainer, fontSize = 14.sp,
        )
        TextButton(onClick = { AppUpdate.hide(context, offer.version) }, content = laterButtonLambda)
        Button(onClick = { AppUpdate.download(context, offer) }, content = updateNowButtonLambda)
    }
}

/**
 * Once the call or grid differs from what the running station started with, says so and offers to
 * restart the app, which starts the station again with them.
 */
@Composable
fun RestartForCallsign(radio: LiveRadio) {
    if (!radio.restartNeeded) return
    val context = LocalContext.current
    Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Small("The station still runs as ${radio.runningCall} in ${radio.runningGrid}. Restart it to use the new ones.")
        FilledTonalButton({ Station.restartApp(context) }, content = ComposableSingletonsCommon.restartStationLabel)
    }
}
