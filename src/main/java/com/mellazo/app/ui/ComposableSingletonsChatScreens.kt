/*
 * Holds fixed chat-screen content blocks (labels, icons, and icon-with-text rows) as properties of
 * one object, so every read of a property returns the same lambda instance.
 */
package com.mellazo.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.SignalCellularAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object ComposableSingletonsChatScreens {

    val newChatLabel: @Composable () -> Unit = {
        Text(text = "New chat")
    }

    /**
     * A null content description marks the icon as decorative, so accessibility services skip it
     * and any nearby label must carry the meaning.
     */
    val newChatIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.Edit, null)
    }

    /**
     * The RowScope receiver means this block can only be used as a Row-shaped slot; it lays out an
     * 18 dp icon, a 6 dp gap, then 14 sp text.
     */
    val signalReportLabel: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Filled.SignalCellularAlt,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
        Spacer(modifier = Modifier.width(6.dp))
        Text(text = "Signal report", fontSize = 14.sp)
    }

    /**
     * The tint is read from colors() each time this composes, so it follows whatever that call
     * returns then.
     */
    val attachIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.AttachFile,
            contentDescription = "Send a picture or file",
            tint = colors().onSurfaceVariant
        )
    }

    val sendIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.Send, "Send")
    }

    /**
     * Same icon, gap and size as the signal report row, but the text keeps its default font size.
     */
    val saveCopyLabel: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Filled.Download,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
        Spacer(modifier = Modifier.width(6.dp))
        Text(text = "Save a copy")
    }

    val callsignLabel: @Composable () -> Unit = {
        Text(text = "Callsign")
    }

    val openLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Open")
    }
}
