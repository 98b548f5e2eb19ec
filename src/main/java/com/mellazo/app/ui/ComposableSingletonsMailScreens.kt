/*
 * Holds fixed pieces of composable content for the mail screens: an empty-list message, button
 * labels, field labels and icons. Each is kept as one shared lambda value, so callers hand over
 * the same instance every time instead of building a new one. Every block takes no input and
 * always draws the same text or icon. The receiver type decides where a block can go:
 * LazyItemScope blocks go in lazy list items, RowScope blocks go in row-based slots such as button
 * content, and plain blocks go in other slots such as field labels.
 */
package com.mellazo.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Usb
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Shared composable lambdas used by the mail screens.
internal object ComposableSingletonsMailScreens {
    /**
     * Can only be called as lazy list item content; the 24dp padding keeps the message away from
     * the list edges.
     */
    internal val nothingHereYet: @Composable LazyItemScope.() -> Unit = {
        Small("Nothing here yet.", Modifier.padding(24.dp), fontSize = 14.sp)
    }

    internal val composeLabel: @Composable () -> Unit = {
        Text("Compose")
    }

    /**
     * A null contentDescription makes accessibility services skip the icon, so any spoken meaning
     * has to come from the surrounding control.
     */
    internal val composeIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.Edit, null)
    }

    internal val getLabel: @Composable RowScope.() -> Unit = {
        Text("Get")
    }

    /**
     * Draws the same "Get" label as the block above, but as a separate instance.
     */
    internal val getBarLabel: @Composable RowScope.() -> Unit = {
        Text("Get")
    }

    internal val openLabel: @Composable RowScope.() -> Unit = {
        Text("Open")
    }

    internal val toLabel: @Composable () -> Unit = {
        Text("To")
    }

    internal val subjectLabel: @Composable () -> Unit = {
        Text("Subject")
    }

    internal val messageLabel: @Composable () -> Unit = {
        Text("Message")
    }

    /**
     * The only icon here that is tinted with colors().primary; the other icons keep Icon's default
     * tint.
     */
    internal val fileIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.Description, null, Modifier.size(18.dp), colors().primary)
    }

    /**
     * The children lay out left to right as icon, 6dp gap, then label.
     */
    internal val setUpUsbLabel: @Composable RowScope.() -> Unit = {
        Icon(Icons.Filled.Usb, null, Modifier.size(16.dp))
        Spacer(Modifier.width(6.dp))
        Text("Set up USB")
    }

    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    /**
     * The AutoMirrored send icon flips in right-to-left layouts, and the 8dp spacer keeps it apart
     * from the label.
     */
    internal val sendLabel: @Composable RowScope.() -> Unit = {
        Icon(Icons.AutoMirrored.Filled.Send, null, Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        Text("Send")
    }

    internal val copyToLabel: @Composable () -> Unit = {
        Text("Copy-to address")
    }

    internal val saveLabel: @Composable RowScope.() -> Unit = {
        Text("Save")
    }

    internal val confirmCodeLabel: @Composable () -> Unit = {
        Text("Confirm code")
    }

    internal val confirmLabel: @Composable RowScope.() -> Unit = {
        Text("Confirm")
    }
}
