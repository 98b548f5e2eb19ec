/*
 * Builds the encryption screens for a chat: the warning dialog, a gate that shows that warning
 * only until it is accepted, the padlock button in the chat header, and the key-exchange bar. The
 * bar reads a KeySwap. lockWords turns its state, try counts and times into two lines of text, and
 * LockBar turns the same values into a progress line, an accent colour and a glyph. The glyph is
 * either KeyTrack (Material) or a row of text cells (console). All animation comes from one
 * looping phase from 0 to 1, and a ticker that refreshes every half second drives the countdowns.
 * Cancel and retry go back to the caller only through onCancel and onRetry.
 */
package com.mellazo.app.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.VpnKey
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.BiasAlignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.mellazo.app.radio.KeySwap
import com.mellazo.app.radio.Radio
import com.mellazo.app.ui.theme.Console

import kotlinx.coroutines.delay

/**
 * Shown as the body of EncryptWarning, so any change to this text changes what the user agrees to
 * before encryption is first switched on.
 */
const val ENCRYPT_WARNING = "Encryption may be illegal on your band. Amateur licences in the UK, the US and most countries forbid messages that hide their meaning. Only switch this on where your licence and band rules allow it. You are responsible for how you use it."
const val MAIL_SEALED_WORDS = "Encrypted over the radio. Your mail gateway opens it to send it on, like any mail server."

/** The warning shown before encryption is first switched on. */
@Composable
fun EncryptWarning(onAccept: () -> Unit, onDecline: () -> Unit) =
    AlertDialog(
        onDismissRequest = onDecline,
        title = { Text("Encryption on your band?") },
        text = { Text(ENCRYPT_WARNING) },
        confirmButton = { Button(onClick = onAccept) { Text("Yes, encrypt") } },
        dismissButton = { TextButton(onClick = onDecline) { Text("No") } },
    )

/** Turn a lock on, asking for the warning only until it has been accepted. */
fun encryptOn(radio: Radio, turnOn: () -> Unit, ask: (onYes: () -> Unit) -> Unit) {
    // If the warning was accepted before, turnOn runs at once. Otherwise ask gets a callback to
    // run on "yes", and if the user declines neither the acceptance nor turnOn ever runs.
    if (radio.status.encryptAccepted) turnOn() else ask {
        // The acceptance goes to the radio before turnOn, so the lock is only switched on after
        // the radio has been told the warning was accepted.
        radio.encrypt("accept")
        turnOn()
    }
}

// key exchange feedback

/** The padlock in a chat header. While a key exchange is offered it is a plain lock button;
 *  otherwise a closed green lock when encrypted, an open grey lock when not, red on error. */
@Composable
fun LockButton(locked: Boolean, offered: Boolean = false, error: Boolean = false, onClick: () -> Unit) {
    // An offered exchange overrides both locked and error: the button is always the same grey lock
    // until the offer ends.
    if (offered) {
        IconButton(onClick = onClick, modifier = Modifier.size(48.dp)) {
            Icon(Icons.Filled.Lock, contentDescription = "Waiting for a safe key exchange…",
                tint = Color.Gray.copy(alpha = 0.8f), modifier = Modifier.height(24.dp))
        }
        // The early return skips the locked, open and error styling below.
        return
    }
    val icon = if (locked) Icons.Filled.Lock else Icons.Filled.LockOpen
    val desc = when {
        locked -> "Encrypted. Tap to send unencrypted"
        else -> "Unencrypted. Tap to encrypt"
    }
    // Error is checked first, so a locked chat with an error shows red rather than green.
    val tint = when {
        error -> colors().error
        locked -> radioColors().ok
        else -> colors().onSurfaceVariant
    }
    IconBtn(icon = icon, label = desc, tint = tint, onClick = onClick)
}

/** A status line and a detail line for the key exchange with [peer]. */
fun lockWords(v: KeySwap, peer: String, now: Long): Pair<String, String> {
    // Clamped at zero, so a retry time already past reads 0:00 instead of a negative count.
    val left = (v.nextAt - now).coerceAtLeast(0)
    // Seconds are split into minutes and two-digit seconds, so left = 75 shows "1:15" and left = 5
    // shows "0:05".
    val clock = "%d:%02d".format(left / 60, left % 60)
    // The else branch covers "failed" and any state not named here. With tries at or above of,
    // "waiting" reports the last try instead of a next one.
    return when (v.state) {
        "waiting" -> Pair(
            "Waiting for $peer to answer",
            if (v.tries >= v.of) "Last try · giving up in $clock"
            else "Next try in $clock · try ${v.tries} of ${v.of}",
        )
        "asking" -> Pair(
            "Asking $peer for its key",
            "Waiting for a clear channel · try ${v.tries} of ${v.of}",
        )
        "proven" -> Pair(
            "Keys swapped with $peer",
            "Encryption proven. The chat unlocks now.",
        )
        else -> Pair(
            "No answer from $peer",
            "Tried ${v.tries.coerceAtLeast(1)} times. They may be out of range, or not updated yet.",
        )
    }
}

/** The key-exchange bar. Its top line fills while waiting and sweeps while asking; the glyph
 *  is a key moving across (Material) or a marching row of dots (console). On failure it gains
 *  buttons to turn off or try again.
 *
 *  `console` tunes it for the console skin: its palette (cyan ticker, gold acquired,
 *  red failed) and the same glyph language. */
@Composable
fun LockBar(
    v: KeySwap,
    me: String,
    peer: String,
    console: Boolean,
    onCancel: () -> Unit,
    onRetry: () -> Unit,
) {
    // now is in whole seconds, the same unit the code subtracts from v.nextAt and v.since.
    var now by remember { mutableLongStateOf(System.currentTimeMillis() / 1000) }
    // Keyed on v, so each new KeySwap restarts the ticker and refreshes now at once. The loop ends
    // when LockBar leaves the composition.
    LaunchedEffect(v) {
        while (true) {
            now = System.currentTimeMillis() / 1000
            // Half a second is shorter than the one-second step of the clock, so the countdown
            // never skips a second.
            delay(500)
        }
    }
    // One 1600 ms linear loop from 0 to 1 drives the sweep, the blinking "?", the marching cells,
    // the moving key and the pulse ring.
    val phase by rememberInfiniteTransition(label = "lock")
        .animateFloat(0f, 1f, infiniteRepeatable(tween(1600, easing = LinearEasing), RepeatMode.Restart), label = "phase")
    val c = colors()
    val r = radioColors()
    val failed = v.state == "failed"
    val proven = v.state == "proven"
    val cyan = Console.cyan
    // Console cases are checked first, so the console palette always wins. Failed is checked
    // before proven.
    val accent = when {
        console && failed -> Console.red
        console && proven -> Console.gold
        console -> cyan
        failed -> c.error
        proven -> r.ok
        else -> c.primary
    }
    val (word, sub) = lockWords(v, peer, now)
    // how full the top line is: 0f..1f, or -1f to sweep
    val level = when {
        // Fills from since toward nextAt. For example, since = 100, nextAt = 160 and now = 130
        // give 0.5. The nextAt > since guard avoids dividing by zero, and a case that fails it
        // falls through to a full line.
        v.state == "waiting" && v.nextAt > v.since ->
            ((now - v.since).toFloat() / (v.nextAt - v.since)).coerceIn(0f, 1f)
        // -1 is a marker, not a fill level: the Canvas below sees it and draws a moving segment
        // instead.
        v.state == "asking" -> -1f
        else -> 1f
    }
    // The console draws on its own flat background. Material uses a 10% tint of the accent, so the
    // band turns red, green or primary with the state.
    val bg = if (console) Console.bg else accent.copy(alpha = 0.10f)

    Column(Modifier.fillMaxWidth().background(bg)) {
        // the line under the band doubles as the progress bar
        Canvas(Modifier.fillMaxWidth().height(2.dp)) {
            if (level < 0f) {
                // The segment is 28% of the width and travels from fully off the left edge to
                // fully off the right edge. With a width of 100 and phase 0.5, x = 36 and the line
                // runs from 36 to 64. The ends are clamped so it is never drawn outside the
                // canvas.
                val seg = size.width * 0.28f
                val x = -seg + (size.width + seg) * phase
                drawLine(accent, Offset(x.coerceAtLeast(0f), 0f), Offset((x + seg).coerceAtMost(size.width), 0f), strokeWidth = size.height)
            } else {
                drawLine(accent, Offset(0f, 0f), Offset(size.width * level, 0f), strokeWidth = size.height)
            }
        }
        Row(
            Modifier.fillMaxWidth().padding(start = 14.dp, top = 10.dp, end = 8.dp, bottom = if (failed) 4.dp else 10.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (console) {
                // Eight cells inside brackets. "waiting" blinks its last cell to "?" for the first
                // half of each cycle.
                val cells = when (v.state) {
                    "failed" -> "===x····"
                    "proven" -> "===##==="
                    "waiting" -> "=======" + if (phase < 0.5f) "?" else " "
                    else -> {
                        // The head steps through 0 to 7 as phase runs from 0 to 1, and the three
                        // cells starting at it show ">". For example, phase 0.3 gives head 2 and
                        // the cells "··>>>···". At phase 1.0 the head wraps back to 0.
                        val head = (phase * 8).toInt() % 8
                        (0 until 8).map { if ((it + 8 - head) % 8 < 3) '>' else '·' }.joinToString("")
                    }
                }
                Text("[$cells]", color = accent, fontSize = 13.sp, maxLines = 1)
            } else {
                KeyTrack(v.state, me, peer, phase, accent)
            }
            // weight(1f) lets the text take the space left after the glyph and the close button,
            // with ellipsis when it runs out.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(word, color = if (console) accent else c.onSurface, fontSize = 14.sp,
                    fontWeight = if (console) FontWeight.Normal else FontWeight.SemiBold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(sub, color = if (console) accent else c.onSurfaceVariant, fontSize = 12.sp,
                    lineHeight = 16.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
            // The close button shows only while busy. It calls onCancel, the same callback as
            // "Turn off" on failure.
            if (v.busy) {
                if (console) {
                    ConsoleButton("ESC", color = Console.fg, border = Console.line, onClick = onCancel)
                } else {
                    IconButton(onClick = onCancel, modifier = Modifier.size(40.dp)) {
                        Icon(Icons.Filled.Close, contentDescription = "Stop asking and turn off", tint = colors().onSurfaceVariant)
                    }
                }
            }
        }
        if (failed) {
            Row(Modifier.fillMaxWidth().padding(start = 14.dp, end = 14.dp, bottom = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.End), verticalAlignment = Alignment.Top) {
                if (console) {
                    ConsoleButton("TURN OFF", color = Console.fg, border = Console.line, onClick = onCancel)
                    ConsoleButton("TRY AGAIN", color = Console.gold, border = Console.gold, onClick = onRetry)
                } else {
                    OutlinedButton(onClick = onCancel) { Text("Turn off") }
                    Button(onClick = onRetry) { Text("Try again") }
                }
            }
        }
    }
}

/** You, the line between, them. The key waits at the start while waiting, moves across
 *  while asking, turns into a lock when proven and a × when the answer never comes.
 *  While waiting a fading ring pulses around the peer. */
@Composable
private fun KeyTrack(state: String, me: String, peer: String, phase: Float, accent: Color) {
    val c = colors()
    val outline = c.onSurfaceVariant
    val failed = state == "failed"

    // The fixed 80 dp width keeps the text column from moving as the glyph changes between states.
    Row(Modifier.width(80.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        Box(
            Modifier.size(24.dp).background(c.primary, CircleShape),
            contentAlignment = Alignment.Center,
        ) { Text(me.take(2).uppercase(), color = c.onPrimary, fontSize = 9.5.sp, fontWeight = FontWeight.Bold) }
        Box(Modifier.weight(1f).height(24.dp), contentAlignment = Alignment.Center) {
            // Proven draws a solid line, failed a dashed line in the accent colour, and every
            // other state a dotted line in the outline colour.
            Canvas(Modifier.fillMaxWidth().height(2.dp).padding(horizontal = 3.dp)) {
                val y = size.height / 2
                when (state) {
                    "proven" -> drawLine(accent, Offset(0f, y), Offset(size.width, y), strokeWidth = 1.5.dp.toPx())
                    "failed" -> drawLine(accent, Offset(0f, y), Offset(size.width, y), strokeWidth = 1.5.dp.toPx(),
                        pathEffect = PathEffect.dashPathEffect(floatArrayOf(4.dp.toPx(), 3.dp.toPx())))
                    else -> drawLine(outline, Offset(0f, y), Offset(size.width, y), strokeWidth = 1.5.dp.toPx(),
                        pathEffect = PathEffect.dashPathEffect(floatArrayOf(1.5.dp.toPx(), 3.5.dp.toPx())))
                }
            }
            // Waiting leaves the key parked at the start, proven puts a lock in the middle and
            // failed puts a ×. The else branch, reached while asking, moves the key.
            when (state) {
                "waiting" -> Icon(Icons.Filled.VpnKey, contentDescription = null, tint = accent,
                    modifier = Modifier.align(Alignment.CenterStart).size(14.dp))
                "proven" -> Icon(Icons.Filled.Lock, contentDescription = null, tint = accent, modifier = Modifier.size(16.dp))
                "failed" -> Text("×", color = accent, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                else -> {
                    // Smoothstep of phase eases the key in and out. For example, phase 0.25 gives
                    // t = 0.15625.
                    val t = phase * phase * (3f - 2f * phase)
                    Box(Modifier.fillMaxWidth().padding(horizontal = 2.dp), contentAlignment = Alignment.TopStart) {
                        Icon(Icons.Filled.VpnKey, contentDescription = null, tint = accent,
                            modifier = Modifier.align(BiasAlignment(horizontalBias = t * 2f - 1f, verticalBias = 0f)).size(14.dp))
                    }
                }
            }
        }
        Box(Modifier.size(24.dp), contentAlignment = Alignment.Center) {
            if (state == "waiting") {
                // requiredSize lets the ring grow past the 24 dp box, from 24 dp to 36 dp, while
                // fading. At phase 0.5 it is 30 dp at half opacity.
                Box(Modifier.requiredSize((24 + 12 * phase).dp).alpha(1f - phase).border(1.5.dp, accent, CircleShape))
            }
            Box(
                Modifier.size(24.dp).background(c.surface, CircleShape)
                    .border(1.5.dp, if (failed) accent else outline, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // On failure the peer's initials and ring take the accent colour, marking the side
                // that never answered.
                Text(peer.take(2).uppercase(), color = if (failed) accent else c.onSurface,
                    fontSize = 9.5.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}
