/*
 * Builds the item lambda for the conversation list: it looks up the message by index in items and
 * stacks its line and any attachment in a column spaced 4 dp apart.
 */
package com.mellazo.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.mellazo.app.radio.Line
import com.mellazo.app.radio.Status

/**
 * The item rendered for each message in the conversation LazyColumn. With the
 * console look ([m73]) a line renders as a console line, otherwise as a plain
 * row; a file message additionally shows its attachment under the line.
 */
internal fun conversationLineItem(
    items: List<Line>,
    m73: Boolean,
    status: Status,
    save: (Line) -> Unit,
): @Composable LazyItemScope.(Int) -> Unit = { i ->
    val ln = items[i]
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // Only the console form receives status.call; the plain row gets the line alone.
        if (m73) ConsoleLine(ln, status.call) else LineRow(ln)
        // A non-empty file path or non-empty progress text is enough on its own, so progress shows
        // even while the path is still empty.
        if (ln.filePath.isNotEmpty() || ln.progress.isNotEmpty()) {
            // The console flag and save callback pass through unchanged.
            FileUnder(ln, m73, save)
        }
    }
}
