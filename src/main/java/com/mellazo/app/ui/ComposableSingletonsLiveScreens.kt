/*
 * Holds fixed pieces of screen content (button and field labels, two icons and two empty-list
 * messages) as composable lambda values that live in one object. Each value is a composable
 * function type, with a scope receiver first for row and lazy-item content. No block reads state
 * or captures variables; each shows only literal text or a fixed icon.
 */
package com.mellazo.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Composable lambdas used by LiveScreens, created once and shared between recompositions.
internal object ComposableSingletonsLiveScreens {

    internal val newMailLabel: @Composable () -> Unit = {
        Text(text = "New mail")
    }

    internal val newMailIcon: @Composable () -> Unit = {
        // A null contentDescription gives this icon no spoken label, unlike the Close icon
        // further down.
        Icon(
            imageVector = Icons.Default.Edit,
            contentDescription = null
        )
    }

    /**
     * The RowScope receiver is ignored, yet it is the shape that row-based slot content
     * requires.
     */
    internal val getLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Get")
    }

    internal val saveLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Save")
    }

    /**
     * The To, Subject and Message labels that follow all share the same plain shape.
     */
    internal val toLabel: @Composable () -> Unit = {
        Text(text = "To (email address)")
    }

    internal val subjectLabel: @Composable () -> Unit = {
        Text(text = "Subject")
    }

    internal val messageLabel: @Composable () -> Unit = {
        Text(text = "Message")
    }

    internal val removeIcon: @Composable () -> Unit = {
        // Screen readers announce this icon as Remove.
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "Remove"
        )
    }

    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Cancel")
    }

    /**
     * The LazyItemScope receiver lets this message sit as an item inside a lazy list.
     */
    internal val noStationsHeard: @Composable LazyItemScope.() -> Unit = {
        Empty("No stations heard yet. They show here as soon as the radio hears one.")
    }

    /**
     * This has the same shape as the entry above, only with a different message for Empty.
     */
    internal val nothingOnAir: @Composable LazyItemScope.() -> Unit = {
        Empty("Nothing on the air yet. Every frame the station hears or sends shows here, newest first.")
    }
}
