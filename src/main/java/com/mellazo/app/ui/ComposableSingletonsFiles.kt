package com.mellazo.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/**
 * Shared composable lambdas used by the Files screen.
 */
internal object ComposableSingletonsFiles {
    /** Label of the cancel button. */
    val cancelLabel: @Composable RowScope.() -> Unit = {
        Text("Cancel", fontSize = 15.sp)
    }
}
