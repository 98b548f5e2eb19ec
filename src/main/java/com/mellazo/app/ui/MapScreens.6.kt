/*
 * Builds a footer with rounded top corners that shows a command string after a dollar prompt,
 * copies that exact string to the clipboard on request, and offers a full-width button that runs
 * the caller's tune action.
 */
package com.mellazo.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp

// Footer with a copyable monospaced line and a copy button above a tune button.
@Composable
private fun PlanFoot(cs: String, tuneLabel: String, onTune: () -> Unit) {
    // The clipboard manager is read during composition so the copy click handler can capture it.
    val clipboard = LocalClipboardManager.current
    Column(Modifier.fillMaxWidth()
        .clip(RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp))
        .background(colors().surfaceContainer)
        .padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 14.dp)) {
        Row(Modifier.padding(bottom = 10.dp), verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // weight(1f) gives the command box all the width the copy button leaves.
            Row(Modifier.weight(1f).height(44.dp).clip(RoundedCornerShape(12.dp))
                .background(colors().surfaceContainerHighest).padding(horizontal = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The dollar sign is only shown; the copy action puts just cs on the clipboard.
                MonoText("$", color = colors().onSurfaceVariant)
                MonoText(cs)
            }
            // setText replaces the clipboard contents with cs as unstyled text.
            IconBtn(Icons.Filled.ContentCopy, "Copy", true) { clipboard.setText(AnnotatedString(cs)) }
        }
        // onTune is passed through unchanged, and the footer keeps no state of its own.
        TuneButton(Modifier.fillMaxWidth().height(48.dp), tuneLabel, onTune)
    }
}
